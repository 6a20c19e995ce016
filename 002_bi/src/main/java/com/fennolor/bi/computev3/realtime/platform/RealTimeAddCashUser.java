/*
 * Counts, per five-minute slot and platform, the distinct users whose first realtime_addcash
 * record of the day falls in that slot, skipping platform '0', and writes the counts to
 * realtime_addcash_user. selectAndInsertMysql chooses between an eventtime window query and a
 * single-logday query by the inherited is_multi_timezone flag. It deletes the day's existing
 * per-platform rows, then batch-inserts one row per slot and platform with serverid and channelid
 * set to 0.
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
 * 增加RealTimeAddCashUser 依赖realtime_addcash
 */
public class RealTimeAddCashUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		long startTime;
		String sql = null;
		PreparedStatement ps = null;
		String prepareStatement = null;
		PreparedStatement ps2 = null;
		ResultSet rs2 = null;
		TimeUtil timeUtil = new TimeUtil();
		String day_s = null;

		if(is_multi_timezone.equals("true")){
			day_s = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
			String day_e = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

			// Both bounds are inclusive and built in the given timezone. The logday range from
			// offsets -1 and 1 only narrows the scan, while eventtime does the exact cut.
			startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
			long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);

			// Because each user keeps only the earliest eventtime per platform, a platform's slot
			// counts add up to its distinct users for the day. The ? takes the timezone for the
			// (timezone-8) hour shift.
			sql = "select " +
					" date_add(from_unixtime(floor(eventtime/300)*300),interval ((?-8)*60) minute) as fiveMinute, platform, count(distinct c.userid) " +
					"from  (select min(eventtime) as eventtime, platform, userid " +
					"from realtime_addcash " +
					"where logday >="+day_s+" and logday <="+day_e+" and eventtime >="+startTime+" and eventtime <="+endTime+" and platform != '0' " +
					"group by userid, platform)c group by fiveMinute,platform";
		}else{
			day_s = day.replaceAll("-", "");
			sql  = "select " +
					"from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute, platform, count(distinct c.userid) " +
					"from  (select min(logtime) as logtime, platform, userid " +
					"from realtime_addcash " +
					"where logday = "+day_s+" and platform != '0' " +
					"group by userid, platform)c group by fiveMinute,platform";
		}
		try {
			ps2 = this.getMysqlReadStatement(sql);
			if(is_multi_timezone.equals("true")){
				ps2.setString(1, timezone);
			}
			rs2 = ps2.executeQuery();
			prepareStatement = "insert into " + TABLE +
					" (day,timezone,time,serverid, channelid, platformid, addcash_user) " +
					"values (?,?,?,0,0,?,?)";

			ps = getMysqlStatement(prepareStatement);
			// This runs before the inserts, so a rerun for the same day and timezone replaces its
			// rows.
			PreparedStatement deletePs = ps.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = 0 and channelid = 0 and platformid != 0");
			try {
				deletePs.setString(1, day);
				deletePs.setString(2, timezone);
				deletePs.executeUpdate();
			} finally {
				deletePs.close();
			}

			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());

			// The day column holds the same timestamp on every row; platform and count are read as
			// ints.
			while (rs2.next()) {
				ps.setTimestamp(1, timestamp);
				ps.setString(2, timezone);
				//取 HH:mm
				ps.setString(3, rs2.getString(1).substring(11, 16));
				ps.setInt(4, rs2.getInt(2));
				ps.setInt(5, rs2.getInt(3));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps2, ps, rs2);
		}
	}

	public static void main(String[] args) throws Exception {
		if(args.length == 3) {//传入参数个数为三个
			if (DateUtil.getDay(args[0]) != null) {//第一个参数为日期
				new RealTimeAddCashUser().selectAndInsertMysql(args[0], args[1],args[2]);
			}
		}
	}

}
