/*
 * Counts active devices per five-minute slot of one day. Each device in realtime_activeuser counts
 * once, in the slot of its first event, and the counts replace the day's total rows (serverid,
 * channelid and platformid 0) in realtime_dad. When adid_deviceid_num is set, devices listed in
 * remove_deviceid are left out.
 */
package com.fennolor.bi.computev3.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 增加RealTimeDad 依赖realtime_activeuser
 */
public class RealTimeDad extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_dad";

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		long startTime;
		String sql = null;
		String sql2= "";
		String sql3="";
		PreparedStatement ps = null;
		String prepareStatement = null;
		PreparedStatement ps4 = null;
		ResultSet rs4 = null;
		TimeUtil timeUtil = new TimeUtil();
		String day_s = null;
		// The left join keeps every device and attaches any remove_deviceid match of devicetype 1
		// with day from mOpenDate on; "c.deviceid is null" then keeps only unmatched devices. If
		// adid_deviceid_num is unset, both fragments stay empty and no device is excluded.
		if (adid_deviceid_num != null){
			sql2 = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '"+mOpenDate+"' and c.devicetype = 1 ";
			sql3 = " where c.deviceid is null ";

		}
		// Multi-timezone mode bounds eventtime to the local day in timezone and scans logday one
		// day either side. The other mode reads only the logday equal to day without dashes.
		if(is_multi_timezone.equals("true")){
			day_s = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
			String day_e = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

			startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
			long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);

			sql = "select " +
					"date_add(from_unixtime(floor(eventtime/300)*300),interval ((?-8)*60) minute) as fiveMinute, count(distinct a.deviceid) " +
					"from  (select min(eventtime) as eventtime, deviceid " +
					"from realtime_activeuser " +
					"where logday >="+day_s+" and logday <="+day_e+" and eventtime >="+startTime+" and eventtime <="+endTime+" " +
					"group by deviceid)a "+sql2+sql3+" group by fiveMinute";
		}else{
			day_s = day.replaceAll("-", "");
			sql  = "select " +
					"from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute, count(distinct a.deviceid) " +
					"from  (select min(logtime) as logtime, deviceid " +
					"from realtime_activeuser " +
					"where logday = "+day_s+" " +
					"group by deviceid)a "+sql2+sql3+" group by fiveMinute";
		}
		try {
			ps4 = this.getMysqlReadStatement(sql);
			if(is_multi_timezone.equals("true")){
				// Only the multi-timezone query takes the timezone parameter, which drives its
				// (timezone - 8) hour shift.
				ps4.setString(1, timezone);
			}
			rs4 = ps4.executeQuery();
			prepareStatement = "insert into " + TABLE+
					" (day, timezone, time, serverid, channelid, platformid, dad) " +
					"values (?,?,?,0,0,0,?)";
			ps = getMysqlStatement(prepareStatement);
			// Deletes the previous total rows (all ids 0) for this day and timezone so the rerun is
			// idempotent.
			PreparedStatement deletePs = ps.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = 0 and channelid = 0 and platformid = 0");
			try {
				deletePs.setString(1, day);
				deletePs.setString(2, timezone);
				deletePs.executeUpdate();
			} finally {
				deletePs.close();
			}

			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());

			while (rs4.next()) {
				ps.setTimestamp(1, timestamp);
				ps.setString(2, timezone);
				//取 HH:mm
				ps.setString(3, rs4.getString(1).substring(11, 16));
				ps.setInt(4, rs4.getInt(2));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps4, ps, rs4);
		}
	}

	/**
	 * Runs only with three arguments, the first being a parseable day.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3) {//传入参数个数为三个
			if (DateUtil.getDay(args[0]) != null) {//第一个参数为日期
				new RealTimeDad().selectAndInsertMysql(args[0], args[1],args[2]);
			}
		}
	}

}
