/*
 * Computes one timezone's day-6 retention of new roles by platform and occupation. It counts the
 * roles created five days before the given date and how many of those roles are active on that
 * date. It then writes both counts and their ratio to role_school_six_left. Two big-data queries
 * fill maps keyed by platform and then occupation, and the creation map decides which rows are
 * written. The day's old rows are deleted and the new batch is inserted on one connection before a
 * single commit.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流失新增6天留存<br/>
 * date:截至当前日的留存天数
 */
public class RoleSchoolSixLeft extends SQLBase{
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * Days from the creation day to the given date; 5 makes the given date day 6 when the creation
	 * day counts as day 1.
	 */
	private int beforeDay = 5;
	@Override
	public void selectAndInsertMysql(String date, String statementId,String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement insertStmt = null;
		PreparedStatement deleteStmt = null;
		Statement selStmt = null;
		PreparedStatement activeStmt = null;
		ResultSet baseRs = null;
		ResultSet activeRs = null;
		
		String chooseDay = DateUtil.getFewDaysAgoString(date, -beforeDay); // 统计日
		// For date D this gives chooseDay D-5, fromDay D-6 and toDay D-4. The dt filter is widened
		// by a day on each side, and the eventtime bounds keep only chooseDay in the given
		// timezone.
		String fromDay = DateUtil.getFewDaysAgoString(date, -beforeDay-1);
		String toDay = DateUtil.getFewDaysAgoString(date, -beforeDay+1);
		long startTime = TimeUtil.strToTimestamp(chooseDay + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(chooseDay + " 23:59:59", timezone);
		// This check runs before any connection is opened, so a creation day before the open date
		// writes nothing and deletes nothing.
		if (!DateUtil.isOpenedDate(chooseDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			selStmt = getBigDataStatement(statementId);
			// 创建
			baseRs = selStmt.executeQuery("select platform, occupation, count(distinct roleid) from rolecreate where " 
					+ "dt >= '" + fromDay + "' and dt <= '" + toDay + "' and eventtime >= " + startTime + " and eventtime <= " + endTime 
					+ " group by platform, occupation");
			// Maps platform to occupation to the number of distinct roles created on chooseDay;
			// grouping by both columns gives each pair a single row.
			Map<String, Map<Integer,Integer>> baseMap = new HashMap<String, Map<Integer,Integer>>();
			while(baseRs.next()) {
				String platform = baseRs.getString(1); 
				Map<Integer, Integer> dayMap = baseMap.get(platform);
				if(dayMap == null) {
					dayMap = new HashMap<Integer,Integer>();
					baseMap.put(platform, dayMap);
				}
				dayMap.put(baseRs.getInt(2), baseRs.getInt(3));
			}
			// 活跃
			activeStmt = selStmt.getConnection().prepareStatement("select c.platform, c.occupation, count(c.roleid) from  " 
					+ "(select distinct roleid from dayroleactive where dt = ? and timezone = ?) as b left join  "
					+ "(select distinct platform,roleid,occupation from rolecreate where dt >= '" + fromDay + "' and dt <= '" + toDay + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + ") as c "
					+ " on b.roleid = c.roleid "
					+ " where c.occupation is not null "
					+ "group by c.platform, c.occupation");
			// The query above counts roles active on date in this timezone that were also created
			// on chooseDay; the occupation-not-null filter drops active roles that have no
			// matching creation row.
			activeStmt.setString(1, date);
			activeStmt.setString(2, timezone);
			activeRs = activeStmt.executeQuery();
			Map<String, Map<Integer,Integer>> activeMap = new HashMap<String, Map<Integer,Integer>>();
			while(activeRs.next()) {
				String platform = activeRs.getString(1); 
				Map<Integer, Integer> dayMap = activeMap.get(platform);
				if(dayMap == null) {
					dayMap = new HashMap<Integer,Integer>();
					activeMap.put(platform, dayMap);
				}
				dayMap.put(activeRs.getInt(2), activeRs.getInt(3));
			}
			
			insertStmt = getMysqlStatement("insert into role_school_six_left (day,timezone,platformid,school,rolecreate,roleactive,leftrate) values (?,?,?,?,?,?,?)");
			deleteStmt = insertStmt.getConnection().prepareStatement("delete from role_school_six_left where day = ? and timezone = ?"
					+ " and serverid = '0' and channelid = '0' and platformid != '0' ");// 删除历史数据, 避免重复计算
			deleteStmt.setString(1, chooseDay);
			deleteStmt.setString(2, timezone);
			Timestamp recordDay = new Timestamp(DateUtil.getDay(chooseDay).getTime());
			
			for(Map.Entry<String,Map<Integer,Integer>> baseEntry : baseMap.entrySet()) {
				String platform = baseEntry.getKey();
				for(Map.Entry<Integer, Integer> dayEntry : baseEntry.getValue().entrySet()) {
					int school = dayEntry.getKey();
					int rolecreate = dayEntry.getValue();
					// Pairs without an active row get 0; pairs found only in activeMap are not
					// written.
					int activeCount = (activeMap.get(platform)==null || activeMap.get(platform).get(school)==null ? 0 : activeMap.get(platform).get(school));
					insertStmt.setTimestamp(1, recordDay);
					insertStmt.setString(2, timezone);
					insertStmt.setString(3, platform);
					insertStmt.setInt(4, school);
					insertStmt.setInt(5, rolecreate);
					insertStmt.setInt(6, activeCount);
					// Example: 18 active of 64 created gives 0.28125, which is then passed through
					// ComputeUtil.retainFourDecimal.
					insertStmt.setFloat(7, rolecreate==0 ? 0 : ComputeUtil.retainFourDecimal((float)((activeCount*1.0) / rolecreate)));
					insertStmt.addBatch();
				}
			}
			// The delete runs only after every row is batched, on the insert's connection, and one
			// commit ends both, so a rerun replaces the day's rows instead of adding to them.
			deleteStmt.executeUpdate();
			insertStmt.executeBatch();
			insertStmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			try {
				if (deleteStmt != null) {
					deleteStmt.close();
				}
				if (activeStmt != null) {
					activeStmt.close();
				}
			} finally {
				// This runs even if closing deleteStmt or activeStmt throws; those two statements
				// are not passed here.
				closeAllConnection(insertStmt, selStmt, baseRs, activeRs);
			}
		}
	}
	
	/**
	 * Needs date, statementId and timezone in that order; any other argument count, or a null from
	 * DateUtil.getDay, ends without doing any work.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3) {
			Date endDay = DateUtil.getDay(args[0]);
			if(endDay != null){
				RoleSchoolSixLeft instance = new RoleSchoolSixLeft();
				instance.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}  
}
