/*
 * Writes the payment amount per hour of one day, per server and tag value, into MySQL. The
 * big-data query groups payments by an hour string holding date and hour.
 * RealTimeComputeUtil.getByHourById turns that result set into a list of result objects, which
 * then drives the insert batch. The inherited is_multi_timezone flag picks the source of the hour
 * string: eventtime shifted by timezone hours across three partitions, or logtime in the day's own
 * partition. The day's per-server rows are deleted before the inserts.
 */
package com.fennolor.bi.computev3.cover_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 小时（0-23）充值额
 */
public class UserRealTimeCashAddByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Writes the payment amount per hour of day, by server and tag value, per hour rather than
	 * as a running total.
	 */
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		checkArgs(day, timezone);
		TimeUtil tc = new TimeUtil();//时间工具类

		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet bigDataResultSet = null;
		
		try {
			String timeInterval = "";
			String star_end_time = "";
			if(is_multi_timezone.equals("true")){
				String day_1 = DateUtil.getFewDaysAgoString(day,-1);
				String day1 = DateUtil.getFewDaysAgoString(day,1);
				// These bounds are the first and last second of day in timezone. The dt filter one
				// offset either side holds every payment that can fall between them.
				long star_time = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end_time =  TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// Characters 1 to 13 keep yyyy-MM-dd HH, so the same clock hour on neighbouring
				// days stays a separate group after the shift by timezone hours.
				timeInterval = " substring(cast(hours_add(from_unixtime(a.eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone+ ") as String),1,13) as hour ";
				star_end_time = " a.dt >= '" + day_1 + "' and a.dt <= '" + day1 + "' and a.eventtime >= " + star_time + " and a.eventtime <= " + end_time +" ";
			}
			else {
				// logtime text already has this layout, so its first 13 characters give the same
				// date-and-hour key.
				timeInterval = " substring(a.logtime,1,13) as hour ";
				star_end_time = " a.dt = '" + day + "' ";
			}
			bigDataStatement = getBigDataStatement(statementId);//大数据库连接
			//统计每小时各个平台各种标签值的充值额
			bigDataResultSet = bigDataStatement.executeQuery("select " + timeInterval + ", a.serverid, t.tagvalue, sum(a.cashadd) from addcash a left join tag t on a.userid = t.id "
					+ "where " + star_end_time + " group by hour, a.serverid, t.tagvalue");
			
			// Maps each hour string to an integer hour of day and builds one result object per
			// server, tag and hour.
			List<UserResultObj> userResultObj = RealTimeComputeUtil.getByHourById(bigDataResultSet, day);
			
			//将统计结果插入mysql中
			String sql_mysql = "insert into realtime_cashadd_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,cashadd) values (?,"
						+ timezone + ",?,?,0,0,?,?)";//realtime_cashadd_tag_by_hour
			mysqlStatement = getMysqlStatement(sql_mysql);
			String deleteSql = "delete from realtime_cashadd_tag_by_hour where day = '" + day + "' and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0 ";
			// Executed at once, before any insert is batched, and limited to channel 0, platform 0
			// and non-zero servers for this day and timezone.
			mysqlStatement.execute(deleteSql);
			
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			// Each result object becomes exactly one inserted row, bound from its hour, id, tag
			// value and result.
			for(UserResultObj uro:userResultObj) {
				
				Integer hour = uro.getHour();
				String id = uro.getId();
				String tagvalue = uro.getTagvalue();
				Integer num = uro.getRes();
			
				mysqlStatement.setTimestamp(1, ts);
				mysqlStatement.setInt(2, hour);
				mysqlStatement.setString(3, id);
				mysqlStatement.setString(4, tagvalue);
				mysqlStatement.setInt(5, num);
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			Connection connection = mysqlStatement.getConnection();
			connection.commit();
			
			LOGGER.info("end, useTime={}", tc.getTimeAndReset());
			
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, bigDataResultSet);
		}
	}

	private static void checkArgs(String day, String timezone) {
		// Accepts four digits, then one or two, then one or two, joined by dashes; month and day
		// ranges are not checked.
		if (day == null || !day.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
			throw new IllegalArgumentException("invalid day: " + day);
		}
		try {
			// Rejects null or non-numeric timezone text, since it is spliced unquoted into the
			// SQL.
			new BigDecimal(timezone);
		} catch (NumberFormatException | NullPointerException e) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
	}

	public static void main(String[] args) throws Exception {
		//args[0],时间 args[1],statementId  args[2],时区
		if (args.length == 3) {
			// Runs only with three arguments and a first argument DateUtil.getDay accepts.
			if (DateUtil.getDay(args[0]) != null) {
				new UserRealTimeCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
