/*
 * Counts devices seen for the first time in one timezone on a given local day, in five-minute
 * slots. A device counts if it is active that day and has no creation row in that timezone before
 * the day. Each device is placed in the slot of its earliest event that day. selectAndInsertMysql
 * builds one row per non-empty slot. It deletes the day's existing summary rows for the timezone,
 * then executes the batch and commits.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每日新增设备
 * 
 */
public class RealTimeNewDevice extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_device";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;
		String lastDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long startTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			// The inner query takes each device's earliest eventtime of the day and excludes
			// devices with a creation row before the day. The outer query floors that time to a
			// 300-second slot, then shifts the rendered time by (timezone − 8) hours. For example,
			// timezone 8 leaves it unchanged and timezone 0 moves it back eight hours. A device
			// absent from totalmaccreate also passes b.deviceid is null.
			selectStatement = getMysqlReadStatement(
					"select date_add(from_unixtime(floor(eventtime/300)*300),interval ((?-8)*60) minute) as fiveMinute,count(distinct c.deviceid) from " + 
						"(select min(a.eventtime)eventtime,a.deviceid from realtime_activeuser a " + 
						"left join totalmaccreate b on a.deviceid = b.deviceid " + 
						"and b.createday < ? and b.timezone = ? " + 
						"where a.logday >= " + lastDay + " and a.logday <= " + nextDay + " " + 
						"and a.eventtime >= " + startTimestamp + " and a.eventtime <= " + endTimestamp + " " + 
						"and b.deviceid is null " + 
						"group by a.deviceid)c group by fiveMinute");
			// The first placeholder is the hour offset in the interval, and the next two are the
			// join's creation-day and timezone limits.
			selectStatement.setString(1, timezone);
			selectStatement.setString(2, day);
			selectStatement.setString(3, timezone);
			resultSet = selectStatement.executeQuery();
			insertStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,new_device) values (?,?,?,?,?,?,?)");
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				insertStatement.setTimestamp(1, timestamp);
				insertStatement.setString(2, timezone);
				// Characters 11 to 16 of "yyyy-MM-dd HH:mm:ss" give "HH:mm", so a slot rendered as
				// "… 10:05:00" is stored as "10:05". Slots with no new device produce no row.
				insertStatement.setString(3, resultSet.getString(1).substring(11,16));
				insertStatement.setString(4, "0");
				insertStatement.setString(5, "0");
				insertStatement.setString(6, "0");
				insertStatement.setInt(7, resultSet.getInt(2));
				insertStatement.addBatch();
			}
			// The delete removes the whole day's summary rows before the batch runs. Even a run
			// that finds no devices clears the earlier rows.
			PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'");
			try {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			} finally {
				deleteStatement.close();
			}
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Closes the query, the insert and the result set on every path.
			closeAllConnection(selectStatement, insertStatement, resultSet);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments and a parseable date first.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new RealTimeNewDevice().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
