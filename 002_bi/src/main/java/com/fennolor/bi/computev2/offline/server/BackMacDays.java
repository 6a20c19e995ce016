/*
 * Computes, for each game server, how many devices active on a given day had already been seen on
 * that server by the first day of a 7-, 14- or 30-day window, split into old and new users, and
 * writes the counts and ratios into MySQL. selectAndInsertMysql drives the flow: it calls
 * getBackMacInfo once per window on one big-data statement. For each window that returns a map, it
 * deletes that day's per-server rows, batch-inserts one row per server and commits. getBackMacInfo
 * fills BackMacDTO counters through four grouped queries, and the DTO derives both rates from
 * those counters. main runs one day from command-line arguments.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on SQLBase for getBigDataStatement, getMysqlStatement, closeAllConnection and mOpenDate,
 * which is the lower bound for user creation dates in the old-user queries.
 */
public class BackMacDays extends SQLBase {
	/**
	 * Logs under the shared "calculate" logger name rather than this class name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Parsing as BigDecimal rejects non-numeric input with NumberFormatException and rewrites
		// exponent forms, so "1E+1" becomes "10". The result is concatenated directly into every
		// SQL string below.
		timezone = new BigDecimal(timezone).toPlainString();
		TimeUtil timeUtil = new TimeUtil();

		Statement bigDataStatement = null;
		ResultSet bigDataResultSet = null;
		PreparedStatement mysqlPreparedStatement7 = null;
		PreparedStatement mysqlPreparedStatement14 = null;
		PreparedStatement mysqlPreparedStatement30 = null;

		// One timestamp for the target day fills column 1 in all three tables. It depends on
		// DateUtil.getDay returning non-null, which main checks before calling.
		Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
		try {
			bigDataStatement = getBigDataStatement(statementId);
			//取出7日登录的数据
			Map<String, BackMacDTO> resultMap7 = getBackMacInfo(bigDataStatement, bigDataResultSet, day, -7, timezone);
			// Each window reuses the same big-data statement. A null map means the window's start
			// day is not open yet, and that window's table is left untouched.
			Map<String, BackMacDTO> resultMap14 = getBackMacInfo(bigDataStatement, bigDataResultSet, day, -14, timezone);
			Map<String, BackMacDTO> resultMap30 = getBackMacInfo(bigDataStatement, bigDataResultSet, day, -30, timezone);
			// Returns early only when the 7-day and 30-day maps are both null. Otherwise each
			// non-null map below is written on its own.
			if (null == resultMap7 && null == resultMap7 && null == resultMap30) {
				LOGGER.info("result is empty, skip!");
				return;
			}

			if (null != resultMap7) {
				// Eight placeholders fill eleven columns. Timezone is concatenated in and
				// platformid and channelid are fixed to '0', so every row is a per-server total
				// across platforms and channels.
				mysqlPreparedStatement7 = getMysqlStatement("insert into back_mac_7day " +
						"(day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) " +
						"values " +
						"(?,"+timezone+",?,'0','0',?,?,?,?,?,?)");
				//删除之前的数据
				deleteDay(mysqlPreparedStatement7, "back_mac_7day", day, timezone);
				// 插入渠道为整体，平台为整体，服务器id分开的数据
				for (Map.Entry<String, BackMacDTO> entry : resultMap7.entrySet()) {
					mysqlPreparedStatement7.setTimestamp(1, ts);   // 日期
					mysqlPreparedStatement7.setString(2, entry.getKey());  //服务器ID，全部是字符串
					// Parameters 3 to 6 follow the column order, so macOldUser takes dayMacOldUser
					// and activeOldUserMacs takes the old-user denominator.
					mysqlPreparedStatement7.setInt(3, entry.getValue().getDayMacOldUser());
					mysqlPreparedStatement7.setInt(4, entry.getValue().getDayMacNewUser());
					mysqlPreparedStatement7.setInt(5, entry.getValue().getActiveOldUserMacs());
					mysqlPreparedStatement7.setInt(6, entry.getValue().getActiveNewUserMacs());
					// Rates are computed when read, so 30 previously seen devices out of 120
					// active old-user devices writes 0.25.
					mysqlPreparedStatement7.setDouble(7, entry.getValue().getOldUserMacRate());	
					mysqlPreparedStatement7.setDouble(8, entry.getValue().getNewUserMacRate());
					mysqlPreparedStatement7.addBatch();
				}
				// 批量插入
				mysqlPreparedStatement7.executeBatch();
				// Commits through the insert statement's connection, which is also the connection
				// deleteDay ran its delete on.
				mysqlPreparedStatement7.getConnection().commit();
			}
			
			if (null != resultMap14) {
				// Same steps as the 7-day block, writing to back_mac_14day; only the window passed
				// to getBackMacInfo differs.
				mysqlPreparedStatement14 = getMysqlStatement("insert into back_mac_14day " +
						"(day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) " +
						"values " +
						"(?,"+timezone+",?,'0','0',?,?,?,?,?,?)");
				//删除之前的数据
				deleteDay(mysqlPreparedStatement14, "back_mac_14day", day, timezone);
				// 插入渠道为整体，平台为整体，服务器id分开的数据
				for (Map.Entry<String, BackMacDTO> entry : resultMap14.entrySet()) {
					mysqlPreparedStatement14.setTimestamp(1, ts);   // 日期
					mysqlPreparedStatement14.setString(2, entry.getKey());  //服务器ID，全部是字符串
					mysqlPreparedStatement14.setInt(3, entry.getValue().getDayMacOldUser());
					mysqlPreparedStatement14.setInt(4, entry.getValue().getDayMacNewUser());
					mysqlPreparedStatement14.setInt(5, entry.getValue().getActiveOldUserMacs());
					mysqlPreparedStatement14.setInt(6, entry.getValue().getActiveNewUserMacs());
					mysqlPreparedStatement14.setDouble(7, entry.getValue().getOldUserMacRate());	
					mysqlPreparedStatement14.setDouble(8, entry.getValue().getNewUserMacRate());
					mysqlPreparedStatement14.addBatch();
				}
				// 批量插入
				mysqlPreparedStatement14.executeBatch();
				mysqlPreparedStatement14.getConnection().commit();
			}
			
			// 30day
			if (null != resultMap30) {
				// Same steps again for back_mac_30day.
				mysqlPreparedStatement30 = getMysqlStatement("insert into back_mac_30day " +
						"(day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) " +
						"values " +
						"(?,"+timezone+",?,'0','0',?,?,?,?,?,?)");
				// 删除之前的数据
				deleteDay(mysqlPreparedStatement30, "back_mac_30day", day, timezone);
				// 插入渠道为整体，平台为整体，服务器id分开的数据
				for (Map.Entry<String, BackMacDTO> entry : resultMap30.entrySet()) {
					mysqlPreparedStatement30.setTimestamp(1, ts);   // 日期
					mysqlPreparedStatement30.setString(2, entry.getKey());  //服务器ID，全部是字符串
					mysqlPreparedStatement30.setInt(3, entry.getValue().getDayMacOldUser());
					mysqlPreparedStatement30.setInt(4, entry.getValue().getDayMacNewUser());
					mysqlPreparedStatement30.setInt(5, entry.getValue().getActiveOldUserMacs());
					mysqlPreparedStatement30.setInt(6, entry.getValue().getActiveNewUserMacs());
					mysqlPreparedStatement30.setDouble(7, entry.getValue().getOldUserMacRate());	
					mysqlPreparedStatement30.setDouble(8, entry.getValue().getNewUserMacRate());
					mysqlPreparedStatement30.addBatch();
				}
				// 批量插入
				mysqlPreparedStatement30.executeBatch();
				mysqlPreparedStatement30.getConnection().commit();
			}
			// Reached only after every non-null window has been written. An exception in a later
			// window leaves the earlier windows' commits in place.
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Statements that were never created are passed here still null.
			closeAllConnection(mysqlPreparedStatement7, mysqlPreparedStatement14, mysqlPreparedStatement30, bigDataStatement, bigDataResultSet);
		}
	}

	/**
	 * Deletes only per-server rows (serverid != '0', platformid and channelid '0') for this day
	 * and timezone, which is exactly the shape the insert writes. Rerunning a day therefore
	 * replaces those rows, while rows with serverid '0' are kept. It borrows the insert
	 * statement's connection.
	 */
	private void deleteDay(PreparedStatement mysqlPreparedStatement, String table, String day, String timezone) throws SQLException {
		PreparedStatement deleteStatement = mysqlPreparedStatement.getConnection().prepareStatement("delete from " + table + " where day = ? and platformid = '0' and channelid='0' and serverid !='0' and timezone=" + timezone);
		try {
			// Binds the raw day string here, unlike the Timestamp bound for inserts.
			deleteStatement.setString(1, day);
			deleteStatement.execute();
		} finally {
			deleteStatement.close();
		}
	}
	
	/**
	 * 按服务器统计endDay活跃的新老用户设备数，以及其中在起始日之前已登录过的设备数
	 * 起始日尚未开服时返回null
	 */
	private Map<String, BackMacDTO> getBackMacInfo(Statement bigDataStatement, ResultSet bigDataResultSet, String endDay, int beforeNum, String timezone) throws SQLException {
		Map<String, BackMacDTO> backMac = null;
		// The caller passes beforeNum as -7, -14 or -30, so startDay is the first day of the
		// window.
		String startDay = DateUtil.getFewDaysAgoString(endDay, beforeNum);  //统计区间的起始日期
		if (!DateUtil.isOpenedDate(startDay)) {// 游戏还没开，直接返回null
			return null;
		}
		
		backMac = new HashMap<String, BackMacDTO>();

		// This is the last second of startDay, not of endDay. A device counts as previously seen
		// only if its snapshot lastlogintime is at or before that moment; for the 7-day window the
		// cutoff is 23:59:59 seven days before endDay.
		String endDayTime = DateUtil.getFewDaysAgoString(endDay, beforeNum) + " " + "23:59:59";
		String actDayTime = DateUtil.getFewDaysAgoString(endDay, -1);  //统计的是从昨天之前所有的，存在的机器

		//模块1 endDay日活跃的老用户中，设备在起始日之前已登录过的设备数
		PreparedStatement query1 = bigDataStatement.getConnection().prepareStatement("select a.serverid,count(distinct a.deviceid) from (select distinct serverid,userid,deviceid from dayuseractive where dt = ? and timezone="+timezone+") as a  join (select distinct serverid,deviceid from totalmaclastlogin where dt = '"+actDayTime+"' and timezone="+timezone+" and serverid > 0 and platform = 0 and channel ='0' and lastlogintime<='"+endDayTime+"') b on a.deviceid = b.deviceid and a.serverid = b.serverid " +
				"join (select distinct serverid,userid from totalusercreate where dt >= '"+mOpenDate+"' and dt <= '"+actDayTime+"' and timezone="+timezone+" and serverid > 0 and channel = '0' and platform = 0 ) as c on a.userid = c.userid and a.serverid = c.serverid group by a.serverid;");
		// Query 1 joins endDay's active user-device pairs on serverid with the device snapshot
		// dated actDayTime, filtered by the cutoff above. It also joins users created from
		// mOpenDate through actDayTime, and counts distinct devices per server.
		try {
			// endDay is the only bound parameter here; timezone and the other dates are inlined.
			query1.setString(1, endDay);
			bigDataResultSet = query1.executeQuery();
			while (bigDataResultSet.next()) {
				String serverId = bigDataResultSet.getString(1);
				// A server enters the map when any of the four queries first returns it. Counters
				// that no query sets for that server stay 0.
				BackMacDTO macDTO = backMac.get(serverId);
				if (null == macDTO) {
					macDTO = new BackMacDTO();
					backMac.put(serverId, macDTO);
				}
				macDTO.setDayMacOldUser(bigDataResultSet.getInt(2));
			}
			// Closing and nulling the result set lets the same variable hold the next query's
			// result set.
			bigDataResultSet.close();
			bigDataResultSet = null;
		} finally {
			query1.close();
		}
		
		//模块2 endDay日活跃的老用户设备数
		PreparedStatement query2 = bigDataStatement.getConnection().prepareStatement("select a.serverid,count(distinct a.deviceid) from (select distinct serverid,userid,deviceid from dayuseractive where dt = ? and timezone="+timezone+" ) as a  join (select distinct serverid,userid from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + actDayTime + "' and timezone="+timezone+" and serverid > 0 and channel = '0' and platform = 0 ) as b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid");
		// Query 2 is the denominator for oldUserMacRate. It uses query 1's active and old-user
		// joins without the device snapshot, so each server's count is at least query 1's.
		try {
			query2.setString(1, endDay);
			bigDataResultSet = query2.executeQuery();
			while (bigDataResultSet.next()) {
				String serverId = bigDataResultSet.getString(1);
				BackMacDTO macDTO = backMac.get(serverId);
				if (null == macDTO) {
					macDTO = new BackMacDTO();
					backMac.put(serverId, macDTO);
				}
				macDTO.setActiveOldUserMacs(bigDataResultSet.getInt(2));
			}
			bigDataResultSet.close();
			bigDataResultSet = null;
		} finally {
			query2.close();
		}
		
		
		//模块3 endDay日活跃的 新用户且在历史中存在设备
		PreparedStatement query3 = bigDataStatement.getConnection().prepareStatement("select a.serverid,count(distinct a.deviceid) from (select distinct serverid,userid,deviceid from dayuseractive where dt = ? and timezone="+timezone+") as a  join (select distinct serverid,deviceid from totalmaclastlogin where dt = '"+actDayTime+"' and timezone="+timezone+" and serverid > 0 and platform = 0 and channel ='0' and lastlogintime<='"+endDayTime+"') b on a.deviceid = b.deviceid and a.serverid = b.serverid " +
				"join (select distinct serverid,userid from totalusercreate where dt=? and timezone="+timezone+" and serverid > 0 and channel = '0' and platform = 0) as c on a.userid = c.userid and a.serverid = c.serverid group by a.serverid;");
		// Query 3 keeps query 1's device-snapshot join but limits users to those created on endDay
		// itself.
		try {
			query3.setString(1, endDay);
			// Both placeholders take endDay: one for the activity date and one for the creation
			// date.
			query3.setString(2, endDay);
			bigDataResultSet = query3.executeQuery();
			while (bigDataResultSet.next()) {
				String serverId = bigDataResultSet.getString(1);
				BackMacDTO macDTO = backMac.get(serverId);
				if (null == macDTO) {
					macDTO = new BackMacDTO();
					backMac.put(serverId, macDTO);
				}
				macDTO.setDayMacNewUser(bigDataResultSet.getInt(2));
			}
			bigDataResultSet.close();
			bigDataResultSet = null;
		} finally {
			query3.close();
		}
		
		//模块4 endDay日活跃的新用户设备数
		PreparedStatement query4 = bigDataStatement.getConnection().prepareStatement("select a.serverid,count(distinct a.deviceid) from (select distinct serverid,userid,deviceid from dayuseractive where dt = ? and timezone="+timezone+") as a  join (select distinct serverid,userid from totalusercreate where dt=? and timezone="+timezone+" and serverid > 0 and channel = '0' and platform = 0) as b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid");
		// Query 4 is the denominator for newUserMacRate: users active on endDay and created on
		// endDay, without the snapshot join. Its count per server is therefore at least query 3's.
		try {
			query4.setString(1, endDay);
			query4.setString(2, endDay);
			bigDataResultSet = query4.executeQuery();
			while (bigDataResultSet.next()) {
				String serverId = bigDataResultSet.getString(1);
				BackMacDTO macDTO = backMac.get(serverId);
				if (null == macDTO) {
					macDTO = new BackMacDTO();
					backMac.put(serverId, macDTO);
				}
				macDTO.setActiveNewUserMacs(bigDataResultSet.getInt(2));
			}
			bigDataResultSet.close();
			bigDataResultSet = null;
		} finally {
			query4.close();
		}

		// Servers that no query returned are absent, so no row is inserted for them.
		return backMac;
	}
	
	public static void main(String[] args) throws Exception {	
		// Requires exactly day, statementId and timezone, with a day DateUtil can parse. Otherwise
		// it returns without logging anything.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		BackMacDays bmDays = new BackMacDays();
		bmDays.selectAndInsertMysql(args[0], args[1], args[2]);
	}
	
	/**
	 * Holds four per-server counters that getBackMacInfo sets one query at a time. All start at 0,
	 * so a server missing from some queries still gets a complete row.
	 */
	private static final class BackMacDTO {
		private int dayMacOldUser = 0;
		private int dayMacNewUser = 0;
		private int activeOldUserMacs = 0;
		private int activeNewUserMacs = 0;
		
		public BackMacDTO() {
			
		}

		/**
		 * @return the dayMacOldUser
		 */
		public int getDayMacOldUser() {
			return dayMacOldUser;
		}

		/**
		 * @param dayMacOldUser the dayMacOldUser to set
		 */
		public void setDayMacOldUser(int dayMacOldUser) {
			this.dayMacOldUser = dayMacOldUser;
		}

		/**
		 * @return the dayMacNewUser
		 */
		public int getDayMacNewUser() {
			return dayMacNewUser;
		}

		/**
		 * @param dayMacNewUser the dayMacNewUser to set
		 */
		public void setDayMacNewUser(int dayMacNewUser) {
			this.dayMacNewUser = dayMacNewUser;
		}

		/**
		 * @return the activeOldUserMacs
		 */
		public int getActiveOldUserMacs() {
			return activeOldUserMacs;
		}

		/**
		 * @param activeOldUserMacs the activeOldUserMacs to set
		 */
		public void setActiveOldUserMacs(int activeOldUserMacs) {
			this.activeOldUserMacs = activeOldUserMacs;
		}

		/**
		 * @return the activeNewUserMacs
		 */
		public int getActiveNewUserMacs() {
			return activeNewUserMacs;
		}

		/**
		 * @param activeNewUserMacs the activeNewUserMacs to set
		 */
		public void setActiveNewUserMacs(int activeNewUserMacs) {
			this.activeNewUserMacs = activeNewUserMacs;
		}
		
		/**
		 * @return the oldUserMacRate
		 */
		public double getOldUserMacRate() {
			// A zero denominator yields 0 rather than NaN or infinity, so a server with no active
			// old-user devices writes a rate of 0.
			if (activeOldUserMacs == 0) {
				return 0;
			}
			// Multiplying by 1.0 forces double division: 3 of 4 devices gives 0.75, where integer
			// division would give 0.
			return dayMacOldUser * 1.0 / activeOldUserMacs;
		}
		

		/**
		 * @return the newUserMacRate
		 */
		public double getNewUserMacRate() {
			// Same zero guard for new users, so no active new-user devices writes 0.
			if (activeNewUserMacs == 0) {
				return 0;
			}
			return dayMacNewUser * 1.0 / activeNewUserMacs;
		}

		@Override
		public String toString() {
			// Leaves out the two derived rates.
			return "BackMacDTO [dayMacOldUser=" + dayMacOldUser
					+ ", dayMacNewUser=" + dayMacNewUser
					+ ", activeOldUserMacs=" + activeOldUserMacs
					+ ", activeNewUserMacs=" + activeNewUserMacs + "]";
		}
		
	}

}
