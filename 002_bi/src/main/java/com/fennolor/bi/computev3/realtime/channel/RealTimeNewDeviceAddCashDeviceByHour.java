/*
 * Reads realtime_addcash within the requested day, collapses each paying device to its earliest
 * record, buckets the devices by hour and writes the counts to
 * realtime_new_device_addcash_device_by_hour. The delete of that day's non-zero channel and
 * platform rows is queued first in the same batch as the inserts, and a single commit follows, so
 * a rerun replaces the day's output.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hourly count of paying new devices (no totalmaccreate row before the day) per channel and platform,
 * using each device's earliest channel, platform and pay time of the day.
 */
public class RealTimeNewDeviceAddCashDeviceByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_new_device_addcash_device_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Fails with IllegalArgumentException before any query if day is not ISO yyyy-MM-dd or
		// timezone is not numeric.
		validateArguments(day, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insert = null;
		PreparedStatement select = null;
		ResultSet result = null;

		try {
			String logtime;
			String hours;
			String dayCondition;
			// Multi-timezone mode reads a three-logday span and keeps only eventtime between
			// midnight and 23:59:59 of the requested timezone; single mode takes the one logday.
			if(is_multi_timezone.equals("true")){
				String begin_logday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
				String end_logday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");
				long begin_time = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long end_time = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				logtime = " eventtime ";
				// Converts epoch seconds to a datetime shifted by (timezone-8) hours before the
				// hour is cut out; for example, timezone 0 moves it back 480 minutes.
				hours = " date_add(from_unixtime(eventtime),interval (("+timezone+"-8)*60) minute) ";
				dayCondition = " logday >=" + begin_logday + " and logday <=" + end_logday + " and eventtime >=" + begin_time + " and eventtime <=" + end_time +" ";
			}else{
				String logday = day.replaceAll("-","");
				logtime = " logtime ";
				hours = " a.logtime ";
				dayCondition = " logday = " + logday + " ";
			}
			// substring at position 12, length 2, of a yyyy-MM-dd HH:mm:ss value is the two-digit
			// hour, and getInt later reads a value like "07" as 7. No remove_deviceid filter is
			// applied here.
			String sql = "select substring(" + hours + ",12,2) as hour, a.channelid, a.platform, count(distinct a.deviceid) "
					+ "from (select substring_index(group_concat(distinct channelid order by " + logtime + "),',',1) as channelid, "
					+ "substring_index(group_concat(distinct platform order by " + logtime + "),',',1) as platform, "
					+ "deviceid, min(" + logtime + ") as " + logtime + " from realtime_addcash where "
					+ dayCondition  
					+ " group by deviceid" + ")a left join totalmaccreate b on a.deviceid = b.deviceid and b.createday < '" + day + "' and b.timezone = "+timezone
					+ " where b.deviceid is null and a.channelid != '0' and a.platform != '0' group by hour,a.channelid,a.platform";

			select = getMysqlReadStatement(sql);
			result = select.executeQuery();

			// The placeholders are day, hour, channel, platform and count; timezone and serverid 0
			// are literals.
			sql = "insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,new_device_addcash_device) values (?,"+timezone+",?,0,?,?,?)";
			insert = getMysqlStatement(sql);
			String deleteSQL = "delete from " + TABLE + " where day = '" + day + "' and timezone = "+timezone+" and serverid = 0 and platformid != 0 and channelid != 0";
			insert.addBatch(deleteSQL);

			// The same day timestamp is reused for every inserted row.
			Timestamp nowTimestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (result.next()) {
				insert.setTimestamp(1, nowTimestamp);
				insert.setInt(2, result.getInt(1));
				insert.setInt(3, result.getInt(2));
				insert.setInt(4, result.getInt(3));
				insert.setInt(5, result.getInt(4));
				insert.addBatch();
			}

			insert.executeBatch();
			insert.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(select, insert, result);
		}

	}

	private static void validateArguments(String day, String timezone) {
		try {
			LocalDate.parse(day);
			new BigDecimal(timezone);
		} catch (DateTimeParseException | NumberFormatException e) {
			throw new IllegalArgumentException("invalid day or timezone: " + day + ", " + timezone, e);
		}
	}

	/**
	 * Runs only with three arguments and a day DateUtil.getDay accepts.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0])!=null){
			new RealTimeNewDeviceAddCashDeviceByHour().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
