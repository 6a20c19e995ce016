/*
 * Sums payment amount from addcash, left-joined to tag, into 5-minute slots of one day per channel
 * and tag value. A self-join on the big-data side turns the slot sums into running totals. The
 * result replaces this day's channel-level rows of realtime_cashadd_tag in MySQL. Arguments are
 * checked first, the delete runs before the batched inserts, and the batch is then committed.
 */
package com.fennolor.bi.computev3.cover_user_tag.channel;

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
 * 实时充值额（每5分钟时间片累计）
 */
public class UserRealTimeCashAdd extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Writes the running total of payment amount for each 5-minute slot of day, by channel and
	 * tag value.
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
			// Slot = floor(seconds since the day's start / 300), so an event 450 seconds in lands
			// in slot 1. In multi-timezone mode, timezone*3600 seconds (28800 for timezone 8) are
			// added to eventtime first. Only eventtime inside the local day is kept, though dt
			// values from the day before to the day after are read.
			if(is_multi_timezone.equals("true")){
				String day_1 = DateUtil.getFewDaysAgoString(day,-1);
				String day1 = DateUtil.getFewDaysAgoString(day,1);
				long star_time = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end_time =  TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				timeInterval = " floor((eventtime- unix_timestamp('" + day + "','yyyy-MM-dd')+"+timezone+"*3600)/300) as quantum ";
				star_end_time = " a.dt >= '" + day_1 + "' and a.dt <= '" + day1 + "' and a.eventtime >= " + star_time + " and a.eventtime <= " + end_time +" ";
			}
			else {
				timeInterval = " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('" + day
						+ "', 'yyyy-MM-dd'))/300) as quantum ";
				star_end_time = " a.dt = '" + day + "' ";
			}
			// In the query below, each slot row of ta is joined to every earlier-or-equal slot of
			// the same channel and tag, with <=> letting null tags match. Slot sums 3 at slot 0
			// and 5 at slot 2 therefore give 3 and 8, and a slot with no payments gets no row.
			bigDataStatement = getBigDataStatement(statementId);//大数据库连接
			//统计当天每个时间片及其以前各个平台各种标签值的累计充值额
			bigDataResultSet = bigDataStatement.executeQuery("with ta as (select " + timeInterval + ", a.channel, t.tagvalue, sum(a.cashadd) as nums from addcash a left join tag t on a.userid = t.id "
					+ "where " + star_end_time + " group by quantum,a.channel,t.tagvalue) select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum "
					+ "from ta a join ta b  on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel "
					+ "group by a.quantum, a.channel, a.tagvalue");
			
			//将统计结果插入mysql中
			String sql_mysql = "insert into realtime_cashadd_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) values (?,"
						+ timezone + ",?,0,?,0,?,?)";//realtime_cashadd_tag
			mysqlStatement = getMysqlStatement(sql_mysql);
			String deleteSql = "delete from realtime_cashadd_tag where day = '" + day + "' and timezone = " + timezone + " and channelid != 0 and platformid = 0 and serverid = 0 ";
			// Removes only rows with channelid not 0 and serverid and platformid 0 for this day
			// and timezone, the same shape the insert writes.
			mysqlStatement.execute(deleteSql);
			
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while(bigDataResultSet.next()) {

				mysqlStatement.setTimestamp(1, ts);
				// The slot number goes through DateUtil.formatQuantum to become the stored time
				// string.
				mysqlStatement.setString(2, DateUtil.formatQuantum(bigDataResultSet.getLong(1)));
				mysqlStatement.setString(3, bigDataResultSet.getString(2));
				// A null tag value, from payers without a tag row, is stored as UnknownUser.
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

	/**
	 * Accepts a day shaped like yyyy-M-d, with one- or two-digit month and day, and any timezone
	 * BigDecimal can parse, such as 8, -5 or 5.5; a null timezone also becomes
	 * IllegalArgumentException.
	 */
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
	 * Skips the run silently unless there are three arguments and DateUtil.getDay accepts the
	 * first.
	 */
	public static void main(String[] args) throws Exception {
		//args[0],时间 args[1],statementId  args[2],时区
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new UserRealTimeCashAdd().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
