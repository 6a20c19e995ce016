/*
 * Counts, for each channel and tag, the distinct users who were active during one local day of the
 * given timezone and have no totalusercreate row dated before that day in that timezone. The
 * counts are upserted into realtime_new_user_tag. A single read query builds the counts and joins
 * each channel to its latest five-minute mark. The rows are then batched into one insert that
 * overwrites new_user on a duplicate key, and the batch is committed. statementId is only logged.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_new_user_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil tu = new TimeUtil();
		PreparedStatement writeStatement = null;
		PreparedStatement readStatement = null;
		ResultSet resultSet = null;

		// A local day in a given timezone can fall across neighbouring logday values, so logday is
		// widened by one day on each side; this keeps the indexed scan bounded while the eventtime
		// range makes the exact cut.
		String firstDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", ""); // 前一天
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", ""); // 第二天
		// Both bounds are used inclusively (<=), so an event at 23:59:59 local time is still
		// counted.
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);


		try {

			// The left join with "c.userid is null" keeps only users who have no earlier creation
			// record. The second subquery floors each channel's latest eventtime (in seconds) to a
			// 300-second mark, so 1000 becomes 900, and then shifts it by (timezone − 8) hours.
			// The placeholders run in the order createday, timezone, hour offset, which matches
			// the three setters below.
			readStatement = getMysqlReadStatement(""
					+ "select b.fiveMinute, a.channelid, a.tagvalue, a.nums from "
					+ "(select b.tagvalue, a.channelid,count(distinct a.userid) as nums "
					+ "from realtime_activeuser a force index(activeuser_logday_index) "
					+ "inner join realtime_tag b on a.userid=b.userid "
					+ "left join totalusercreate c on a.userid=c.userid and c.createday <? and c.timezone = ?  "
					+ "where a.logday >=" + firstDay + " and a.logday <=" + nextDay
					+ " and a.eventtime >=" + startTime + " and a.eventtime <=" + endTime
					+ " and c.userid is null "
					+ "group by a.channelid, b.tagvalue"
					+ ")a "
					+ "inner join "
					+ "(select channelid, date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?-8)*60) minute) as fiveMinute "
					+ "from realtime_activeuser force index(activeuser_logday_index) "
					+ "where logday >=" + firstDay + " and logday <=" + nextDay
					+ " and eventtime >=" + startTime + " and eventtime <=" + endTime
					+ " group by channelid"
					+ ")b "
					+ "on a.channelid = b.channelid");

			readStatement.setString(1, day);
			readStatement.setString(2, timezone);
			readStatement.setString(3, timezone);
			resultSet = readStatement.executeQuery();

			writeStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,new_user) values (?,?,?,'0',?,'0',?,?)"
					+ "ON DUPLICATE KEY UPDATE new_user=VALUES(new_user)"
			);

			// The stored day is the same Timestamp for every row of this run.
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

			while (resultSet.next()) {
				writeStatement.setTimestamp(1, ts);
				writeStatement.setString(2, timezone);
				// fiveMinute reads as "yyyy-MM-dd HH:mm:ss", so characters 11 to 16 give "HH:mm".
				writeStatement.setString(3, resultSet.getString(1).substring(11, 16));
				writeStatement.setString(4, resultSet.getString(2));
				// A null tag is stored as "UnknownUser" so that it still forms part of the row's
				// key.
				writeStatement.setString(5, resultSet.getString(3) == null ? "UnknownUser" : resultSet.getString(3));
				writeStatement.setInt(6, resultSet.getInt(4));
				writeStatement.addBatch();
			}

			// A rerun for the same day and timezone updates new_user in place through the
			// duplicate-key clause instead of adding rows.
			writeStatement.executeBatch();
			writeStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", tu.getTimeAndReset());

		} finally {
			closeAllConnection(readStatement, writeStatement, resultSet);
		}

	}

	/**
	 * Runs only when given three arguments whose first is a day that DateUtil.getDay accepts;
	 * otherwise it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeCountryNewUser test = new RealTimeCountryNewUser();
			test.selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}

}
