/*
 * Rebuilds the per-server cash amount added in each five-minute slot for one day in the given
 * timezone. It sums positive cashadd from realtime_addcash within the local day, grouped by slot
 * and server. It then replaces that day's per-server rows in realtime_cashadd in one batch and
 * commits.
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

public class RealTimeCashAdd extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_cashadd";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Rejects a timezone that is not a decimal number, since it is spliced straight into the
		// SQL text.
		timezone = requireNumber(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement readMysqlStatement = null;
		ResultSet rs = null;

		// The neighbouring logdays, without dashes, only widen the partition filter; the eventtime
		// range decides which events belong to the day.
		String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

		long curStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long curEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		
		try {
			// The sum runs over every matching event, with no per-user step, because amounts are
			// counted rather than users. For example, eventtime 1799 floors to slot 1500, and
			// (timezone-8) hours then move the slot to local time.
			String sqlStr = "select date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone
					+ "-8)*60) minute) as fiveMinute,serverid, sum(cashadd) from realtime_addcash where cashadd > 0 and logday >= "
					+ startDay + " and logday <= " + endDay + " and eventtime >= " + curStartTime + " and eventtime <= "
					+ curEndTime + " group by fiveMinute, serverid";
			readMysqlStatement = getMysqlReadStatement(sqlStr);
			rs = readMysqlStatement.executeQuery();

			String insertSql = "insert into " + TABLE
					+ " (day,timezone,time,serverid,channelid,platformid,cashadd) values (?," + timezone
					+ ",?,?,'0','0',?)";

			insertStatement = getMysqlStatement(insertSql);

			// The delete goes into the batch before any insert, so a rerun replaces the day's
			// per-server rows for this timezone; serverid '0' rows stay.
			insertStatement.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone
					+ " and channelid = '0' and platformid = '0' and serverid != '0' ");

			Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());

			while (rs.next()) {
				insertStatement.setTimestamp(1, dayTime);
				// substring(11, 16) cuts HH:mm out of the yyyy-MM-dd HH:mm:ss slot time.
				insertStatement.setString(2, rs.getString(1).substring(11, 16));
				insertStatement.setString(3, rs.getString(2));
				// The summed amount is read and bound with getInt.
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
	 * Parses only to validate; the original string is returned.
	 */
	private static String requireNumber(String value) {
		new BigDecimal(value);
		return value;
	}

	public static void main(String[] args) throws Exception {
		// Three arguments are required (day, statementId, timezone), and day must parse, or
		// nothing runs.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		
		RealTimeCashAdd obj = new RealTimeCashAdd();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
