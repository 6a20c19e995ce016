/*
 * Counts, per hour and server, the users who created a role on the given day and have no earlier
 * totalusercreate row on that server. Results go to realtime_newuser_rolecreate_byhour with
 * channelid and platformid set to 0. The arguments are checked first, then one of two queries is
 * built according to is_multi_timezone. Users listed in remove_userid can optionally be excluded.
 * Old server rows are deleted and the new ones inserted in one batch, finished by one commit.
 */
package com.fennolor.bi.computev3.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hourly count of users who created a role on the given day and have no totalusercreate row on
 * that server before it, per server.
 */
public class RealTimeNewUserRolecreateByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_newuser_rolecreate_byhour";

	/**
	 * Rejects a timezone that is not a number and any day that does not print back as the same
	 * yyyy-mm-dd text, before either value goes into SQL.
	 */
	private static void validateArgs(String day, String timezone) {
		Double.parseDouble(timezone);
		if (!java.sql.Date.valueOf(day).toString().equals(day)) {
			throw new IllegalArgumentException("invalid day: " + day);
		}
	}

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		validateArgs(day, timezone);
		TimeUtil time = new TimeUtil();
		String sql = "";
		String insert_sql = "";
		
		PreparedStatement mysqlread = null;
		PreparedStatement mysqlstmt = null;
		ResultSet rs = null;
		try {
			String leftsql = "";
			String wheresql = "";
			// Only the string "true" adds the extra join. It is attached after the totalusercreate
			// join, and wheresql later drops users with a matching remove_userid row.
			if (remove_userid != null && remove_userid.equals("true")) {
				leftsql = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate + "' and c.usertype = 1 ";
				wheresql = " and c.userid is null ";
			}
			if (is_multi_timezone.equals("true")) {
				String pastday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String nextday = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
				long starttimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endtimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// The inner query takes min() of eventtime shifted by (timezone - 8) * 60 minutes.
				// The outer query reads the hour from characters 12 and 13 of that value.
				sql = "select substring(c.logtime,12,2) as hour, c.serverid, count(distinct c.userid) from "
						+ "(select min(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezone +"-8)*60) minute))logtime, "
						+ "a.serverid, a.userid "
						+ "from realtime_rolecreate a left join totalusercreate b "
						+ "on a.userid = b.userid and a.serverid = b.serverid and b.createday <'" + day + "' and b.timezone = " + timezone + leftsql
						+ " where a.logday >=" + pastday + " and a.logday <=" + nextday + " and a.eventtime >=" + starttimestamp + " and a.eventtime <=" + endtimestamp + " ";
			} else {
				// In this branch min(a.logtime) is used unshifted, and logday alone selects the
				// day.
				String nonmultitime_day = day.replaceAll("-", "");
				sql = "select substring(c.logtime,12,2) as hour, c.serverid, count(distinct c.userid) from "
						+ "(select min(a.logtime)logtime, "
						+ "a.serverid, a.userid "
						+ "from realtime_rolecreate a left join totalusercreate b "
						+ "on a.userid = b.userid and a.serverid = b.serverid and b.createday <'" + day + "' and b.timezone = " + timezone + leftsql
						+ " where a.logday = " + nonmultitime_day + " ";
			}
			// createday < day leaves users created on the server that same day in the count;
			// min(logtime) per user and server puts each user into the hour of the first role.
			sql = sql + wheresql + " and b.userid is null "
					+ "group by a.serverid,a.userid)c group by hour, c.serverid";
			
			mysqlread = getMysqlReadStatement(sql);
		
			rs = mysqlread.executeQuery();

			insert_sql = "insert into " + TABLE + " (day,hour,timezone,serverid,channelid,platformid,newuser_rolecreate)"
					+ " values (?,?," + timezone + ",?,0,0,?)";
			mysqlstmt = getMysqlStatement(insert_sql);
			// Only rows with serverid != 0 are cleared, so rows for server 0 stay.
			String delete_sql = "delete from " + TABLE + " where day = '" + day
					+ "' and timezone = " + timezone + " and serverid != 0 and channelid = 0 and platformid = 0";
			// Delete and inserts commit together, so reruns overwrite the day's server rows.
			mysqlstmt.addBatch(delete_sql);
			Timestamp Tday = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				// A null hour is skipped. Without the skip, Integer.parseInt(null) would throw and
				// the whole batch would be lost.
				String hour_ = rs.getString(1);
				if (hour_ == null) {
					continue;
				}
				mysqlstmt.setTimestamp(1, Tday);
				// The insert puts hour before timezone, so parameter 2 is the hour, 3 is serverid
				// and 4 is the user count.
				mysqlstmt.setInt(2, Integer.parseInt(hour_));
				mysqlstmt.setInt(3, rs.getInt(2));
				mysqlstmt.setInt(4, rs.getInt(3));
				mysqlstmt.addBatch();
			}
			mysqlstmt.executeBatch();
			mysqlstmt.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlread, mysqlstmt, rs);
		}
	}
	
	static public void main(String[] argv) throws Exception {
		// Runs only when there are three arguments and the first parses as a day. Otherwise it
		// exits without any output.
		if (argv.length == 3) {
			Date day = DateUtil.getDay(argv[0]);
			if (day != null) {
				new RealTimeNewUserRolecreateByHour().selectAndInsertMysql(argv[0], argv[1], argv[2]);
			}
		}
	}
}
