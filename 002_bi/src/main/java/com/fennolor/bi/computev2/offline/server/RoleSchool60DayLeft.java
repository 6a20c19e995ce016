/*
 * Computes per-server, per-occupation retention for roles created on one earlier day and writes it
 * to role_school_60day_left. selectAndInsertMysql derives that creation day from the run day and
 * counts created roles per server and occupation from rolecreate. It then counts how many of those
 * roles appear in dayroleactive on the run day, using the same big-data Statement for both
 * queries. The two nested maps are joined in memory, and one batch deletes the day's old rows
 * before inserting the new ones.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleSchool60DayLeft extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Passed as -59 to DateUtil.getFewDaysAgoString to turn the run day into the creation day.
	 */
	private int beforeDay = 59;
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,statementId,timezone);
		TimeUtil timer = new TimeUtil();
		
		PreparedStatement psmt = null;
		Statement stmt = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		
		// This return comes before anything is opened, so nothing needs closing, and the day's
		// existing rows are left untouched.
		String calDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
		if(!DateUtil.isOpenedDate(calDay)) {
			LOGGER.info("earlier than open date, exit!");
			return ;
		}
		
		try {
			String dtWhere = "";
			// With multiple timezones, the dt partitions are scanned one day either side of
			// calDay. eventtime is then bounded to calDay 00:00:00–23:59:59 in the given timezone.
			if(is_multi_timezone.equals("true")) {
				String start = DateUtil.getFewDaysAgoString(calDay, -1);
				String end = DateUtil.getFewDaysAgoString(calDay, 1);
				long startTime = TimeUtil.strToTimestamp(calDay + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(calDay + " 23:59:59", timezone);
				dtWhere = " dt >= '" + start + "' and dt <= '" + end +"' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
			} else {
				dtWhere = " dt = '" + calDay + "' ";
			} 
			
			stmt = getBigDataStatement(statementId);
			rs1 = stmt.executeQuery("select serverid, occupation, count(distinct roleid) from rolecreate where " + dtWhere +  " group by serverid, occupation");
			Map<String, Map<Integer, Integer>> rolecreate = new HashMap<String, Map<Integer, Integer>>();
			while(rs1.next()) {
				String serverid = rs1.getString(1);
				Map<Integer, Integer> tmp = rolecreate.get(serverid);
				if(null == tmp) {
					tmp = new HashMap<Integer, Integer>();
					rolecreate.put(serverid, tmp);
				}
				tmp.put(rs1.getInt(2), rs1.getInt(3));
			}
			// The not-null filter drops active roles that have no creation row in the window, so
			// only the calDay cohort is counted.
			rs2 = stmt.executeQuery("select c.serverid, c.occupation, count(c.roleid) from "
				+ " (select distinct roleid from dayroleactive where dt = '" + day + "' and timezone = " + timezone + ") as b"
				+ " left join "
				+ " (select distinct serverid,roleid,occupation from rolecreate where " + dtWhere + ") as c "
				+ " on b.roleid = c.roleid "
				+ " where c.occupation is not null group by c.serverid, c.occupation");
			Map<String, Map<Integer, Integer>> rolelogin = new HashMap<String, Map<Integer, Integer>>();
			while(rs2.next()) {
				String serverid = rs2.getString(1);
				
				Map<Integer, Integer> tmp = rolelogin.get(serverid);
				if(null == tmp) {
					tmp = new HashMap<Integer, Integer>();
					rolelogin.put(serverid, tmp);
				}
				tmp.put(rs2.getInt(2), rs2.getInt(3));
			}
			
			psmt = getMysqlStatement("insert into role_school_60day_left (day,timezone,serverid,school,rolecreate,roleactive,leftrate) values (?," + timezone + ",?,?,?,?,?)");
			// This delete is queued ahead of every insert, so re-running a day replaces its server
			// rows instead of duplicating them.
			psmt.addBatch("delete from role_school_60day_left where day = '" + calDay + "' and timezone = " + timezone + " and platformid = '0' and channelid = '0' and serverid != '0' ");
			Timestamp tm = new Timestamp(DateUtil.getDay(calDay).getTime());
			
			for(Entry<String, Map<Integer, Integer>> entry : rolecreate.entrySet()) {
				String serverid = entry.getKey();
				Map<Integer, Integer> tmp = entry.getValue();
				for(Entry<Integer, Integer> e : tmp.entrySet()) {
					int school = e.getKey();
					int rolecreateCount = e.getValue();
					int roleactive = rolelogin.get(serverid)==null ? 0 : (rolelogin.get(serverid).get(school)==null ? 0 : rolelogin.get(serverid).get(school));
					
					psmt.setTimestamp(1, tm);
					psmt.setString(2, serverid);
					psmt.setInt(3, school);
					psmt.setInt(4, rolecreateCount);
					psmt.setInt(5, roleactive);
					// For example, 8 created and 3 active gives 3*1.0/8 = 0.375 before
					// retainFourDecimal.
					psmt.setFloat(6, rolecreateCount == 0 ? 0 : ComputeUtil.retainFourDecimal((float)(roleactive*1.0/rolecreateCount)));
					psmt.addBatch();
				}
			}
			psmt.executeBatch();
			psmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(psmt, stmt, rs1, rs2);
		}
	}
	
	/**
	 * Needs day, statementId and timezone. Any other argument count, or a day that DateUtil.getDay
	 * returns null for, does nothing.
	 */
	public static void main(String[] param) throws Exception {
		if (param.length == 3 && DateUtil.getDay(param[0]) != null) {
			new RoleSchool60DayLeft().selectAndInsertMysql(param[0], param[1], param[2]);
		}
	}
}
