/*
 * Counts distinct new roles per channel for the given day and replaces that day's channel rows in
 * realtime_rolecreate_num. Role creations in realtime_rolecreate are filtered to day's local time
 * window and grouped by channel, with channel '0' left out. Each group becomes one insert, queued
 * after a delete of the existing rows, and the batch is then committed.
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
 * 新增角色数
 *
 */
public class RealTimeNewRole extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_rolecreate_num";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		checkTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null, readHivePs = null;
		ResultSet rs = null;
		// The logday bounds are day shifted by -1 and +1 without dashes and only limit the scan;
		// eventtime within day's local start and end decides what counts.
		String logFirstDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String logSecondDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			// A role created twice still counts once per channel because of count distinct.
			readHivePs = getMysqlReadStatement("select channelid, count(distinct roleid) from realtime_rolecreate " +
					"where logday >= " + logFirstDay + " and logday <= " + logSecondDay + " and eventtime >= " + startTime + " and eventtime <= " + endTime +
					" and channelid != '0' group by channelid");
			rs = readHivePs.executeQuery();
			// serverid and platformid are bound as "0" in the loop, matching what the delete
			// filters on.
			ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,rolecreate_num" +
					") values (?," + timezone + ",?,?,?,?)");
			// Queued before the inserts, so a rerun for the same day and timezone replaces rather
			// than duplicates channel rows; the channelid '0' row is kept.
			ps.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid != '0' and platformid = '0'");
			Timestamp curDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				ps.setTimestamp(1, curDay);
				ps.setString(2, "0");
				ps.setString(3, rs.getString(1));
				ps.setString(4, "0");
				ps.setInt(5, rs.getInt(2));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(readHivePs, ps, rs);
		}
	}

	/**
	 * Null or non-numeric timezones fail here before being pasted into SQL; "8" or "-2.5" pass.
	 */
	private static void checkTimezone(String timezone) {
		try {
			new BigDecimal(timezone);
		} catch (NumberFormatException | NullPointerException e) {
			throw new IllegalArgumentException("invalid timezone: " + timezone, e);
		}
	}

	/**
	 * Runs only for exactly three arguments with a parsable day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null)
			new RealTimeNewRole().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
