/*
 * Sums, per hour of one day in one timezone, the top-up amounts of users not found in
 * totalusercreate with an earlier createday. The sums are rewritten as the '0' server, channel and
 * platform rows of realtime_new_user_cashadd_by_hour. The query's time column follows
 * is_multi_timezone, and its rows go through the same RealTimeComputeUtil mapping used for the new
 * top-up user count. The resulting hour-to-value map is batch-inserted after the day's old rows
 * are deleted.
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
 * realtime_new_user_cashadd_by_hour
 * 日期、时区、小时、
 */
public class RealTimeNewUserCashAddByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_cashadd_by_hour";

	/**
	 * Throws when day is not ISO yyyy-MM-dd or timezoneStr is not a decimal number, stopping
	 * before these strings reach SQL.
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
			// Multi-timezone mode reads eventtime over the neighbouring logdays and keeps only the
			// day's span in timezoneStr. Hours are shifted by (timezone-8)*60 minutes, which is 0
			// for timezone 8.
			if (is_multi_timezone.equals("true")) {
				String dayLogdayMinus1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String dayLogdayPlus1 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long minEventtime = TimeUtil.strToTimestamp(day + " 00:00:00", timezoneStr);
				long maxEventtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezoneStr);
				hour = " left(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezoneStr + "-8)*60) minute),13) as hour ";
				logdayCondition = " logday >=" + dayLogdayMinus1 + " and logday <=" + dayLogdayPlus1
						+ " and eventtime >=" + minEventtime + " and eventtime <=" + maxEventtime
						+ " ";
				logtime = " eventtime ";
			}
			// 按小时统计当天新增用户的充值金额
			String realtime_addcashSql = "select " + hour 
					+ ", sum(totalcash) from (select userid, " + logtime + " as " + logtime 
					+ ", sum(cashadd) as totalcash from realtime_addcash where " + logdayCondition + " group by userid, " + logtime 
					+ ") a left join totalusercreate b" + " on a.userid = b.userid and b.createday < '" + day 
					+ "' and b.timezone = " + timezoneStr + " where b.userid is null group by hour";
			
			// The subquery groups by userid and time instead of taking a minimum, so every top-up
			// time of a new user adds its summed cashadd to its own hour bucket.
			stmtSelect = this.getMysqlReadStatement(realtime_addcashSql);
			rstSelect = stmtSelect.executeQuery();
			Map<Integer, Integer> newUserCashAddMap = RealTimeComputeUtil
					.getNewUserAddcashUserMapByHourByAll(rstSelect, day);
			preparedStatement = this.getMysqlStatement(
					"insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,new_user_cashadd) values (?," + timezoneStr+",?,?,?,?,?)");
			
			preparedStatement.execute("delete from " + TABLE + " where day = '" + day
					+ "' and timezone = " + timezoneStr
					+ " and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			for (Map.Entry<Integer, Integer> newUserEntry : newUserCashAddMap.entrySet()) {
				Integer key = newUserEntry.getKey();
				Integer value = newUserEntry.getValue();
				// Parameter 1 is day, 2 is the hour key and 6 is the summed amount as an int;
				// timezone is literal in the INSERT, and parameters 3 to 5 are '0'.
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
		new RealTimeNewUserCashAddByHour().selectAndInsertMysql(args[0], args[1],args[2]);
	}
}
