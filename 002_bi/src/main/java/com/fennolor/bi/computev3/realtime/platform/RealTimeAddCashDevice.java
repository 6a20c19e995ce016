/*
 * Counts, per five-minute slot and platform, the distinct devices whose first realtime_addcash
 * record of the given day falls in that slot, and writes the counts to realtime_addcash_device.
 * selectAndInsertMysql builds one of two queries from the inherited is_multi_timezone flag,
 * deletes the day's per-platform rows, then batch-inserts one row per slot and platform with
 * serverid and channelid set to 0. main runs it from the command line.
 */
package com.fennolor.bi.computev3.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 增加RealTimeAddCashDevice 依赖realtime_addcash
 */
public class RealTimeAddCashDevice extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_device";

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		long startTime;
		String sql = null;
		PreparedStatement ps = null;
		String prepareStatement = null;
		PreparedStatement ps3 = null;
		ResultSet rs3 = null;
		TimeUtil timeUtil = new TimeUtil();
		String day_s = null;
		if(is_multi_timezone.equals("true")){
			day_s = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
			String day_e = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

			startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
			long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);

			// Taking each device's earliest eventtime per platform counts the device once, in its
			// first slot. floor(eventtime/300)*300 rounds down to five minutes, e.g. 1000 becomes
			// 900, and the interval shifts the result by (timezone-8) hours, e.g. timezone 9 adds
			// 60 minutes.
			sql = "select " +
					" date_add(from_unixtime(floor(eventtime/300)*300),interval ((?-8)*60) minute) as fiveMinute, platform, count(distinct c.deviceid) " +
					"from  (select min(eventtime) as eventtime, platform, deviceid " +
					"from realtime_addcash " +
					"where logday >="+day_s+" and logday <="+day_e+" and eventtime >="+startTime+" and eventtime <="+endTime+" " +
					"group by deviceid, platform)c group by fiveMinute,platform";
		}else{
			day_s = day.replaceAll("-", "");
			sql = "select " +
					"from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute, platform, count(distinct c.deviceid) " +
					"from  (select min(logtime) as logtime, platform, deviceid " +
					"from realtime_addcash " +
					"where logday = "+day_s+" " +
					"group by deviceid, platform)c group by fiveMinute,platform";
		}
		try {
			ps3 = this.getMysqlReadStatement(sql);
			// The timezone fills the interval placeholder, which only the multi-timezone query
			// has.
			if(is_multi_timezone.equals("true")){
				ps3.setString(1, timezone);
			}
			rs3 = ps3.executeQuery();
			prepareStatement = "insert into " + TABLE +
					" (day ,timezone, time, serverid, channelid, platformid, addcash_device) " +
					"values (?,?,?,0,0,?,?)";

			ps = getMysqlStatement(prepareStatement);
			// Clearing the day's per-platform rows for this timezone first lets a rerun replace
			// them instead of adding a second set.
			PreparedStatement deletePs = ps.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = 0 and channelid = 0 and platformid != 0");
			try {
				deletePs.setString(1, day);
				deletePs.setString(2, timezone);
				deletePs.executeUpdate();
			} finally {
				deletePs.close();
			}

			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());

			// Column 1 is read as 'yyyy-MM-dd HH:mm:ss' text, so characters 11 to 15 give the
			// slot, e.g. '13:45'.
			while (rs3.next()) {
				ps.setTimestamp(1, timestamp);
				ps.setString(2, timezone);
				//取 HH:mm
				ps.setString(3, rs3.getString(1).substring(11, 16));
				ps.setInt(4, rs3.getInt(2));
				ps.setInt(5, rs3.getInt(3));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps3, ps, rs3);
		}
	}

	/**
	 * Any other argument count, or a first argument that DateUtil.getDay cannot parse, returns
	 * without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3) {//传入参数个数为三个
			if (DateUtil.getDay(args[0]) != null) {//第一个参数为日期
				new RealTimeAddCashDevice().selectAndInsertMysql(args[0], args[1],args[2]);
			}
		}
	}

}
