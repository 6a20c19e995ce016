/*
 * Rebuilds per-server daily active users in five-minute slots for one day in the given timezone.
 * It reads realtime_activeuser within the local day and keeps each user's first event per server.
 * It buckets that event into a shifted five-minute slot and counts users per slot and server. The
 * old per-server rows for the day and timezone are deleted, the new counts are inserted in the
 * same batch, and the work is committed.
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

public class RealTimeDau extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_dau";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// BigDecimal rejects any timezone that is not a decimal number before it reaches the SQL.
		timezone = requireNumber(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement updateStatement = null; // 更新mysql的statement
		PreparedStatement readMysqlStatement = null; // 读取mysql的statement
		ResultSet rs = null; // 查询用的结果集

		// The two neighbouring days, dashes removed, bound logday; the eventtime range does the
		// exact cut.
		String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

		long curStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long curEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		
		try {
			// Each user counts once per server, in the slot of their first active event of the
			// day. So a slot's count is users first seen in it, not everyone active in it.
			// floor(eventtime/300)*300 turns 1000 into 900.
			String sqlStr = "select date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone
					+ "-8)*60) minute) as fiveMinute, serverid, count(distinct c.userid) from (select min(eventtime) as eventtime, serverid, userid from realtime_activeuser where logday>="
					+ startDay + " and logday<=" + endDay + " and eventtime>=" + curStartTime + " and eventtime<="
					+ curEndTime + " group by userid,serverid)c group by fiveMinute,serverid";
			readMysqlStatement = getMysqlReadStatement(sqlStr);
			rs = readMysqlStatement.executeQuery();

			String insertSql = "insert into " + TABLE
					+ " (day,timezone,time,serverid,channelid,platformid,dau) values (?," + timezone
					+ ",?,?,0,'0',?)";

			updateStatement = getMysqlStatement(insertSql);

			// The delete is batched ahead of the inserts, so a rerun replaces the day's per-server
			// rows for this timezone; serverid '0' rows remain.
			updateStatement
					.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone
							+ " and channelid = '0' and platformid = '0' and serverid != '0' ");

			Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());

			while (rs.next()) {
				updateStatement.setTimestamp(1, dayTime);
				updateStatement.setString(2, rs.getString(1).substring(11, 16));
				// serverid is bound with setInt here, and channelid is an unquoted 0 in the
				// insert, unlike the string values in the sibling jobs.
				updateStatement.setInt(3, rs.getInt(2));
				updateStatement.setInt(4, rs.getInt(3));
				updateStatement.addBatch();
			}

			updateStatement.executeBatch();
			updateStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(readMysqlStatement, updateStatement, rs);
		}
	}
	
	/**
	 * The value is returned as given; the parse only checks it is numeric.
	 */
	private static String requireNumber(String value) {
		new BigDecimal(value);
		return value;
	}

	public static void main(String[] args) throws Exception {
		// Exits without work on a wrong argument count or an unparseable day.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		
		RealTimeDau obj = new RealTimeDau();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
