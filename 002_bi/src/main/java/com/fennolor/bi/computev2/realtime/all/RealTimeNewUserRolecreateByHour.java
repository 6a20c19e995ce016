/*
 * Counts, per hour of one day in one timezone, the users who created a role that day and are
 * absent from totalusercreate with an earlier createday. Each user is bucketed by their first
 * role-creation time. The counts are rewritten as the '0' server, channel and platform rows of
 * realtime_newuser_rolecreate_byhour. The result rows are read straight into the insert batch
 * after the day's old rows are deleted.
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
 * realtime_newuser_rolecreate_byhour
 */
public class RealTimeNewUserRolecreateByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_newuser_rolecreate_byhour";

	/**
	 * Fails fast unless day is ISO yyyy-MM-dd and timezoneStr is a decimal number, since both are
	 * concatenated into SQL.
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
			// With multi-timezone on, the first creation time is min(eventtime) shifted by
			// (timezone-8) hours, read over the neighbouring logdays and trimmed to the day's
			// eventtime span.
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
			// Enabled only by the string "true"; users in remove_userid with usertype 1 and a day
			// on or after mOpenDate are excluded.
			if (remove_userid != null && remove_userid.equals("true")) {
				removeUseridSql = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate + "' and c.usertype = 1 ";
				removeUseridCondition = " and c.userid is null ";
			}
			
			// substring(c.logtime,12,2) takes characters 12 and 13, the HH of a yyyy-MM-dd
			// HH:mm:ss value. So 07:45 yields "07", which parseInt below turns into 7.
			String realtime_newuser_by_hour_Sql = "select substring(c.logtime,12,2) as hour,count(distinct c.userid) from "
					+ "(select " + logtimeCondition + ", a.userid from realtime_rolecreate a" 
					+ " left join totalusercreate b on a.userid = b.userid and b.createday <'" + day + "' and b.timezone="+timezoneStr + removeUseridSql
					+ " where " + logdayCondition + removeUseridCondition
					+ " and b.userid is null group by a.userid)c group by hour";
			
			stmtSelect = this.getMysqlReadStatement(realtime_newuser_by_hour_Sql);
			rstSelect = stmtSelect.executeQuery();
			// Here hour comes before timezone in the column list, so parameter 1 is day, 2 is the
			// hour, 3 to 5 are the '0' dimensions and 6 is the count.
			preparedStatement = this.getMysqlStatement(
					"insert into " + TABLE + " (day,hour,timezone,serverid,channelid,platformid,newuser_rolecreate) values (?,?,"
							+timezoneStr+",?,?,?,?)");
			preparedStatement.execute("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezoneStr 
					+ " and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while(rstSelect.next()){
				String hourStr = rstSelect.getString(1);
				// A null hour, as from a null logtime, would make parseInt throw, so that group is
				// skipped.
				if(hourStr == null){
					continue;
				}
				preparedStatement.setTimestamp(1, timestamp);
				preparedStatement.setInt(2, Integer.parseInt(hourStr));
				preparedStatement.setString(3, "0");
				preparedStatement.setString(4, "0");
				preparedStatement.setString(5, "0");
				preparedStatement.setInt(6, rstSelect.getInt(2));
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
		new RealTimeNewUserRolecreateByHour().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
