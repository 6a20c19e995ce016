/*
 * Rebuilds the per-server count of paying users in five-minute slots for one day in the given
 * timezone. selectAndInsertMysql reads positive-cashadd rows from realtime_addcash inside the
 * local day and keeps each user's earliest event per server. It places that event in a five-minute
 * slot shifted to the timezone and counts users per slot and server. It then queues a delete of
 * the day's per-server rows ahead of one insert per result row, runs the batch and commits.
 */
package com.fennolor.bi.compute_timezone.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// BigDecimal throws NumberFormatException unless timezone parses as a decimal, such as 8
		// or -5.5, so any other text stops here before it is spliced into the SQL strings.
		timezone = requireNumber(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement readMysqlStatement = null;
		ResultSet rs = null;

		// Dashes are stripped so these neighbouring days compare as bare numbers against logday.
		// They only widen the partition filter; the eventtime bounds below make the exact cut.
		String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

		long curStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long curEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		
		try {
			// floor(eventtime/300)*300 rounds down to a slot start (1000 becomes 900). The
			// date_add then moves it by (timezone-8) hours, so timezone 0 moves it back 480
			// minutes. The inner min(eventtime) puts each user in one slot per server.
			String sqlUser = "select date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone
					+ "-8)*60) minute) as fiveMinute, serverid, count(distinct c.userid) from (select min(eventtime) as eventtime, serverid, userid from realtime_addcash where cashadd > 0 and logday>="
					+ startDay + " and logday<=" + endDay + " and eventtime>=" + curStartTime + " and eventtime<="
					+ curEndTime + " group by userid,serverid)c group by fiveMinute,serverid";
			readMysqlStatement = getMysqlReadStatement(sqlUser);
			rs = readMysqlStatement.executeQuery();

			String insertSqlUser = "insert into " + TABLE
					+ " (day,timezone,time,serverid,channelid,platformid,addcash_user) values (?," + timezone
					+ ",?,?,'0','0',?)";

			insertStatement = getMysqlStatement(insertSqlUser);

			// Queued before any insert so that a rerun for the same day and timezone replaces rows
			// instead of adding to them. Rows whose serverid is '0' are excluded from the delete.
			insertStatement.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone
							+ " and channelid = '0' and platformid = '0' and serverid != '0' ");

			Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());

			while (rs.next()) {
				insertStatement.setTimestamp(1, dayTime);
				// Characters 11 to 15 of a yyyy-MM-dd HH:mm:ss value are the HH:mm slot label.
				insertStatement.setString(2, rs.getString(1).substring(11, 16));
				insertStatement.setString(3, rs.getString(2));
				insertStatement.setInt(4, rs.getInt(3));
				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(readMysqlStatement, insertStatement, rs);
		}
	}
	
	/**
	 * Returns its argument unchanged; the BigDecimal exists only for its parse check.
	 */
	private static String requireNumber(String value) {
		new BigDecimal(value);
		return value;
	}

	public static void main(String[] args) throws Exception {
		// Returns without any work unless exactly three arguments are given and the first parses
		// as a day.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		
		RealTimeAddCashUser obj = new RealTimeAddCashUser();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
