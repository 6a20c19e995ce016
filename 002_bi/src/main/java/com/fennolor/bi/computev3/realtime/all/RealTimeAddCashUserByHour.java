/*
 * Counts distinct paying users in each hour of one day from realtime_addcash, and uses them to
 * replace the day's total rows (serverid, channelid and platformid 0) in
 * realtime_addcash_user_by_hour. Unlike the five-minute counts, it takes every event, so a user
 * who pays in three different hours counts in each of them.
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
 * 增加RealTimeAddCashUserByHour 依赖realtime_addcash
 */
public class RealTimeAddCashUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user_by_hour";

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
		String time = null;
		String day_s = null;
		if(is_multi_timezone.equals("true")){
			day_s = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
			String day_e = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

			startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
			long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);

			// In multi-timezone mode each eventtime is rendered and then shifted by (timezone - 8)
			// hours before its hour is taken. With timezone 9, an event read as 06:10 becomes
			// 07:10 and lands in hour 07.
			time = " date_add(from_unixtime(eventtime),interval ((?-8)*60) minute) ";
			// SQL substring is 1-based, so positions 12 and 13 are the hour digits of a yyyy-MM-dd
			// HH:mm:ss value. Hours with no payers produce no row.
			sql = "select substring("+time+",12,2) as hour, count(distinct userid) from realtime_addcash where logday >= "+ day_s+" and logday <="+day_e+" and eventtime >="+startTime+" and eventtime <="+endTime+" group by hour";
		}else{
			time = " logtime ";
			day_s = day.replaceAll("-", "");
			sql = "select substring("+time+",12,2) as hour, count(distinct userid) from realtime_addcash where logday = "+ day_s+" group by hour";
		}
		try {
			ps3 = this.getMysqlReadStatement(sql);
			if(is_multi_timezone.equals("true")){
				ps3.setString(1, timezone);
			}
			rs3 = ps3.executeQuery();
			prepareStatement = "insert into " + TABLE +
					" (day,timezone,hour,serverid, channelid, platformid, addcash_user) " +
					"values (?,?,?,0,0,0,?)";

			ps = getMysqlStatement(prepareStatement);
			// Replaces this day's total rows (all ids 0) on rerun.
			PreparedStatement deletePs = ps.getConnection().prepareStatement("delete from " + TABLE + " where day = ?  and timezone = ? and serverid = 0 and channelid = 0 and platformid = 0");
			try {
				deletePs.setString(1, day);
				deletePs.setString(2, timezone);
				deletePs.executeUpdate();
			} finally {
				deletePs.close();
			}

			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());

			while (rs3.next()) {
				ps.setTimestamp(1, timestamp);
				ps.setString(2, timezone);
				// Two-digit hour text such as "07" is read as the integer 7.
				ps.setInt(3, rs3.getInt(1));
				ps.setInt(4, rs3.getInt(2));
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
	 * Runs only when given three arguments with a parseable day first.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3) {//传入参数个数为三个
			if (DateUtil.getDay(args[0]) != null) {//第一个参数为日期
				new RealTimeAddCashUserByHour().selectAndInsertMysql(args[0], args[1],args[2]);
			}
		}
	}

}
