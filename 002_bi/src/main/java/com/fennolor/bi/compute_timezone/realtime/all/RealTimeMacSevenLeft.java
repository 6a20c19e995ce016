/*
 * Computes a seven-day device retention figure for one timezone and stores it as a single summary
 * row with serverid, channelid and platformid all "0". selectAndInsertMysql first counts the
 * devices whose first creation record in that timezone falls six days before the given day, then
 * counts how many of those same devices show activity on the given day. It then writes both counts
 * and their ratio. On the write connection it deletes any existing summary row for that creation
 * day and timezone, then executes the batched insert and commits. main runs the job only when
 * given exactly three arguments whose first parses as a date.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 七日留存
 * 
 */
public class RealTimeMacSevenLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_mac_seven_left";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement maccreateStatement = null;
		PreparedStatement loginStatement = null;
		ResultSet maccreateResult = null;
		ResultSet loginResult = null;
		// Offset -6 gives the cohort's creation day. Counting the creation day as day one, the
		// given day is day seven of that cohort.
		String createDay = DateUtil.getFewDaysAgoString(day, -6);// 注册日期
		// lastDay and nextDay are the neighbouring days in compact form without dashes. They only
		// widen the logday range scanned; the eventtime bounds decide which activity counts.
		String lastDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		// Inclusive bounds covering the whole local day in the given timezone, from midnight to
		// 23:59:59.
		long startTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			// The self-join is an anti-join: a device counts only if it has a creation row on
			// createDay in this timezone and no creation row on any earlier day in the same
			// timezone.
			maccreateStatement = getMysqlReadStatement(
					"select count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b "
							+ " on t.deviceid = b.deviceid and b.timezone = ?  and b.createDay < ? "
							+ "where t.createDay = ? and t.timezone = ? and b.deviceid is null");
			// The first two parameters fill the join condition and the last two fill the where
			// clause, so their order must follow the placeholders.
			maccreateStatement.setString(1, timezone);
			maccreateStatement.setString(2, createDay);
			maccreateStatement.setString(3, createDay);
			maccreateStatement.setString(4, timezone);
			maccreateResult = maccreateStatement.executeQuery();
			Integer maccreateNum = 0;
			// count() returns a single row, so the loop keeps that value. maccreateNum stays 0
			// only if no row comes back.
			while (maccreateResult.next()) {
				maccreateNum = maccreateResult.getInt(1);
			}
			StringBuilder builder = new StringBuilder();
			// The joins b and c rebuild the same cohort as the first query, so this count covers
			// only cohort devices active on the day. If the data does not change between the two
			// queries, it cannot exceed maccreateNum.
			builder.append("select count(distinct a.deviceid) from realtime_activeuser a force index(activeuser_mac_index) ");
			builder.append("left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? and b.timezone = ? ");
			builder.append("left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? and c.timezone = ? ");
			builder.append("where a.logday >= ? and a.logday <= ? and a.eventtime >= ? and a.eventtime <= ? ");
			builder.append("and b.deviceid is not null and c.deviceid is null");
			loginStatement = getMysqlReadStatement(builder.toString());
			loginStatement.setString(1, createDay);
			loginStatement.setString(2, timezone);
			loginStatement.setString(3, createDay);
			loginStatement.setString(4, timezone);
			loginStatement.setString(5, lastDay);
			loginStatement.setString(6, nextDay);
			loginStatement.setLong(7, startTimestamp);
			loginStatement.setLong(8, endTimestamp);
			loginResult = loginStatement.executeQuery();
			Integer loginMacNum = 0;
			while (loginResult.next()) {
				loginMacNum = loginResult.getInt(1);
			}

			insertStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_seven_left) values (?,?,?,?,?,?,?,?)");
			// The row is dated with the cohort's creation day, not with the day on which activity
			// was measured.
			insertStatement.setTimestamp(1, new Timestamp(DateUtil.getDay(createDay).getTime()));
			insertStatement.setString(2, timezone);
			insertStatement.setString(3, "0");
			insertStatement.setString(4, "0");
			insertStatement.setString(5, "0");
			insertStatement.setInt(6, maccreateNum);
			insertStatement.setInt(7, loginMacNum);
			// The zero check avoids dividing by zero. Otherwise, for example, 37 active devices
			// out of 120 created gives 0.30833…, which is stored to four decimals by
			// ComputeUtil.retainFourDecimal.
			if (maccreateNum == 0) {
				insertStatement.setFloat(8, 0);
			} else {
				insertStatement.setFloat(8, ComputeUtil.retainFourDecimal((float) loginMacNum / maccreateNum));
			}
			insertStatement.addBatch();
			// The delete runs on the insert's connection before executeBatch. It matches the row
			// by createDay and timezone, so the old summary row is removed before the new one is
			// written.
			PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'");
			try {
				deleteStatement.setString(1, createDay);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			} finally {
				deleteStatement.close();
			}
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Closes the two queries, the insert and both result sets even when a step fails.
			// deleteStatement is closed separately by its own finally block.
			closeAllConnection(insertStatement, maccreateStatement, loginStatement, maccreateResult, loginResult);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// With any other argument count, or a first argument that does not parse as a date, main
		// does nothing. statementId is only logged.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new RealTimeMacSevenLeft().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
