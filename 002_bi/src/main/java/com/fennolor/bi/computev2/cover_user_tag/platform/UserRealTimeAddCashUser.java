/*
 * Computes, for each 5-minute slice of day, the running count of paying users per platform and tag
 * value, and rewrites it into realtime_addcash_user_tag. Each user is placed only in the slice of
 * their earliest payment. Summing slices up to a given one therefore counts the users who have
 * paid by then, without counting anyone twice. The inherited is_multi_timezone flag picks between
 * event-time slicing in the given timezone and logtime slicing within the day partition. After the
 * query, the day's rows are deleted, the results are batch-inserted, and the connection is
 * committed.
 */
package com.fennolor.bi.computev2.cover_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时充值用户数（每5分钟时间片累计）
 */
public class UserRealTimeAddCashUser extends SQLBase {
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
			String monitor_Time = " logtime ";
			// Multi-timezone branch: partitions from one day before to one day after are scanned,
			// so events of the local day stored under neighbouring partition dates are included.
			// eventtime is bounded by the local day's start and end from TimeUtil. Adding
			// timezone*3600 shifts slices to local time; with timezone 8 that is 28800 seconds, or
			// 96 slices.
			if(is_multi_timezone.equals("true")){
				String day_1 = DateUtil.getFewDaysAgoString(day,-1);
				String day1 = DateUtil.getFewDaysAgoString(day,1);
				long star_time = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end_time =  TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				timeInterval = " floor((eventtime- unix_timestamp('" + day + "','yyyy-MM-dd')+"+timezone+"*3600)/300) as quantum ";
				// The inner query takes min of this column and re-exposes the result under the
				// same name. The slice expression reads that name.
				monitor_Time = " eventtime ";
				star_end_time = " a.dt >= '" + day_1 + "' and a.dt <= '" + day1 + "' and a.eventtime >= " + star_time + " and a.eventtime <= " + end_time +" ";
			}
			else {
				timeInterval = " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('" + day
						+ "', 'yyyy-MM-dd'))/300) as quantum ";
				star_end_time = " a.dt = '" + day + "' ";
			}
			bigDataStatement = getBigDataStatement(statementId);//大数据库连接
			//统计每个玩家是在哪个时间片进行付费确定付费时间然后合并计算
			bigDataResultSet = bigDataStatement.executeQuery("with ta as (select " + timeInterval + ", a.platform, tagvalue, count(distinct userid) as nums "
					+ "from  (select min(" + monitor_Time + ") as " + monitor_Time + ", t.tagvalue, a.platform, a.userid from addcash a left join tag t on a.userid = t.id "
					+ "where " + star_end_time + " group by t.tagvalue,a.platform,a.userid)a "
					+ "group by quantum, a.platform, tagvalue) select a.quantum, a.platform, a.tagvalue, sum(b.nums) as cum from ta a join ta b  on a.quantum >= b.quantum and"
					+ " a.tagvalue <=> b.tagvalue and a.platform = b.platform group by a.quantum, a.platform, a.tagvalue");
			
			//将统计结果插入mysql中
			String sql_mysql = "insert into realtime_addcash_user_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values (?,"
						+ timezone + ",?,'0','0',?,?,?)";//realtime_addcash_user_tag
			mysqlStatement = getMysqlStatement(sql_mysql);
			String deleteSql = "delete from realtime_addcash_user_tag where day = '" + day + "' and timezone = " + timezone + " and channelid = '0' and platformid != '0' and serverid = '0' ";
			mysqlStatement.execute(deleteSql);
			
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

			while(bigDataResultSet.next()) {
				
				mysqlStatement.setTimestamp(1, ts);
				mysqlStatement.setString(2, DateUtil.formatQuantum(bigDataResultSet.getLong(1)));
				mysqlStatement.setString(3, bigDataResultSet.getString(2));
				// Users with no tag row come out of the left join with a null tag value, which is
				// stored as UnknownUser.
				mysqlStatement.setString(4, bigDataResultSet.getString(3) == null ? "UnknownUser": bigDataResultSet.getString(3));
				mysqlStatement.setInt(5, bigDataResultSet.getInt(4));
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

	/**
	 * Runs only with exactly three arguments and a first argument that DateUtil.getDay accepts.
	 */
	public static void main(String[] args) throws Exception {
		//args[0],时间 args[1],statementId  args[2],时区
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new UserRealTimeAddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
