/*
 * Computes, for one local day in a timezone, how many users created on each creation day at
 * offsets 1 to 29 from that day are active within it, split by platform and tag for the
 * all-server, all-channel rows. Creation days are queried in windows of up to four days. Every
 * result row from every window goes into one batched insert statement. After all selects finish,
 * the day's old platform rows are deleted, the batch runs and the connection is committed.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryUserDaysLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final int SeqNum = 3;
	/**
	 * Sets the window count: ceil((24 - 2) / 3.0) = ceil(7.33) = 8, which with a stride of 4
	 * reaches offset 29.
	 */
	private static final int days = 24;
	private static final String TABLE = "realtime_user_days_left";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;

		statementId = day.replaceAll("-", "");
		// The log days are one offset either side of day, with dashes stripped to match the
		// numeric logday column. They only narrow the active-user scan.
		String logDay1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String logDay2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		// The event-time bounds cover the local day in timezone from its first to its last second,
		// both inclusive, and make the exact cut that the wider logday range does not.
		long eventTime1 = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long eventTime2 = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			// One insert statement serves every window, so rows from all windows gather in a
			// single batch.
			insertStatement = getMysqlStatement(
					"insert into " + TABLE + " (day,timezone,serverid,channelid" + ",platformid,createday" + ",tagvalue"
							+ ",usercreatenum,loginusernum,user_days_left)" + " values (?,?,?,?,?,?,?,?,?,?)");
			// create day ranges start at 1 5 9 13 17 21 25 29, each up to 4 days, capped at 29
			int seq = (int) Math.ceil((days - 2) / 3.0);
			// With seq = 8, i = 0..7 gives windows 1–4, 5–8, ..., 25–28, and i = 7 gives 29–32,
			// which is cut to 29–29 below.
			for (int i = 0; i < seq; i++) {
				int startDay = 1 + i * 4;
				int endDay = startDay + 3;
				// This cannot fire while days is 24, since the last start is 1 + 7 * 4 = 29. It
				// keeps windows past offset 29 out if days grows.
				if (startDay > 29) {
					continue;
				}
				if (endDay > 29) {
					endDay = 29;
				}
				// createday1 uses the smaller offset and createday2 the larger, and the query
				// reads them as the upper and lower bounds of the creation-day range.
				String createday1 = DateUtil.getFewDaysAgoString(day, -startDay);
				String createday2 = DateUtil.getFewDaysAgoString(day, -endDay);
				// Subquery a counts distinct new users per creation day, platform and tag.
				// Subquery b counts those users found active in the day's event-time range. The
				// left join with ifnull gives 0 retained users where a group has none active.
				// Columns are createday, tagvalue, newuser, retained, platform.
				String sql = "select a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0), a.platform from ("
						+ "select createday, platform, tagvalue, count(distinct userid) as newuser from tagtotalusercreate"
						+ " where createday>='" + createday2 + "' and createday<='" + createday1 + "' and timezone=?"
						+ " and platform != 0 and serverid = 0 and " + "channel = '0'"
						+ " group by createday, platform, tagvalue)a left join(select a.mindt, a.platform, a.tagvalue,"
						+ " count(distinct a.userid) leftuser from (select distinct createday as mindt,userid,tagvalue,platform"
						+ " from tagtotalusercreate where createday>='" + createday2 + "' and createday<='" + createday1 + "'"
						+ " and timezone=? and serverid =0 and channel ='0' and platform !=0) a "
						+ "inner join (select distinct userid from realtime_activeuser where logday >=" + logDay1
						+ " and logday <=" + logDay2 + " and eventtime >=" + eventTime1 + " and eventtime <=" + eventTime2
						+ ") b on a.userid=b.userid group by a.mindt, a.platform, a.tagvalue)b on"
						+ " a.createday = b.mindt and a.tagvalue= b.tagvalue and a.platform = b.platform order by a.createday";
				// Closes the previous window's result set and statement before the variables are
				// reused, so only the last pair is left for the finally block.
				closeAllConnection(resultSet, selectStatement);
				selectStatement = getMysqlReadStatement(sql);
				selectStatement.setString(1, timezone);
				selectStatement.setString(2, timezone);
				resultSet = selectStatement.executeQuery();
				// Every row carries the run day in the day column, while the creation day goes
				// into createday as text.
				Timestamp createday = new Timestamp(DateUtil.getDay(day).getTime());
				while (resultSet.next()) {
					// Column 3 holds new users and column 4 retained users. Despite the variable
					// names, the usercreatenum column receives new users and loginusernum receives
					// retained users.
					Integer loginusernum = resultSet.getInt(3);
					Integer usercreatenum = resultSet.getInt(4);
					insertStatement.setTimestamp(1, createday);
					insertStatement.setString(2, timezone);
					insertStatement.setString(3, "0");
					insertStatement.setString(4, "0");
					insertStatement.setString(5, resultSet.getString(5));
					insertStatement.setString(6, resultSet.getString(1));
					insertStatement.setString(7, resultSet.getString(2));
					insertStatement.setInt(8, loginusernum);
					insertStatement.setInt(9, usercreatenum);
					// The rate is retained over new users, e.g. 10 of 40 gives 0.25. Column 3 is
					// at least 1, because each group holds at least one user.
					insertStatement
							.setFloat(10, ComputeUtil.retainFourDecimal(usercreatenum.floatValue() / loginusernum.floatValue()));
					insertStatement.addBatch();
				}
			}
			// Runs only after all selects succeed, on the insert's connection. The old rows for
			// this day and timezone are removed just before the new batch, and both are followed
			// by one commit.
			try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from " + TABLE
					+ " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'")) {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(insertStatement, selectStatement, resultSet);
		}
	}

	/**
	 * Runs only with exactly three arguments (day, statementId, timezone) and a first argument
	 * that DateUtil.getDay parses; otherwise it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryUserDaysLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
