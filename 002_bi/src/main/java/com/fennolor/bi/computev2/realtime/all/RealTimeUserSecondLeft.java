/*
 * Computes next-day retention for the users first created on the day before the given day in one
 * timezone, and rewrites it as the all-dimension row of realtime_user_second_left, keyed by that
 * cohort day. selectAndInsertMysql counts the cohort, then counts the cohort members active on the
 * given day, then deletes the old row and inserts the new one with their ratio.
 * ComputeUtil.country30Left is checked before each of the two counts and selects the same branch
 * both times.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("manager");

	private static final String TABLE = "realtime_user_second_left";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement intsertStatement = null;
		PreparedStatement statement1 = null;
		PreparedStatement statement2 = null;

		ResultSet resultSet1 = null;
		ResultSet resultSet2 = null;

		// getFewDaysAgoString with -1 gives the previous day, so a run for day 2 scores the cohort
		// created on day 1.
		String secondLeftDay =DateUtil.getFewDaysAgoString(day,-1); 
		try {
			String logdayFilter =  "";
			// In multi-timezone mode a local day can span two logday values, so logday is widened
			// to the neighbouring days and eventtime is clipped to the local day in timeZone;
			// otherwise one logday is matched exactly.
			if (is_multi_timezone.equals("true")) {
				String yesterDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String tomorrowDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
				logdayFilter = " a.logday >=" + yesterDay + " and a.logday <=" + tomorrowDay + " and a.eventtime >="
						+ startTime + " and a.eventtime <=" + endTime + " ";
			} else {
				String strDay = day.replaceAll("-", "");
				logdayFilter = " a.logday = " + strDay + " ";
			}
			//1.昨天新增
			ComputeUtil computeUtil = new ComputeUtil();
			// The cohort source depends on country30Left. When it is true, the tag table's
			// all-dimensions row is used. When it is false, the cohort is rebuilt from
			// totalusercreate, excluding users created earlier in this timezone.
			if(computeUtil.country30Left()){
				statement1 = getMysqlReadStatement(
						"select count(distinct userid) from tagtotalusercreate where createDay = ? and timezone = "
								+ timeZone +" and platform = 0 and serverid = 0 and channel = '0'");
				statement1.setString(1, secondLeftDay);
			}else{
				//昨天新增且之前没有新增过的用户
				statement1 = getMysqlReadStatement(
						"select count(distinct a.userid) from totalusercreate a left join totalusercreate b "
								+ "on a.userid = b.userid and b.timezone = " + timeZone
								+ " and b.createDay < ? where a.createDay = ? and a.timezone = " + timeZone
								+ " and b.userid is null");
				// The self left join keeps a user only when no row in this timezone has an earlier
				// createDay, so both placeholders take the cohort day.
				statement1.setString(1, secondLeftDay);
				statement1.setString(2, secondLeftDay);
			}
			resultSet1 = statement1.executeQuery();
			// Stays 0 if the query returns no row; otherwise it takes the value of the last row
			// read.
			Integer totalUserCreate = 0;
			while (resultSet1.next()) {
				totalUserCreate = resultSet1.getInt(1);
			}
			
			//2.今天活跃
			if(computeUtil.country30Left()){
				// The cohort is inner-joined with the distinct users in realtime_activeuser that
				// pass logdayFilter, so a user with several activity rows counts once.
				statement2 = getMysqlReadStatement("select count(distinct a.userid) from "
						+ "(select distinct userid from tagtotalusercreate where createDay = ? and timezone = " + timeZone 
						+ " and platform = 0 and serverid = 0 and channel = '0')a "
						+ "inner join (select distinct userid from realtime_activeuser a where " + logdayFilter
						+ ")b on a.userid = b.userid"
				);
				statement2.setString(1, secondLeftDay);
			}else{
				// Starting from realtime_activeuser, b must match a creation on the cohort day and
				// c must find no earlier creation, which leaves active users first created on that
				// day.
				statement2 = getMysqlReadStatement(
						"select count(distinct a.userid) from realtime_activeuser a left join totalusercreate b "
								+ "on a.userid = b.userid and b.timezone = " + timeZone + " and b.createDay = ? "
								+ " left join totalusercreate c on c.userid = b.userid and c.timezone = " + timeZone
								+ " and c.createDay < ? " + "where " + logdayFilter
								+ " and b.userid is not null and c.userid is null"
				);
				statement2.setString(1, secondLeftDay);
				statement2.setString(2, secondLeftDay);
			}

			resultSet2 = statement2.executeQuery();
			Integer activeNum = 0;
			while (resultSet2.next()) {
				activeNum = resultSet2.getInt(1);
			}
			
			intsertStatement = getMysqlStatement("insert into realtime_user_second_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,"+timeZone+",?,?,?,?,?,?)");
			// The delete targets the cohort day, the same day the insert writes, so a rerun
			// replaces the row instead of duplicating it.
			intsertStatement.execute("delete from " + TABLE + " where day = '" + secondLeftDay + "' and timezone = " + timeZone
			+ " and serverid = '0' and channelid = '0' and platformid = '0'");
			intsertStatement.setTimestamp(1, new Timestamp(DateUtil.getDay(secondLeftDay).getTime()));
			intsertStatement.setString(2, "0");
			intsertStatement.setString(3, "0");
			intsertStatement.setString(4, "0");
			intsertStatement.setInt(5, totalUserCreate);
			intsertStatement.setInt(6, activeNum);
			// An empty cohort writes 0 instead of dividing by zero; otherwise 250 active out of
			// 1000 created gives 0.25, passed through ComputeUtil.retainFourDecimal.
			if(totalUserCreate == 0){
				intsertStatement.setFloat(7, 0);
			}else{
				intsertStatement.setFloat(7, ComputeUtil.retainFourDecimal((float)activeNum/totalUserCreate));
			}
			intsertStatement.addBatch();
			intsertStatement.executeBatch();
			intsertStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(intsertStatement, statement1, statement2, resultSet1, resultSet2);
		}
	}

	/**
	 * Runs only with exactly three arguments and a day that DateUtil.getDay turns into a non-null
	 * date.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeUserSecondLeft retentionDailyOffline = new RealTimeUserSecondLeft();
			retentionDailyOffline.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
