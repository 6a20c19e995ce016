/*
 * Builds, for one day and timezone, a running total of newly created devices per 5-minute slot,
 * channel and tag from totalmaccreate, and replaces that day's channel rows in
 * realtime_new_device_tag with it. A single big-data query does the slotting and the cumulative
 * sum. The loop binds each row into a MySQL insert batch, which runs after the old rows are
 * deleted and is committed once. The day's shape and a numeric timezone are checked before any
 * connection is opened.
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
 * 实时新注册设备数（每5分钟时间片累计）
 */
public class RealTimeNewDevice extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		checkArgs(day, timezone);
		TimeUtil tc = new TimeUtil();//时间工具类

		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet bigDataResultSet = null;

		String day_1 = DateUtil.getFewDaysAgoString(day,-1);//前一天日期
		try {
			
			// The query puts each creation log in slot floor((logtime - day start) / 300); for
			// example, 01:00:00 is 3600 s, which is slot 12. It counts distinct devices per slot,
			// channel and tag, then a self-join sums all slots at or before each slot, matching
			// tagvalue with <=> so that a null tag groups with itself. Slots with no new devices
			// produce no row.
			bigDataStatement = getBigDataStatement(statementId);//大数据库连接
			//统计新注册当天每个时间片及其以前各个平台各种标签值的累计设备数
			bigDataResultSet = bigDataStatement.executeQuery("with ta as (select floor((unix_timestamp(logtime)- unix_timestamp('" + day
					+ "','yyyy-MM-dd'))/300) as quantum, channel, tagvalue, count(distinct deviceid) as nums from totalmaccreate where"
					+ " dt = '" + day + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0' group by quantum, channel, tagvalue)"
					+ " select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum from ta a join ta b on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel group by a.quantum, a.channel, a.tagvalue");
			
			//将统计结果插入mysql中
			String sql_mysql = "insert into realtime_new_device_tag (day, timezone, time, serverid, channelid, platformid, tagvalue, new_device) values (?,"
						+ timezone + ",?,0,?,0,?,?)";//realtime_new_device_tag
			// The ? are day, time slot, channel, tag and cumulative count; serverid and platformid
			// are fixed at 0, and the timezone is written into the SQL text.
			mysqlStatement = getMysqlStatement(sql_mysql);
			String deleteSql = "delete from realtime_new_device_tag where day = '" + day + "' and timezone = " + timezone + " and channelid != 0 and platformid = 0 and serverid = 0 ";
			// Removes only the per-channel rows of day, with channel not 0, so that other rows
			// for the same day survive the rerun.
			mysqlStatement.execute(deleteSql);
			
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while(bigDataResultSet.next()) {

				mysqlStatement.setTimestamp(1, ts);
				// Column 1 is the slot number, turned by DateUtil.formatQuantum into the text
				// stored in the time column.
				mysqlStatement.setString(2, DateUtil.formatQuantum(bigDataResultSet.getLong(1)));
				mysqlStatement.setString(3, bigDataResultSet.getString(2));
				// A null tag is stored as "Unknown".
				mysqlStatement.setString(4, bigDataResultSet.getString(3) == null ? "Unknown": bigDataResultSet.getString(3));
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
	 * Rejects, with IllegalArgumentException, a day not shaped as digits-digits-digits (4, 1 to 2,
	 * 1 to 2) and a timezone that is null or not a decimal number.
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
	 * Does nothing unless there are exactly three arguments and DateUtil.getDay accepts the first
	 * one.
	 */
	public static void main(String[] args) throws Exception {
		//args[0],时间 args[1],statementId  args[2],时区
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new RealTimeNewDevice().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
