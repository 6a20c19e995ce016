/*
 * Counts, per hour of one day in one timezone, the active users who are absent from
 * totalusercreate with an earlier createday, bucketing each by their first activity time. The
 * counts are rewritten as the '0' server, channel and platform rows of realtime_new_user_by_hour.
 * The SELECT's time expression and day filter follow is_multi_timezone, and an optional join to
 * remove_userid excludes listed users. RealTimeComputeUtil turns the rows into an hour-to-count
 * map, which is batch-inserted after the old rows are deleted.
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
 * realtime_new_user_by_hour
 * 日期、时区、小时、
 */
public class RealTimeNewUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_by_hour";

	/**
	 * Rejects a day that is not ISO yyyy-MM-dd, or a timezone that is not a decimal number, before
	 * either is spliced into SQL.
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
			String logtimeCondition = " ";
			String logdayCondition = " a.logday = " + day.replaceAll("-", "") + " ";// 日志当天日期
			// In multi-timezone mode, each user's first eventtime is shifted by (timezone-8)
			// hours, for example +60 minutes for timezone 9. Rows come from the neighbouring
			// logdays, trimmed to the day's eventtime span. Otherwise the plain min(logtime) on
			// that one logday is used.
			if (is_multi_timezone.equals("true")) {
				String dayLogdayMinus1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String dayLogdayPlus1 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long minEventtime = TimeUtil.strToTimestamp(day + " 00:00:00", timezoneStr);
				long maxEventtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezoneStr);
				logtimeCondition = " min(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezoneStr + "-8)*60) minute))logtime ";
				logdayCondition = " a.logday >=" + dayLogdayMinus1 + " and a.logday <=" + dayLogdayPlus1
						+ " and a.eventtime >=" + minEventtime + " and a.eventtime <=" + maxEventtime
						+ " ";
			}
			else{
				logtimeCondition = " min(a.logtime)logtime ";
			}
			
			String removeUseridSql = "";
			String removeUseridCondition = "";
			// Only the string "true" enables exclusion: users present in remove_userid with
			// usertype 1 and a day on or after mOpenDate are dropped by the c.userid is null test.
			if (remove_userid != null && remove_userid.equals("true")) {
				removeUseridSql = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate + "' and c.usertype = 1 ";
				removeUseridCondition = " and c.userid is null ";
			}
			// 按当天首次活跃时间的小时统计新增用户数
			String realtime_newuser_by_hour_Sql = "select left(c.logtime,13) as hour, count(distinct c.userid) from "
					+ "(select  " + logtimeCondition 
					+ ", a.userid from realtime_activeuser a  " 
					+ " left join totalusercreate b on a.userid = b.userid and b.timezone = " + timezoneStr 
					+ " and b.createday < '" + day + "'" + removeUseridSql 
					+ " where " + logdayCondition + removeUseridCondition + " and b.userid is null"
					+ " group by a.userid)c group by hour";
			
			// The alias c names remove_userid inside the subquery and the per-user result outside
			// it; left(c.logtime,13) keeps the date and hour of each user's first activity.
			stmtSelect = this.getMysqlReadStatement(realtime_newuser_by_hour_Sql);
			rstSelect = stmtSelect.executeQuery();
			Map<Integer, Integer> newUserMap = RealTimeComputeUtil
					.getNewUserMapByHourByAll(rstSelect, day);
			preparedStatement = this.getMysqlStatement(
					"insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,new_user) values (?," + timezoneStr+",?,?,?,?,?)");
			preparedStatement.execute("delete from " + TABLE + " where day = '" + day
					+ "' and timezone = " + timezoneStr
					+ " and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			for (Map.Entry<Integer, Integer> newUserEntry : newUserMap.entrySet()) {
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

	/**
	 * Returns silently unless given exactly day, statementId and timezone, with a day that
	 * DateUtil.getDay accepts.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length!=3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new RealTimeNewUserByHour().selectAndInsertMysql(args[0], args[1],args[2]);
	}
}
