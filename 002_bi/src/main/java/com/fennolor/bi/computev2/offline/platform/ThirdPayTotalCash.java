/*
 * Sums third-party payments per platform and payment channel for one day and rewrites
 * thirdpay_total_cash for that day and timezone. selectAndInsertMysql checks the timezone, builds
 * the day filter and runs one aggregate on the big-data statement. It copies each result row into
 * a batched insert queued behind a delete of the day's earlier rows, then commits. Unlike the
 * retention jobs it has no open-date check and stores rows under day itself.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdPayTotalCash extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String computeUid, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, computeUid, timezone);
		// timezone ends up as a literal in the SQL text, so only BigDecimal-parsable values
		// continue.
		if (!isNumber(timezone)) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
		day = DateUtil.getFewDaysAgoString(day, 0);
		TimeUtil timer = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet result = null;

		try {
			// 如果是多时区

			String selectWhereSql = "";
			if (is_multi_timezone.equals("true")) {
				// 查询前一天，这一天，后一天的数据，若其eventtime在给定的时间范围内，则为有效数据
				String yesterday = DateUtil.getFewDaysAgoString(day, -1);
				String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
				// Only events whose eventtime lies within day's first and last second in the given
				// timezone are kept, scanning the partitions on either side of day.
				long timestamptime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long timestamptime1 = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				selectWhereSql = " dt >= '" + yesterday + "' and dt <= '" + tomorrow + "'" + " and eventtime >= " + timestamptime
						+ " and eventtime <= " + timestamptime1 + " ";
			} else {
				selectWhereSql = " dt = '" + day + "' ";
			}

			bigDataStatement = getBigDataStatement(computeUid);

			// Empty, '0' and null channels are excluded; each remaining row gives the cash sum and
			// the event count for one (platform, channel).
			result = bigDataStatement.executeQuery("select platform, thirdpay_channel, sum(cashadd),count(1) from addcash where " + selectWhereSql
					+ " and thirdpay_channel !='' and thirdpay_channel !='0' and thirdpay_channel is not null group by platform, thirdpay_channel");
			mysqlStatement = getMysqlStatement("insert into thirdpay_total_cash " + "(day,timezone,platformid,thirdpayid,total_cash,cash_count) "
					+ "values (?," + timezone + ",?,?,?,?)");

			// 如果已经脚本执行过，先删除老数据
			String deleteSql = "delete from thirdpay_total_cash where day = '" + day + "' and timezone = " + timezone
					+ " and serverid = '0' and channelid = '0' and platformid != '0'";
			// Queued ahead of the inserts, so a rerun for the same day replaces earlier rows
			// except those with platformid '0'.
			mysqlStatement.addBatch(deleteSql);

			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (result.next()) {
				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, result.getString(1));// platform
				mysqlStatement.setString(3, result.getString(2));// thirdpayid

				// Both aggregates are read as long, e.g. three payments of 30 give sum 90 and
				// count 3.
				mysqlStatement.setLong(4, result.getLong(3));// cash sum
				mysqlStatement.setLong(5, result.getLong(4));// cash count

				mysqlStatement.addBatch();
			}

			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, result);
		}

	}

	private static boolean isNumber(String value) {
		if (value == null) {
			return false;
		}
		try {
			new BigDecimal(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		// Returns silently unless exactly day, identification and timezone are given and day
		// parses.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null)
			return;
		new ThirdPayTotalCash().selectAndInsertMysql(args[0], args[1], args[2]); // day, identification, timezone

	}
}
