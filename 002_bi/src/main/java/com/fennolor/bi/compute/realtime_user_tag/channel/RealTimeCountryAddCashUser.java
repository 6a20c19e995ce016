/*
 * For one day, counts distinct paying users per channel and tag, leaving out channel '0', and
 * upserts each count with server and platform fixed to '0'. Each row is stamped with its channel's
 * latest five-minute slot as HH:mm. No delete is issued, so the rows that a run writes are
 * inserted or overwritten in place.
 */
package com.fennolor.bi.compute.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 充值用户
 */
public class RealTimeCountryAddCashUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_addcash_user_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;
		// Dashes are stripped so the day matches the unquoted numeric logday columns.
		String logday = day.replaceAll("-", "");
		String sql = null;
		try {
			// The inner join on realtime_tag drops users with no tag row. Each channel's time is
			// its newest logtime for the day, floored to 300 s, so 10:07:42 becomes 10:05:00.
			sql = "select b.fiveMinute, a.channelid, a.tagvalue, a.nums from "
				+ "(select b.tagvalue, a.channelid, count(distinct a.userid) as nums "
				+ "from realtime_addcash a "
				+ "inner join realtime_tag b "
				+ "on a.userid=b.userid "
				+ "where a.logday=" + logday +" "
				+ "and a.channelid != '0' group by b.tagvalue, a.channelid)a "
				+ "inner join("
				+ "select channelid, "
				+ "from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute "
				+ "from realtime_addcash "
				+ "where logday=" + logday +" "
				+ "group by channelid)b "
				+ "on a.channelid = b.channelid";
			selectStatement = getMysqlReadStatement(sql);
			resultSet = selectStatement.executeQuery();

			// When an insert collides with an existing unique key, only addcash_user is replaced.
			insertStatement = getMysqlStatement("insert into " + TABLE + " "
					+ "(day,time,serverid,channelid,platformid,tagvalue,addcash_user) "
					+ "values (?,?,'0',?,'0',?,?) "
					+ "ON DUPLICATE KEY UPDATE "
					+ "addcash_user=VALUES(addcash_user)");

			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			// The slot text is cut at characters 11 to 15; for a value ending in 10:05:00 that
			// yields 10:05, assuming the usual date-space-time layout.
			while (resultSet.next()) {
				insertStatement.setTimestamp(1, sqlDay);
				// 取最新5分钟时间点的 HH:mm
				insertStatement.setString(2, resultSet.getString(1).substring(11, 16));
				insertStatement.setString(3, resultSet.getString(2));
				// A null tag is stored as "UnknownUser"; because of the inner join, this happens
				// only for a tag row whose value is null.
				insertStatement.setString(4, resultSet.getString(3) == null ? "UnknownUser" : resultSet.getString(3));
				insertStatement.setInt(5, resultSet.getInt(4));
				insertStatement.addBatch();
			}
			// One commit publishes every upsert from this run.
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectStatement, insertStatement, resultSet);
		}
	}

	/**
	 * Runs only with exactly two arguments whose first parses as a day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryAddCashUser().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
