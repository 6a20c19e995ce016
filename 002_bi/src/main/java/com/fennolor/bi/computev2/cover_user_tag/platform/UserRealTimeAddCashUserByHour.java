/*
 * Counts distinct paying users per hour of day, platform and tag value, and rewrites the counts
 * into realtime_addcash_user_tag_by_hour. The inherited is_multi_timezone flag chooses how the
 * hour key is built and which rows are read. RealTimeComputeUtil.getByHourById turns the grouped
 * result set, with day, into result objects. After the day's rows are deleted, each object's hour,
 * id, tag value and count are batch-inserted. Counts are per hour, not running totals.
 */
package com.fennolor.bi.computev2.cover_user_tag.platform;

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
 * 小时（0-23）充值用户数
 */
public class UserRealTimeAddCashUserByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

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
			// Multi-timezone: eventtime is formatted as a date-time, shifted by timezone hours
			// with hours_add, and cut to its first 13 characters, the date and hour. With timezone
			// 8, an event formatted as 17:30 becomes 01:30 of the next date, so it is keyed by
			// that date and hour 01. eventtime is also bounded by the local day, and partitions
			// one day either side are scanned.
			if(is_multi_timezone.equals("true")){
				String day_1 = DateUtil.getFewDaysAgoString(day,-1);
				String day1 = DateUtil.getFewDaysAgoString(day,1);
				long star_time = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end_time =  TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				timeInterval = " substring(cast(hours_add(from_unixtime(a.eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone+ ") as String),1,13) as hour ";
				star_end_time = " a.dt >= '" + day_1 + "' and a.dt <= '" + day1 + "' and a.eventtime >= " + star_time + " and a.eventtime <= " + end_time +" ";
			}
			else {
				// Otherwise the key is the first 13 characters of logtime, the date and hour, and
				// only the day partition is read.
				timeInterval = " substring(a.logtime,1,13) as hour ";
				star_end_time = " a.dt = '" + day + "' ";
			}
			bigDataStatement = getBigDataStatement(statementId);//大数据库连接
			//统计每小时各个平台各种标签值的充值用户数
			bigDataResultSet = bigDataStatement.executeQuery("select " + timeInterval + ", a.platform, t.tagvalue, count(distinct a.userid) from addcash a left join tag t on a.userid = t.id "
					+ "where " + star_end_time + " group by hour, a.platform, t.tagvalue");
			
			List<UserResultObj> userResultObj = RealTimeComputeUtil.getByHourById(bigDataResultSet, day);
			
			//将统计结果插入mysql中
			String sql_mysql = "insert into realtime_addcash_user_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values (?,"
						+ timezone + ",?,'0','0',?,?,?)";//realtime_addcash_user_tag_by_hour
			mysqlStatement = getMysqlStatement(sql_mysql);
			// Removes only nonzero-platform rows with server and channel '0' for day and timezone,
			// matching what is inserted below.
			String deleteSql = "delete from realtime_addcash_user_tag_by_hour where day = '" + day + "' and timezone = " + timezone + " and channelid = '0' and platformid != '0' and serverid = '0' ";
			mysqlStatement.execute(deleteSql);
			
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			for(UserResultObj uro:userResultObj) {
				
				// setInt unboxes hour and num, so a null from a result object throws
				// NullPointerException. id is written as the platform id.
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
		if (day == null || !day.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
			throw new IllegalArgumentException("invalid day: " + day);
		}
		try {
			new BigDecimal(timezone);
		} catch (NumberFormatException | NullPointerException e) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
	}

	public static void main(String[] args) throws Exception {
		//args[0],时间 args[1],statementId  args[2],时区
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new UserRealTimeAddCashUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
