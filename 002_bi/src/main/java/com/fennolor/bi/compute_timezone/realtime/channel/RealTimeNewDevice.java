/*
 * Counts new devices per channel in five-minute slots of the given day and replaces that day's
 * channel rows in realtime_new_device. One query finds each device's first activity and channel
 * within day's local window, keeps devices without an earlier creation row, and buckets them. Each
 * result row becomes one insert after a queued delete, and the batch is then committed.
 */
package com.fennolor.bi.compute_timezone.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增设备
 */
public class RealTimeNewDevice extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_new_device";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		checkTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null, readMysqlPs1 = null;
		ResultSet rs = null;
		// The logday bounds are day shifted by -1 and +1 with dashes removed; they are compared
		// unquoted in the SQL text.
		String logFirstDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String logSecondDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			// Inner query: per device, the minimum eventtime and the channel listed first when
			// ordered by eventtime. Then floor(eventtime/300)*300 rounds down to a slot (1234
			// becomes 1200), and the date is shifted by (timezone-8)*60 minutes, e.g. timezone 9
			// adds 60. Devices with a totalmaccreate row before day are dropped.
			readMysqlPs1 = getMysqlReadStatement("select date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as " +
					"fiveMinute,c.channelid,count(distinct c.deviceid) from (select a.eventtime,a.channelid,a.deviceid from (select " +
					"substring_index(group_concat(distinct channelid order by eventtime),',',1) as channelid ,deviceid, min(eventtime) as eventtime " +
					"from realtime_activeuser where logday >= " + logFirstDay + " and logday <= " + logSecondDay + " and eventtime >= " + startTime + " and " +
					" eventtime <= " + endTime + " group by deviceid) a " +
					"left join totalmaccreate b " +
					"on a.deviceid = b.deviceid and b.createday < '" + day + "' and b.timezone = " + timezone + " " +
					"where b.deviceid is null group by a.deviceid,a.channelid)c group by fiveMinute,c.channelid ");

			rs = readMysqlPs1.executeQuery();
			ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,new_device) values (?," + timezone + ",?,'0',?,'0',?) ");
			// Clears day's rows with channelid not '0' before the inserts run; this query does not
			// filter channel '0' out itself.
			ps.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone  + " and serverid = '0' and platformid = '0' and channelid != '0' ");
			Timestamp curDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				ps.setTimestamp(1, curDay);
				// Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" value are the HH:mm slot label.
				ps.setString(2, rs.getString(1).substring(11, 16));
				ps.setString(3, rs.getString(2));
				ps.setInt(4, rs.getInt(3));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(readMysqlPs1, ps, rs);
		}
	}

	/**
	 * Only BigDecimal-parsable timezones reach the SQL text; null or "UTC" raise
	 * IllegalArgumentException.
	 */
	private static void checkTimezone(String timezone) {
		try {
			new BigDecimal(timezone);
		} catch (NumberFormatException | NullPointerException e) {
			throw new IllegalArgumentException("invalid timezone: " + timezone, e);
		}
	}

	/**
	 * Silently skips unless there are three arguments and a parsable day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null)
			new RealTimeNewDevice().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
