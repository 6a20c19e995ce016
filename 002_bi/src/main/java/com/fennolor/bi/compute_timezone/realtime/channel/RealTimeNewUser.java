/*
 * Counts new users per channel in five-minute slots of the given day and replaces that day's
 * channel rows in realtime_new_user. The query takes each user's first activity in day's local
 * window and the channel listed first, drops users with an earlier totalusercreate row, and
 * buckets the first eventtime. Each bucket and channel pair becomes one insert, run after a queued
 * delete, and the batch is then committed.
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
 * 新增用户数
 *
 */
public class RealTimeNewUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_new_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		checkTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null, readMysqlPs1 = null;
		ResultSet rs = null;
		// These logday bounds are day shifted by -1 and +1 with dashes removed, used unquoted to
		// narrow the scan.
		String logFirstDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String logSecondDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			// Per user, min(eventtime) gives the first activity. floor(eventtime/300)*300 rounds
			// down to a five-minute slot, for example 1499 to 1200, and the result is moved by
			// (timezone-8)*60 minutes, so timezone 5 moves it by -180. Users created before day in
			// this timezone are excluded by the null test on b.
			readMysqlPs1 = getMysqlReadStatement("select date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as " +
					"fiveMinute,c.channelid,count(distinct c.userid) from (select a.eventtime,a.channelid,a.userid from  (select " +
					"substring_index(group_concat(distinct channelid order by eventtime),',',1) as channelid ,userid, min(eventtime) as eventtime " +
					"from realtime_activeuser where logday >= " + logFirstDay + " and logday <= " + logSecondDay + " and eventtime >= " + startTime + " and " +
					" eventtime <= " + endTime + " group by userid) a " +
					"left join totalusercreate b " +
					"on a.userid = b.userid and b.createday < '" + day + "' and b.timezone = " + timezone + " " +
					"where b.userid is null group by a.userid,a.channelid)c group by fiveMinute,c.channelid ");
			rs = readMysqlPs1.executeQuery();
			ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,new_user) values (?," + timezone + ",?,'0',?,'0',?)");
			// The delete runs first in the batch and removes day's rows for every channel other
			// than '0'.
			ps.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and platformid = '0' and channelid != '0' ");
			Timestamp curDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				ps.setTimestamp(1, curDay);
				// Takes HH:mm from a "yyyy-MM-dd HH:mm:ss" value (characters 11 to 15) as the slot
				// label.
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
	 * Throws IllegalArgumentException for null or unparsable timezones before any SQL is built.
	 */
	private static void checkTimezone(String timezone) {
		try {
			new BigDecimal(timezone);
		} catch (NumberFormatException | NullPointerException e) {
			throw new IllegalArgumentException("invalid timezone: " + timezone, e);
		}
	}

	/**
	 * Exits silently unless given three arguments with a parsable day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null)
			new RealTimeNewUser().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
