/*
 * Counts, for one day in a given timezone, the new devices whose first step-log event falls in
 * each five-minute slot of local time, per platform, and rewrites those rows in
 * realtime_user_active_num. Rows from the aggregate query are bound directly into inserts, queued
 * behind a delete and committed in one batch. livenum is always written as 0.
 */
package com.fennolor.bi.compute_timezone.realtime.platform;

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
 * realtime steplog report
 */
public class RealTimeSteplogreport extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_user_active_num";

	private static void requireNumericTimezone(String timezone) {
		new BigDecimal(timezone);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void selectAndInsertMysql(String day, String whichStatementForSpark, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, whichStatementForSpark, timezone);
		requireNumericTimezone(timezone);
		TimeUtil util = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement st = null;
		ResultSet sourceRs = null;

		// A day of logday slack on each side bounds the scan; eventtime limits it to the local
		// day.
		String logdayStart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String logdayEnd = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
		long eventtimeStart = TimeUtil.strToTimestamp(day + " 00:00:00",
				timezone);
		long eventtimeEnd = TimeUtil.strToTimestamp(day + " 23:59:59",
				timezone);


		try {
			// Each device keeps its earliest eventtime and the first platform in eventtime order.
			// floor(eventtime/300)*300 drops that time to the start of its five-minute slot before
			// the (timezone-8) hour shift. Devices with a totalsteplogreport row created before
			// this day in this timezone are removed by the b.deviceid is null check.
			String sql = "select date_add(FROM_UNIXTIME(floor(eventtime/300)*300),interval (("
					+ timezone + "-8)*60) minute) " 
					+ "as fiveMinute, a.platform, count(distinct a.deviceid) from " 
					+ "(select substring_index(group_concat(distinct platform order by eventtime),',',1) as platform, "
					+ "deviceid, min(eventtime) as eventtime from realtime_steplogreport where logday >= "
					+ logdayStart + " and logday <= " + logdayEnd + " and eventtime >= " + eventtimeStart 
					+ " and eventtime <= " + eventtimeEnd + " group by deviceid) a left join totalsteplogreport b "
					+ "on a.deviceid = b.deviceid and b.createday < '" + day 
					+ "' and b.timezone = " + timezone + " where b.deviceid is null group by fiveMinute, a.platform";

			st = this.getMysqlReadStatement(sql);
			sourceRs = st.executeQuery();
			String insertSql = "insert into "
					+ TABLE + " (day,timezone,time,serverid,channelid,platformid,activenum,livenum)" + " values (?,"+ timezone + ",?,'0','0',?,?,?)";
			ps = this.getMysqlStatement(insertSql);

			String deleteSql = "delete from " + TABLE + " where day = '"
					+ day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'" ;
			ps.addBatch(deleteSql);

			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (sourceRs.next()) {
				ps.setTimestamp(1, sqlDay);
				String minute = sourceRs.getString(1);
				// Characters 11 to 15 of "yyyy-MM-dd HH:mm:ss" are the clock time, so "...
				// 09:35:00" becomes "09:35".
				minute = minute.substring(11, 16);
				ps.setString(2, minute);
				ps.setInt(3, sourceRs.getInt(2));
				ps.setInt(4, sourceRs.getInt(3));
				ps.setInt(5, 0);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			this.closeAllConnection(st, ps, sourceRs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Exits silently unless given a day, a statement id and a timezone, with a day that
		// parses.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeSteplogreport obj = new RealTimeSteplogreport();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
