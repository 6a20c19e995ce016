/*
 * Builds the day's total online-player curve in five-minute slots for one timezone and rewrites it
 * as the '0' server, channel and platform rows of realtime_onlinenum_by_quantum. The SELECT
 * assigns each realtime_onlinenum sample a slot number, keeps one reading per server, channel and
 * slot, and sums them per slot. formatQuantum turns each slot number into an hours:minutes label
 * before it is batch-inserted, after the day's old rows are deleted.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 
 * realtime_onlinenum_by_quantum 日期、时区、五分钟
 */
public class RealTimeOnlineNumByQuantum extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_onlinenum_by_quantum";

	private static void validateArguments(String day, String timezoneStr) {
		LocalDate.parse(day);
		new BigDecimal(timezoneStr);
	}

	/**
	 * Prefixes s with the Pads entry at index s, so s must lie within the bounds of Pads.
	 */
	private String formatPad(long s) {
		return Pads[(int) s] + "" + s;
	}

	/**
	 * Slot s starts s*5 minutes into the day: slot 14 is 70 minutes, giving formatPad(1) + ":" +
	 * formatPad(10).
	 */
	private String formatQuantum(long s) {
		s = s * 5;
		long a = s / 60;
		long b = s % 60;
		return formatPad(a) + ":" + formatPad(b);
	}

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezoneStr) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezoneStr);
		validateArguments(day, timezoneStr);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		PreparedStatement stmtSelect = null;
		ResultSet rstSelect = null;

		try {
			// Counts seconds from the day start given by DateUtil.getDay, plus 150, so floor(/300)
			// rounds to the nearest five-minute mark. For example, 00:02:29 gives 299, which is
			// slot 0, while 00:02:30 gives 300, which is slot 1.
			String second = " (unix_timestamp(logtime)- " + (DateUtil.getDay(day).getTime() / 1000 - 5 * 30) + ")";// 日秒
			String selectQuantum = " floor(" + second + "/300) as quantum ";// 当天的第几个五分钟
			String logdayCondition = " logday = " + day.replaceAll("-", "") + " ";// 日志当天日期
			if (is_multi_timezone.equals("true")) {
				String dayLogdayMinus1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String dayLogdayPlus1 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long minEventtime = TimeUtil.strToTimestamp(day + " 00:00:00", timezoneStr);
				long maxEventtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezoneStr);
				// Applies the same 150-second shift to eventtime; for timezone 8 the -28800 and
				// +8*3600 cancel, leaving eventtime - unix_timestamp(day) + 150.
				second = " (eventtime- unix_timestamp('" + day + "')-28800+" + timezoneStr + "*3600+" + (5 * 30) + ")";
				selectQuantum = " floor(" + second + "/300) as quantum ";
				logdayCondition = " logday >=" + dayLogdayMinus1 + " and logday <=" + dayLogdayPlus1
						+ " and eventtime >=" + minEventtime + " and eventtime <=" + maxEventtime
						+ " ";
			}

			// 取出在线人数的SQL
			String realtime_onlinenums_sql = "select quantum, sum(num) from (" 
					+ "select serverid, channelid, quantum, substring_index(group_concat(distinct num order by logtime),',',1) as num "
					+ "from (select serverid, channelid, num, logtime, " + selectQuantum
					+ " from realtime_onlinenum where " + logdayCondition 
					+ ")a group by serverid, channelid, quantum)a" + " where a.quantum <288 group by quantum";

			// For each server, channel and slot, the first num listed by group_concat ordered by
			// logtime is kept as that slot's reading, and readings are then summed across servers.
			// Slots of 288 and above, from samples at 23:57:30 or later, are dropped.
			stmtSelect = this.getMysqlReadStatement(realtime_onlinenums_sql);
			rstSelect = stmtSelect.executeQuery();

			preparedStatement = this.getMysqlStatement("insert into " + TABLE
					+ " (day,timezone,quantum,serverid,channelid,platformid,onlinenum) values (?," + timezoneStr
					+ ",?,'0','0','0',?)");
			preparedStatement.execute("delete from " + TABLE + " where day = '" + day + "' and timezone = "
					+ timezoneStr + " and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (rstSelect.next()) {
				String quantum = formatQuantum(rstSelect.getLong(1));
				Long value = rstSelect.getLong(2);
				preparedStatement.setTimestamp(1, timestamp);
				preparedStatement.setString(2, quantum);
				preparedStatement.setLong(3, value);
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			this.closeAllConnection(stmtSelect, preparedStatement, rstSelect);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new RealTimeOnlineNumByQuantum().selectAndInsertMysql(args[0], args[1],args[2]);
	}
}
