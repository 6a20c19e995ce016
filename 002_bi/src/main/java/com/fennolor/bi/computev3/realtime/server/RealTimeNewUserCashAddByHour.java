/*
 * Sums, per hour and server, the recharges from users with no totalusercreate row on that server
 * and timezone dated before the given day. Results are written to
 * realtime_new_user_cashadd_by_hour with channelid and platformid set to 0. selectAndInsertMysql
 * checks its arguments first and then builds one of two queries depending on is_multi_timezone. It
 * then deletes the day's server rows and inserts the new ones in one batch with one commit.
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
 * Hourly sum of recharge amount from users not created on the server before the given day, per
 * server.
 */
public class RealTimeNewUserCashAddByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_cashadd_by_hour";

	/**
	 * parseDouble throws NumberFormatException for a timezone that is not a number. Date.valueOf
	 * throws for a day that is not in yyyy-mm-dd form. A day without zero padding parses but
	 * prints padded, so it fails the equals check.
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
		// Runs before any SQL is built, because day and timezone are written straight into the
		// query text.
		validateArgs(day, timezone);
		TimeUtil time = new TimeUtil();
		String sql = "";
		String insert_sql = "";

		PreparedStatement mysqlread = null;
		PreparedStatement mysqlstmt = null;
		ResultSet rs = null;
		try {
			if (is_multi_timezone.equals("true")) {
				String pastday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String nextday = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
				// Inclusive eventtime bounds for the day's first and last second in the timezone.
				// The wider logday range sits beside them in the where clause.
				long starttimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endtimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// Each recharge goes into its own hour, shifted by (timezone - 8) hours.
				sql = "select substring(" + " date_add(from_unixtime(a.eventtime),interval ((" + timezone + "-8)*60) minute) "
						+ ",12,2) as hour, a.serverid, sum(cashadd) from realtime_addcash a "
						+ "left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid "
						+ "and b.timezone = " + timezone + " and b.createday < '" + day + "'"
						+ " where " + " a.logday >=" + pastday + " and a.logday <="
						+ nextday + " and a.eventtime >=" + starttimestamp + " and a.eventtime <=" + endtimestamp + " ";
			} else {
				String nonmultitime_day = day.replaceAll("-", "");
				// Here the hour comes straight from characters 12 and 13 of logtime, with no
				// timezone shift.
				sql = "select substring(" + " a.logtime " + ",12,2) as hour, a.serverid, sum(cashadd) from realtime_addcash a "
						+ "left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid "
						+ "and b.timezone = " + timezone + " and b.createday < '" + day + "'"
						+ " where " + " a.logday = " + nonmultitime_day + " ";
			}
			// Users created on the server on the day itself pass the createday filter and count
			// as new.
			sql += " and b.userid is null group by hour, a.serverid";
			mysqlread = getMysqlReadStatement(sql);
			rs = mysqlread.executeQuery();

			insert_sql = "insert into " + TABLE
					+ " (day,timezone,hour,serverid,channelid,platformid,new_user_cashadd)"
					+ " values (?," + timezone + ",?,?,0,0,?)";
			mysqlstmt = getMysqlStatement(insert_sql);
			// Only rows with serverid != 0 are removed, so rows for server 0 remain.
			String delete_sql = "delete from " + TABLE
					+ " where day = '" + day + "' and timezone = " + timezone
					+ " and channelid = 0 and platformid = 0 and serverid != 0";
			mysqlstmt.addBatch(delete_sql);
			Timestamp Tday = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				mysqlstmt.setTimestamp(1, Tday);
				// Parameters are day, hour as an int (07 becomes 7), serverid and the summed
				// amount, matching the insert's placeholders in order.
				mysqlstmt.setInt(2, rs.getInt(1));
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
		// Runs only when given exactly three arguments whose first one DateUtil.getDay can parse.
		if (argv.length == 3) {
			Date day = DateUtil.getDay(argv[0]);
			if (day != null) {
				new RealTimeNewUserCashAddByHour().selectAndInsertMysql(argv[0], argv[1], argv[2]);
			}
		}
	}
}
