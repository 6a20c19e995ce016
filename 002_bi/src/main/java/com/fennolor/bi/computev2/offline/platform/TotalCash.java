/*
 * Counts payments per tag value, platform, payment type and single payment amount for one day and
 * rewrites total_cash for that day and timezone. selectAndInsertMysql checks the timezone, then
 * builds the day filter and the tag part of the query. It runs one aggregate over addcash on the
 * big-data statement. Each result row is copied into a batched insert queued behind a delete of
 * earlier rows, and the batch is committed.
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

public class TotalCash extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String computeUid, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, computeUid, timezone);
		if (!isNumber(timezone)) {
			// The timezone is concatenated into both SQL statements, so only text BigDecimal
			// accepts goes on.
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
				long timestamptime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				// The scan covers day and its neighbouring partitions, but only eventtime within
				// day's local first and last second is kept.
				long timestamptime1 = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				selectWhereSql = " dt >= '" + yesterday + "' and dt <= '" + tomorrow + "'" + " and eventtime >= " + timestamptime
						+ " and eventtime <= " + timestamptime1 + " ";
			} else {
				selectWhereSql = " dt = '" + day + "' ";
			}

			String selectUserName;
			String connetUserCondition;
			// When the flag is the text true, each userid's tag is the largest tagvalue seen from
			// mOpenDate through day, with a fixed fallback label when no tag row matches;
			// otherwise every row gets the constant 'nation'.
			if (ifornot_country.equals("true")) {
				selectUserName = " ifnull(b.tagvalue, '未知') as tagvalue ";
				connetUserCondition = " left join (select id,max(tagvalue) as tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + day + "' group by id) as b on a.userid = b.id ";

			} else {
				// 国家名字不用查询，表中直接写死
				selectUserName = " 'nation' as tagvalue ";
				connetUserCondition = "";
			}

			bigDataStatement = getBigDataStatement(computeUid);

			// Grouping includes cashadd itself, so each row is one distinct amount: four payments
			// of 30 give count 4 and sum 120.
			result = bigDataStatement.executeQuery("select " + selectUserName + ", platform,addtype,cashadd,count(1),sum(cashadd) from addcash a "
					+ connetUserCondition + " where  " + selectWhereSql + " group by tagvalue,addtype,cashadd,platform");
			mysqlStatement = getMysqlStatement("insert into total_cash " + "(day,timezone,tagvalue,platformid,addtype,cash,cashcount,total_cash) "
					+ "values (?," + timezone + ",?,?,?,?,?,?)");

			// 如果已经脚本执行过，先删除老数据
			String deleteSql = "delete from total_cash where day = '" + day + "' and timezone = " + timezone
					+ " and serverid = '0' and channelid = '0' and platformid != '0'";
			// Queued first, this removes the day's earlier rows for this timezone except
			// platformid '0', so a rerun replaces them.
			mysqlStatement.addBatch(deleteSql);

			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (result.next()) {
				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, result.getString(1));
				mysqlStatement.setString(3, result.getString(2));// platform
				mysqlStatement.setString(4, result.getString(3));// addtype
				// The single amount is read as int, while the sum in column 6 is read as long.
				mysqlStatement.setInt(5, result.getInt(4));// cashadd

				mysqlStatement.setInt(6, result.getInt(5));// group cnt
				mysqlStatement.setLong(7, result.getLong(6));// sum(cashadd)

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
		// Silent return unless there are exactly three arguments and the first parses as a day.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null)
			return;
		new TotalCash().selectAndInsertMysql(args[0], args[1], args[2]); // day, identification, timezone

	}
}
