/*
 * Computes retention by server and occupation for the roles created on one earlier day, and stores
 * the result in role_school_90day_left. The creation day is derived from the run day, and roles
 * created that day are counted from rolecreate. Roles from that cohort that show up in
 * dayroleactive on the run day are counted next. Both queries run on one big-data Statement. The
 * results are merged from two serverid → occupation → count maps, then written in a single batch
 * that deletes first and inserts after, followed by a commit.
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

public class RoleSchool90DayLeft extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Sent as -89 to DateUtil.getFewDaysAgoString to get the creation day.
	 */
	private int beforeDay = 89;
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,statementId,timezone);
		TimeUtil timer = new TimeUtil();
		
		PreparedStatement psmt = null;
		Statement stmt = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		
		String calDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
		if(!DateUtil.isOpenedDate(calDay)) {
			LOGGER.info("earlier than open date, exit!");
			return ;
		}
		
		try {
			String dtWhere = "";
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
			// The group by makes each (serverid, occupation) pair unique, so the put below never
			// overwrites an earlier count.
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
			// timezone is spliced in as a bare, unquoted literal, so it must be a value the SQL
			// accepts without quotes.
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
			
			// timezone is fixed in the SQL text, which leaves six placeholders: day, serverid,
			// school, rolecreate, roleactive and leftrate.
			psmt = getMysqlStatement("insert into role_school_90day_left (day,timezone,serverid,school,rolecreate,roleactive,leftrate) values (?," + timezone + ",?,?,?,?,?)");
			psmt.addBatch("delete from role_school_90day_left where day = '" + calDay + "' and timezone = " + timezone + " and platformid = '0' and channelid = '0' and serverid != '0' ");
			Timestamp tm = new Timestamp(DateUtil.getDay(calDay).getTime());
			
			// Rows come only from rolecreate, so occupations that have actives but no creations
			// produce no row. A missing active count becomes 0.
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
					// The zero check avoids a NaN or infinite rate. For example, 2 active out of 5
					// created gives 0.4.
					psmt.setFloat(6, rolecreateCount == 0 ? 0 : ComputeUtil.retainFourDecimal((float)(roleactive*1.0/rolecreateCount)));
					psmt.addBatch();
				}
			}
			psmt.executeBatch();
			// Commit is called explicitly on the batch's connection once the delete and all
			// inserts have run.
			psmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			// Runs on success and on failure alike. Handles still null from an early failure are
			// passed through as they are.
			closeAllConnection(psmt, stmt, rs1, rs2);
		}
	}
	
	public static void main(String[] param) throws Exception {
		if (param.length == 3 && DateUtil.getDay(param[0]) != null) {
			new RoleSchool90DayLeft().selectAndInsertMysql(param[0], param[1], param[2]);
		}
	}
}
