/*
 * Counts, in five-minute buckets, devices active on the given day that have no totalmaccreate row
 * in this timezone before that day, per channel and platform. Each device is reduced to its
 * earliest channel, platform and time of the day, so it lands in exactly one bucket. The bucket
 * counts are written to realtime_new_device after a delete of that day's non-zero channel and
 * platform rows, queued in the same batch.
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

public class RealTimeNewDevice extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_new_device";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		validateArguments(day, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement stmtInsert = null;
		PreparedStatement stmtMySQL = null;
		ResultSet resultSet = null;
		
		try {
			
			String join = "";
			String where = "";
			// An optional anti-join against remove_deviceid (devicetype 1, since mOpenDate),
			// applied when the inherited adid_deviceid_num setting is present.
			if(adid_deviceid_num != null){
				join = " left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '"+mOpenDate+"' and d.devicetype = 1 ";
				where = " and d.deviceid is null ";
			}
			String logtime;
			String fiveMinute;
			String dayCondition;
			if(is_multi_timezone.equals("true")){
				String begin_logday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
				String end_logday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");
				long begin_time = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long end_time = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				// Multi-timezone mode orders and buckets by the epoch eventtime; single mode uses
				// logtime.
				logtime = " eventtime ";
				// floor(eventtime/300)*300 rounds down to a five-minute boundary, so 1000 becomes
				// 900. The bucket is then moved by (timezone-8) hours: timezone 0 shifts it back
				// 480 minutes, and timezone 8 leaves it unchanged.
				fiveMinute = " date_add(from_unixtime(floor(eventtime/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute ";
				// logday is widened by one day on each side, and the eventtime bounds, midnight to
				// 23:59:59 in the requested timezone, decide which rows count.
				dayCondition = " logday >=" + begin_logday + " and logday <=" + end_logday + " and eventtime >=" + begin_time + " and eventtime <=" + end_time +" ";
			}else{
				String logday = day.replaceAll("-","");
				logtime = " logtime ";
				fiveMinute = " from_unixtime(floor(unix_timestamp(c.logtime)/300)*300) as fiveMinute ";
				dayCondition = " logday = " + logday + " ";
			}
			// 按5分钟间隔向下取整汇总
			String sql = "select " + fiveMinute
				+ ",c.channelid,c.platform,count(distinct c.deviceid) from (select a." + logtime + ",a.channelid,a.platform,a.deviceid from (select substring_index(group_concat(distinct channelid order by " + logtime + "),',',1) as channelid, substring_index(group_concat(distinct platform order by " + logtime + "),',',1) as platform, deviceid, min(" + logtime + ") as " + logtime + " from realtime_activeuser"
				+ " where " + dayCondition
				+ " group by deviceid) a left join totalmaccreate b on a.deviceid = b.deviceid and b.createday < '" + day + "' and b.timezone = "+timezone + join
				+ " where b.deviceid is null and a.channelid != '0' and a.platform != '0' " + where
				+ " group by a.deviceid,a.channelid,a.platform)c group by fiveMinute,c.channelid,c.platform";
			stmtMySQL = getMysqlReadStatement(sql);
			resultSet = stmtMySQL.executeQuery();
	        
			sql = "insert into " + TABLE + " (day, timezone, time, serverid, channelid, platformid, new_device)"
					+ " values (?,"+timezone+",?,0,?,?,?) ";
	        stmtInsert = getMysqlStatement(sql);
	        
	        // Queued ahead of the inserts in one batch and committed with them, so a rerun for the
	        // same day and timezone replaces rows instead of adding to them.
	        String deleteSQL = "delete from " + TABLE + " where day = '" + day+ "' and timezone = "+timezone + " and serverid = 0 and platformid != 0 and channelid != 0";
	        stmtInsert.addBatch(deleteSQL);

	        Timestamp nowTimestamp = new Timestamp(DateUtil.getDay(day).getTime());
	        while (resultSet.next()) {
	            stmtInsert.setTimestamp(1, nowTimestamp);
	            // 2016-07-25 16:40:00 --> 16:40:00 --> 16:40
	            stmtInsert.setString(2, resultSet.getString(1).substring(11, 16));
	            stmtInsert.setInt(3, resultSet.getInt(2));
	            stmtInsert.setInt(4, resultSet.getInt(3));
	            stmtInsert.setInt(5, resultSet.getInt(4));
	            stmtInsert.addBatch();
	        }
	        
	        stmtInsert.executeBatch();
	        stmtInsert.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} finally {
			closeAllConnection(stmtMySQL, stmtInsert, resultSet);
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
	 * Needs exactly three arguments and a day DateUtil.getDay accepts; otherwise it silently does
	 * nothing.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0])!=null){
			new RealTimeNewDevice().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
