/*
 * Counts, for each five-minute slot of the given day, the devices in realtime_steplogreport that
 * have no earlier totalsteplogreport row in the timezone, and rewrites these counts as the
 * all-dimension rows of realtime_user_active_num. selectAndInsertMysql builds a logday filter,
 * runs one grouped read, deletes the day's old rows, batches one insert per slot and commits. When
 * realtimeDataInsertOffline is set, the slot counts are summed and passed to insertOfflineTable,
 * which replaces the matching daily row in active_device.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeSteplogreport extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_user_active_num";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement intsertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;

		// Rounds eventtime down to the start of its 300-second slot and shifts it by (timeZone -
		// 8) * 60 minutes; for example, eventtime 1000 becomes 900, and timeZone 9 adds 60
		// minutes.
		String fiveMinute = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timeZone
				+ "-8)*60) minute) as fiveMinute ";
		String leftJoinRoleDeviceid = "";
		String rmDeviceidFilter = "";
		try {

			// With adid_deviceid_num set, devices listed in remove_deviceid with devicetype 1 from
			// mOpenDate on are joined in and then dropped by the is-null filter; otherwise both
			// fragments stay empty and no device is removed.
			if (adid_deviceid_num != null) {
				leftJoinRoleDeviceid = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '"
						+ mOpenDate + "'  and c.devicetype = 1 ";
				rmDeviceidFilter = " and c.deviceid is null ";
			}
			String logdayFilter =  "";
			// Only the single-timezone case with time_zone "20" matches one logday exactly; every
			// other case scans logday from the day before to the day after and clips eventtime to
			// the local day in timeZone.
			if (!is_multi_timezone.equals("true") && time_zone.equals("20")) {
				String strDay = day.replaceAll("-", "");
				logdayFilter = " a.logday = " + strDay + " ";
			} else {
				String yesterDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String tomorrowDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
				logdayFilter = " a.logday >=" + yesterDay + " and a.logday <=" + tomorrowDay + " and a.eventtime >="
						+ startTime + " and a.eventtime <=" + endTime + " ";
			}
			// The inner query keeps each new device once, with its earliest eventtime, so the
			// outer group counts each device only in the slot where it first appeared.
			selectStatement = getMysqlReadStatement("select " + fiveMinute
					+ ", count(distinct c.deviceid) from (select min(a.eventtime) eventtime, a.deviceid from realtime_steplogreport a "
					+ "left join totalsteplogreport b on a.deviceid = b.deviceid and b.createday < '" + day
					+ "' and b.timezone = " + timeZone + leftJoinRoleDeviceid + " where " + logdayFilter
					+ " and b.deviceid is null " + rmDeviceidFilter + " group by a.deviceid)c group by fiveMinute");

			resultSet = selectStatement.executeQuery();
			intsertStatement = getMysqlStatement("insert into realtime_user_active_num (day, timezone, time, serverid, channelid, platformid, activenum, livenum) values (?,"+timeZone+",?,?,?,?,?,?)");
			// Deleting the day's all-dimension rows before the batch lets a rerun for the same day
			// replace them instead of adding duplicates.
			intsertStatement.execute("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timeZone + " and serverid = '0' and channelid = '0' and platformid = '0'");
			
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			Integer dayNum = 0;
			while(resultSet.next()){
				int activeNum = resultSet.getInt(2);
				intsertStatement.setTimestamp(1,time);
				// Characters 11 to 16 of a yyyy-MM-dd HH:mm:ss value are the HH:mm part, e.g.
				// 13:05.
				intsertStatement.setString(2,resultSet.getString(1).substring(11,16));
				intsertStatement.setString(3,"0");
				String serverid = "0";
				intsertStatement.setString(4,serverid);
				String ChannelId = "0";
				intsertStatement.setString(5, ChannelId);

				intsertStatement.setInt(6, activeNum);
				intsertStatement.setInt(7, 0);
				intsertStatement.addBatch();
				// Each device falls into exactly one slot, so this sum equals the day's count of
				// distinct new devices.
				if(realtimeDataInsertOffline){
					dayNum = dayNum + activeNum;
				}
			}
			intsertStatement.executeBatch();
			intsertStatement.getConnection().commit();
			if(realtimeDataInsertOffline){
				insertOfflineTable(day, timeZone, dayNum);
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectStatement, intsertStatement, resultSet);
		}
	}
	/**
	 * Replaces the day's all-dimension active_device row for the timezone with one row holding
	 * dayNum and an empty tagvalue.
	 */
	public void insertOfflineTable(String day, String timezone, Integer dayNum) throws Exception {
		PreparedStatement statement = null;
		try {
			statement = getMysqlStatement("insert into active_device (day,timezone,tagvalue,serverid,channelid,platformid,active_device) values (?,"+timezone+",?,?,?,?,?)");
			statement.execute("delete from active_device where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"");
			statement.setTimestamp(1, new Timestamp(DateUtil.getDay(day).getTime()));
			statement.setString(2, "");
			statement.setString(3, "0");
			statement.setString(4, "0");
			statement.setString(5, "0");
			statement.setInt(6, dayNum);
			statement.addBatch();
			statement.executeBatch();
			statement.getConnection().commit();
		} finally {
			this.closeAllConnection(statement);
		}
	}
	
	/**
	 * Runs only with exactly three arguments (day, statement id, timezone) and a day that
	 * DateUtil.getDay turns into a non-null date; otherwise it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeSteplogreport stepLoginOffline = new RealTimeSteplogreport();
			stepLoginOffline.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
