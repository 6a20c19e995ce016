/*
 * Computes, per server and for 7-, 14- and 30-day windows, how many devices active on a report day
 * had last logged in no later than the end of the window's first day, split into users created
 * before the report day and users created on it, and rewrites those counts and ratios into three
 * MySQL tables. selectAndInsertMysql opens a big-data statement and calls getBackMacInfo once per
 * window. For each non-null result it queues a delete of that day's server rows ahead of batched
 * inserts, then commits. getBackMacInfo runs four grouped queries on one shared Statement and
 * merges their counts into BackMacDTO objects keyed by server id.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description：  按服务器统计 7/14/30 天回流设备数据
 */
public class BackMacDays extends SQLBase {

	/**
	 * Logs go to the shared logger named "calculate" rather than one named after this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * The timezone string is written into both the insert value list and the delete filter as is,
	 * unquoted, so it has to be a literal SQL value such as a number.
	 */
	@Override
	public void selectAndInsertMysql(String day, String db, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, db, timezone);
		final TimeUtil timeUtil = new TimeUtil();

		Statement s = null;
		ResultSet rs = null;
		PreparedStatement p = null;
		PreparedStatement pBck14 = null;
		PreparedStatement pBck30 = null;

		//补零点
		Timestamp stamp = new Timestamp(DateUtil.getDay(day).getTime());
		// The finally block closes the statements even when a query or batch throws, and each
		// table commits only after its own batch runs, so a table written before a later failure
		// keeps its committed rows.
		try {
			s = getBigDataStatement(db);

			// Each call returns null when DateUtil.isOpenedDate rejects the date that many days
			// before day, and the matching table is then left untouched for this run.
			Map<String, BackMacDTO> backMac7 = this.getBackMacInfo(s, rs, day, -7, timezone);
			Map<String, BackMacDTO> backMac14 = this.getBackMacInfo(s, rs, day, -14, timezone);
			Map<String, BackMacDTO> backMac30 = this.getBackMacInfo(s, rs, day, -30, timezone);

			if(null == backMac7 && null == backMac7 && null == backMac30) {
				LOGGER.info("result is empty, skip!");
				return;
			}

			if(null != backMac7) {
				// platformid and channelid are fixed at 0, which marks these as per-server rows;
				// the parameters are day, serverid, the four counts and the two ratios, in that
				// order.
				p = getMysqlStatement("insert into back_mac_7day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",?,0,0,?,?,?,?,?,?)");
				// Queued before any insert, so the batch first clears rows for this day and
				// timezone with a nonzero serverid, and a rerun replaces rows instead of
				// duplicating them; rows with serverid 0 are kept.
				p.addBatch("delete from back_mac_7day where day = '" + day + "'" + " and platformid = '0' and channelid='0' and serverid !='0' and timezone=" + timezone +"");
				for (Map.Entry<String, BackMacDTO> e : backMac7.entrySet()) {
					p.setTimestamp(1, stamp);
					// Keys are server ids read as strings from the queries, and a non-numeric id
					// would throw NumberFormatException here.
					p.setInt(2, Integer.parseInt(e.getKey()));
					p.setInt(3, e.getValue().getDayMacOldUser());
					p.setInt(4, e.getValue().getDayMacNewUser());
					p.setInt(5, e.getValue().getActiveOldUserMacs());
					p.setInt(6, e.getValue().getActiveNewUserMacs());
					p.setDouble(7, e.getValue().getOldUserMacRate());
					p.setDouble(8, e.getValue().getNewUserMacRate());
					p.addBatch();
				}
				p.executeBatch();
				//提交
				p.getConnection().commit();
			}

			// Same delete-then-insert batch as the 7-day table, for the 14-day result.
			if(null != backMac14) {
				pBck14 = getMysqlStatement("insert into back_mac_14day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",?,0,0,?,?,?,?,?,?)");
				pBck14.addBatch("delete from back_mac_14day where day = '" + day + "'" + " and platformid = '0' and channelid='0' and serverid !='0' and timezone=" + timezone +"");
				for (Map.Entry<String, BackMacDTO> e : backMac14.entrySet()) {
					pBck14.setTimestamp(1, stamp);
					pBck14.setInt(2, Integer.parseInt(e.getKey()));
					pBck14.setInt(3, e.getValue().getDayMacOldUser());
					pBck14.setInt(4, e.getValue().getDayMacNewUser());
					pBck14.setInt(5, e.getValue().getActiveOldUserMacs());
					pBck14.setInt(6, e.getValue().getActiveNewUserMacs());
					pBck14.setDouble(7, e.getValue().getOldUserMacRate());
					pBck14.setDouble(8, e.getValue().getNewUserMacRate());
					pBck14.addBatch();
				}
				pBck14.executeBatch();
				//提交
				pBck14.getConnection().commit();
			}

			// Same delete-then-insert batch again, for the 30-day result.
			if(null != backMac30) {
				pBck30 = getMysqlStatement("insert into back_mac_30day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",?,0,0,?,?,?,?,?,?)");
				pBck30.addBatch("delete from back_mac_30day where day = '" + day + "'" + " and platformid = '0' and channelid='0' and serverid !='0' and timezone=" + timezone +"");
				for (Map.Entry<String, BackMacDTO> e : backMac30.entrySet()) {
					pBck30.setTimestamp(1, stamp);
					pBck30.setInt(2, Integer.parseInt(e.getKey()));
					pBck30.setInt(3, e.getValue().getDayMacOldUser());
					pBck30.setInt(4, e.getValue().getDayMacNewUser());
					pBck30.setInt(5, e.getValue().getActiveOldUserMacs());
					pBck30.setInt(6, e.getValue().getActiveNewUserMacs());
					pBck30.setDouble(7, e.getValue().getOldUserMacRate());
					pBck30.setDouble(8, e.getValue().getNewUserMacRate());
					pBck30.addBatch();
				}
				pBck30.executeBatch();
				//提交
				pBck30.getConnection().commit();
			}

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(p, pBck14, pBck30, s, rs);
		}
	}



	/**
	 * @param level  -7,-14,-30
	 */
	private Map<String, BackMacDTO> getBackMacInfo(
			Statement s, ResultSet rs, String reportDay, int level, String tz) throws SQLException {
		// With level -7, the date seven days before reportDay is checked; when isOpenedDate
		// rejects it, null tells the caller to skip this window.
		if(!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(reportDay, level))){
			return null;
		}
		Map<String, BackMacDTO> data = new HashMap<>();
		final String reportDayMinusOne = DateUtil.getFewDaysAgoString(reportDay, -1);
		// For level -14 this is the date fourteen days before reportDay plus " 23:59:59"; a device
		// counts only if its last login in yesterday's totalmaclastlogin snapshot is at or before
		// that moment.
		final String maxTime = DateUtil.getFewDaysAgoString(reportDay, level) + " 23:59:59";

		String sql ;
		// Every query selects serverid and a distinct device count grouped by serverid, so column
		// 1 is the map key and column 2 the count.
		final String prex = "select a.serverid,count(distinct a.deviceid) from ";

		// 老用户
		// 1-- 网拨设备老用户
		sql = prex + "(select distinct serverid,userid,deviceid from dayuseractive where dt = '" + reportDay + "' and timezone=" + tz + ") as a " +
				" join (select distinct serverid,deviceid from totalmaclastlogin where dt = '" + reportDayMinusOne + "' and timezone=" + tz + " and serverid > 0 and platform = 0 and channel ='0' and lastlogintime<='" + maxTime + "') b on a.deviceid = b.deviceid and a.serverid = b.serverid" +
				" join (select distinct serverid,userid from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + reportDayMinusOne + "' and timezone=" + tz + " and serverid > 0) as c on a.userid = c.userid and a.serverid = c.serverid group by a.serverid;";
		// Returning devices of old users: devices active on reportDay, joined on device and server
		// to yesterday's snapshot filtered to platform 0, channel '0' and the maxTime cut-off, and
		// on user and server to accounts created from mOpenDate through the day before reportDay.
		rs = s.executeQuery(sql);
		while (rs.next()) {
			String serverid = rs.getString(1);
			// A server seen by any of the four queries gets a BackMacDTO, and fields that no query
			// sets stay 0.
			BackMacDTO temp = data.get(serverid);
			if(null == temp) {
				temp = new BackMacDTO();
				data.put(serverid, temp);
			}
			temp.setDayMacOldUser(rs.getInt(2));
		}

		// Closed before the next executeQuery reuses the same Statement.
		rs.close();
		rs = null;

		// 2-- 老用户
		sql = prex + "(select distinct serverid,userid,deviceid from dayuseractive where dt = '" + reportDay + "' and timezone=" + tz + " ) as a " +
				" join (select distinct serverid,userid from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + reportDayMinusOne + "' and timezone=" + tz + " and serverid > 0) as b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid";

		// All devices active on reportDay for the same old users, with no last-login filter; this
		// is the denominator of the old-user ratio.
		rs = s.executeQuery(sql);
		while (rs.next()) {
			String serverid = rs.getString(1);
			BackMacDTO temp = data.get(serverid);
			if(null == temp) {
				temp = new BackMacDTO();
				data.put(serverid, temp);
			}
			temp.setActiveOldUserMacs(rs.getInt(2));
		}

		rs.close();
		rs = null;

		// 新用户
		// 3--网拨设备新用户
		sql = prex + "(select distinct serverid,userid,deviceid from dayuseractive where dt = '"+reportDay+"' and timezone="+tz+") as a  join (select distinct serverid,deviceid from totalmaclastlogin where dt = '"+reportDayMinusOne+"' and timezone="+tz+" and serverid > 0 and platform = 0 and channel ='0' and lastlogintime<='" + maxTime + "') b on a.deviceid = b.deviceid and a.serverid = b.serverid join (select distinct serverid,userid from totalusercreate where dt='"+reportDay+"' and timezone="+tz+" and serverid > 0) as c on a.userid = c.userid and a.serverid = c.serverid group by a.serverid;";

		// Same as the first query, except users must be created on reportDay itself, which gives
		// the returning devices of new users.
		rs = s.executeQuery(sql);
		while (rs.next()) {
			String serverid = rs.getString(1);
			BackMacDTO temp = data.get(serverid);
			if(null == temp) {
				temp = new BackMacDTO();
				data.put(serverid, temp);
			}
			temp.setDayMacNewUser(rs.getInt(2));
		}

		rs.close();
		rs = null;

		// 4--网拨新用户设备
		sql = prex + "(select distinct serverid,userid,deviceid from dayuseractive where dt = '"+reportDay+"' and timezone="+tz+") as a  join (select distinct serverid,userid from totalusercreate where dt='"+reportDay+"' and timezone="+tz+" and serverid > 0) as b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid";

		// Devices active on reportDay of users created that day; this is the denominator of the
		// new-user ratio.
		rs = s.executeQuery(sql);
		while (rs.next()) {
			String serverid = rs.getString(1);
			BackMacDTO temp = data.get(serverid);
			if(null == temp) {
				temp = new BackMacDTO();
				data.put(serverid, temp);
			}
			temp.setActiveNewUserMacs(rs.getInt(2));
		}

		//关闭
		rs.close();
		rs = null;

		// Can be empty when no query returns rows; the caller then still runs the delete and
		// commits with no inserts.
		return data;
	}

	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments (day, db, timezone) and a day that
		// DateUtil.getDay parses to non-null; otherwise it returns without doing anything.
		if (args.length == 3 && null != DateUtil.getDay(args[0])) {
			BackMacDays toMysql = new BackMacDays();
			toMysql.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
	
	/**
	 * Mutable holder for one server's four counts; the two ratios are worked out when read and are
	 * not stored.
	 */
	private static final class BackMacDTO {

		private int dayMacOldUser = 0;
		private int dayMacNewUser = 0;
		private int activeOldUserMacs = 0;
		private int activeNewUserMacs = 0;

		public BackMacDTO() {
		}

		public int getDayMacOldUser() {
			return dayMacOldUser;
		}

		public void setDayMacOldUser(int dayMacOldUser) {
			this.dayMacOldUser = dayMacOldUser;
		}

		public int getDayMacNewUser() {
			return dayMacNewUser;
		}

		public void setDayMacNewUser(int dayMacNewUser) {
			this.dayMacNewUser = dayMacNewUser;
		}

		public int getActiveOldUserMacs() {
			return activeOldUserMacs;
		}

		public void setActiveOldUserMacs(int activeOldUserMacs) {
			this.activeOldUserMacs = activeOldUserMacs;
		}

		public int getActiveNewUserMacs() {
			return activeNewUserMacs;
		}

		public void setActiveNewUserMacs(int activeNewUserMacs) {
			this.activeNewUserMacs = activeNewUserMacs;
		}

		public double getOldUserMacRate() {
			// Returns 0 when there are no active old-user devices; otherwise, for example, 3
			// returning of 12 active gives 0.25, and the *1.0 keeps the division from truncating
			// to 0.
			return (this.activeOldUserMacs == 0) ? 0 : this.dayMacOldUser*1.0/this.activeOldUserMacs;
		}

		/**
		 * Same guard and formula for new users: 0 active gives 0, and 2 returning of 8 active
		 * gives 0.25.
		 */
		public double getNewUserMacRate() {
			return (this.activeNewUserMacs == 0) ? 0 : this.dayMacNewUser*1.0/this.activeNewUserMacs;
		}

		@Override
		public String toString() {
			return "BackMacDTO [dayMacOldUser=" + dayMacOldUser + ", dayMacNewUser=" + dayMacNewUser
					+ ", activeOldUserMacs=" + activeOldUserMacs + ", activeNewUserMacs=" + activeNewUserMacs
					+ "]";
		}
	}
}
