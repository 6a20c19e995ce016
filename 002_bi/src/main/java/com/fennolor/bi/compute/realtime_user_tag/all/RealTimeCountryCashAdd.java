/*
 * Sums recharge amounts per country tag for one day and upserts the totals under the day's latest
 * five-minute mark, with server, channel and platform set to '0'. The query joins realtime_addcash
 * with realtime_tag and attaches the mark from a one-row subquery. The loop batches one row per
 * tag, followed by a single commit.
 */
package com.fennolor.bi.compute.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 充值金额
 */
public class RealTimeCountryCashAdd extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_cashadd_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;
		String logday = day.replaceAll("-", "");
		String sql = null;
		try {
			// Recharges from users without a realtime_tag row drop out of the inner join. The
			// one-row subquery floors max(logtime) to 300 s, so 10:07:42 becomes 10:05:00, and
			// that mark is joined to every tag row.
			sql = "select b.fiveMinute, a.tagvalue, a.nums from "
				+ "(select t.tagvalue, sum(a.cashadd) as nums from realtime_addcash a "
				+ "inner join realtime_tag t "
				+ "on a.userid = t.userid "
				+ "where a.logday = " + logday +" "
				+ "group by t.tagvalue) a "
				+ "inner join (select from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute from realtime_addcash where logday="+ logday +")b";

			selectStatement = getMysqlReadStatement(sql);
			resultSet = selectStatement.executeQuery();

			// On a duplicate key only cashadd is replaced, so a rerun within the same five-minute
			// mark overwrites the total.
			insertStatement = getMysqlStatement("insert into " + TABLE + " "
					+ "(day,time,serverid,channelid,platformid,tagvalue,cashadd) "
					+ "values (?,?,'0','0','0',?,?) "
					+ "ON DUPLICATE KEY UPDATE "
					+ "cashadd=VALUES(cashadd)");

			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				insertStatement.setTimestamp(1, sqlDay);
				// 取最新5分钟时间点的 HH:mm
				insertStatement.setString(2, resultSet.getString(1).substring(11, 16));
				// A null tagvalue is stored as "UnknownUser".
				insertStatement.setString(3, resultSet.getString(2) == null ? "UnknownUser" : resultSet.getString(2));
				insertStatement.setInt(4, resultSet.getInt(3));
				insertStatement.addBatch();
			}
			// If executeBatch throws, the commit is skipped and the finally block still closes the
			// statements and the result set.
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectStatement, insertStatement, resultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryCashAdd().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
