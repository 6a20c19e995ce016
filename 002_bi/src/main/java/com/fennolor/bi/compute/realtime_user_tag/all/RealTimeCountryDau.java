/*
 * Counts distinct active users per country tag for one day and upserts the counts under the day's
 * latest five-minute mark. Joining realtime_activeuser with realtime_tag gives the per-tag counts,
 * and a one-row subquery over the same table gives the mark. The loop batches one row per tag with
 * server, channel and platform set to '0', then commits once.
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
 * DAU(活跃用户)
 */
public class RealTimeCountryDau extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_dau_tag";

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
			// Active users without a realtime_tag row drop out of the inner join. The mark is
			// max(logtime) floored to 300 s, so 10:07:42 gives 10:05:00. Both sides read the same
			// logday, so a mark exists whenever a count row does.
			sql = "select b.fiveMinute, a.tagvalue, a.nums from "
				+ "(select b.tagvalue, count(distinct a.userid) as nums "
				+ "from realtime_activeuser a "
				+ "inner join realtime_tag b "
				+ "on a.userid=b.userid "
				+ "where a.logday="+logday+" "
				+ "group by b.tagvalue)a "
				+ "inner join ("
				+ "select from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute "
				+ "from realtime_activeuser "
				+ "where logday="+logday+" "
				+ ")b";
			selectStatement = getMysqlReadStatement(sql);
			resultSet = selectStatement.executeQuery();

			// On a duplicate key only dau is replaced, so reruns within one mark overwrite the
			// count.
			insertStatement = getMysqlStatement("insert into " + TABLE + " "
					+ "(day,time,serverid,channelid,platformid,tagvalue,dau) "
					+ "values (?,?,'0','0','0',?,?) "
					+ "ON DUPLICATE KEY UPDATE "
					+ "dau=VALUES(dau)");
			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				insertStatement.setTimestamp(1, sqlDay);
				// 取最新5分钟时间点的 HH:mm
				insertStatement.setString(2, resultSet.getString(1).substring(11, 16));
				// A null tagvalue is written as "UnknownUser".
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
			new RealTimeCountryDau().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
