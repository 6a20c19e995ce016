/*
 * Counts, per hour of one day in one timezone, the new users who topped up, and rewrites those
 * counts as the '0' server, channel and platform rows of realtime_new_user_addcash_user_by_hour.
 * selectAndInsertMysql validates the arguments and builds a SELECT whose time column and day
 * filter follow the inherited is_multi_timezone flag. RealTimeComputeUtil turns the result rows
 * into an hour-to-count map. The day's old rows are then deleted and the map is batch-inserted
 * before the commit.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * realtime_new_user_addcash_user_by_hour
 * 日期、时区、小时、
 */
public class RealTimeNewUserAddCashUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_addcash_user_by_hour";

	/**
	 * Throws before any SQL is built unless day is an ISO yyyy-MM-dd date and timezoneStr is a
	 * decimal number; both strings are spliced straight into the SQL text.
	 */
	private static void validateArguments(String day, String timezoneStr) {
		LocalDate.parse(day);
		new BigDecimal(timezoneStr);
	}

	@Override
	public void selectAndInsertMysql(String day, String statementId,  String timezoneStr) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezoneStr);
		validateArguments(day, timezoneStr);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		PreparedStatement stmtSelect = null;
		ResultSet rstSelect = null;
		
		try {
			String logtime = " logtime ";// 时间列
			String hour = " left(a.logtime,13) as hour ";// 小时
			String logdayCondition = " logday = " + day.replaceAll("-", "") + " ";// 日志当天日期
			// Widens logday to the neighbouring days, then trims rows to the eventtime span that
			// strToTimestamp gives for the day's 00:00:00 to 23:59:59 in timezoneStr.
			if (is_multi_timezone.equals("true")) {
				String dayLogdayMinus1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String dayLogdayPlus1 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long minEventtime = TimeUtil.strToTimestamp(day + " 00:00:00", timezoneStr);
				long maxEventtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezoneStr);
				// For timezone -5 the interval is (-5-8)*60 = -780 minutes; left(...,13) then
				// keeps the date and the hour.
				hour = " left(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezoneStr + "-8)*60) minute),13) as hour ";
				logdayCondition = " logday >=" + dayLogdayMinus1 + " and logday <=" + dayLogdayPlus1
						+ " and eventtime >=" + minEventtime + " and eventtime <=" + maxEventtime
						+ " ";
				// Must change together with hour: the subquery now takes min(eventtime) as
				// eventtime, which is the column the new hour expression reads.
				logtime = " eventtime ";
			}
			// 按当天首次充值时间的小时统计新增充值用户数
			String realtime_addcashSql = "select " + hour 
					+ ", count(distinct a.userid) from (select userid, min(" + logtime
					+ ") as " + logtime + " from realtime_addcash where " + logdayCondition
					+ " group by userid" + ") a left join totalusercreate b"
					+ " on a.userid = b.userid and b.createday < '" + day + "' and b.timezone = "
					+ timezoneStr + " where b.userid is null group by hour";
			
			// The subquery keeps each user's earliest top-up time. The left join plus b.userid is
			// null drops users whose totalusercreate row for this timezone has a createday before
			// day, so only users new that day are counted.
			stmtSelect = this.getMysqlReadStatement(realtime_addcashSql);
			rstSelect = stmtSelect.executeQuery();
			Map<Integer, Integer> newUserAddcashUserMap = RealTimeComputeUtil
					.getNewUserAddcashUserMapByHourByAll(rstSelect, day);
			preparedStatement = this.getMysqlStatement(
					"insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,new_user_addcash_user) values (?," + timezoneStr+",?,?,?,?,?)");
			
			// Deleting the day's '0'-dimension rows for this timezone first makes a rerun replace
			// the earlier counts rather than duplicate them.
			preparedStatement.execute("delete from " + TABLE + " where day = '" + day
					+ "' and timezone = " + timezoneStr
					+ " and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			for (Map.Entry<Integer, Integer> newUserEntry : newUserAddcashUserMap.entrySet()) {
				Integer key = newUserEntry.getKey();
				Integer value = newUserEntry.getValue();
				preparedStatement.setTimestamp(1, timestamp);
				preparedStatement.setInt(2, key);
				preparedStatement.setString(3, "0");
				preparedStatement.setString(4, "0");
				preparedStatement.setString(5, "0");
				preparedStatement.setInt(6, value);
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
		if (args.length!=3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new RealTimeNewUserAddCashUserByHour().selectAndInsertMysql(args[0], args[1],args[2]);
	}
}
