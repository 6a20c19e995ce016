/*
 * Counts, per five-minute slot and platform, the distinct users whose first realtime_activeuser
 * record of the day falls in that slot, and writes the counts to realtime_dau. When the inherited
 * remove_userid flag is "true", users listed in the remove_userid table are excluded before
 * grouping. selectAndInsertMysql chooses the query by the inherited is_multi_timezone flag,
 * deletes the day's per-platform rows, then batch-inserts one row per slot and platform.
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
 * 增加RealTimeDau 依赖realtime_activeuser
 */
public class RealTimeDau extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_dau";

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		long startTime;
		String sql = null;
		PreparedStatement ps = null;
		String prepareStatement = null;
		PreparedStatement ps4 = null;
		ResultSet rs4 = null;
		TimeUtil timeUtil = new TimeUtil();
		String day_s = null;

		String sql2 = "", sql3 = "";
		// Here the join sits inside the subquery, before grouping, so sql3 starts with 'and' and
		// extends the existing where clause. It drops users with a remove_userid row of user type
		// 1 dated on or after mOpenDate. A null flag leaves both strings empty.
		if (remove_userid != null && remove_userid.equals("true")){
			sql2 = " left join remove_userid c on a.userid = c.userid and c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
			sql3 = " and c.userid is null ";
		}

		if(is_multi_timezone.equals("true")){
			day_s = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
			String day_e = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

			startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
			long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);

			// The ? receives the timezone and shifts each five-minute slot by (timezone-8) hours,
			// e.g. timezone 8 leaves it unchanged. Taking min(eventtime) per user and platform
			// counts each user once, in their first slot.
			sql = "select " +
					"date_add(from_unixtime(floor(eventtime/300)*300),interval ((?-8)*60) minute) as fiveMinute, platform, count(distinct c.userid) " +
					"from  (select min(eventtime) as eventtime, a.platform, a.userid " +
					"from realtime_activeuser a "+sql2+" " +
					"where a.logday >="+day_s+" and a.logday <="+day_e+" and a.eventtime >="+startTime+" and a.eventtime <="+endTime+" "+sql3+" " +
					"group by a.userid, a.platform)c group by fiveMinute,platform";
		}else{
			day_s = day.replaceAll("-", "");
			sql  = "select " +
					"from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute, platform, count(distinct c.userid) " +
					"from  (select min(logtime) as logtime, a.platform, a.userid " +
					"from realtime_activeuser a "+sql2+" " +
					"where a.logday = "+day_s+" "+sql3+" " +
					"group by a.userid, a.platform)c group by fiveMinute,platform";
		}
		try {
			ps4 = this.getMysqlReadStatement(sql);
			if(is_multi_timezone.equals("true")){
				ps4.setString(1, timezone);
			}
			rs4 = ps4.executeQuery();
			prepareStatement = "insert into " + TABLE +
					" (day,timezone,time,serverid, channelid, platformid, dau) " +
					"values (?,?,?,0,0,?,?)";
			ps = getMysqlStatement(prepareStatement);
			// Removing existing rows first keeps a rerun from leaving two sets for the same day
			// and timezone.
			PreparedStatement deletePs = ps.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = 0 and channelid = 0 and platformid != 0");
			try {
				deletePs.setString(1, day);
				deletePs.setString(2, timezone);
				deletePs.executeUpdate();
			} finally {
				deletePs.close();
			}

			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());

			// Every row shares the day timestamp; platform and distinct count are read as ints for
			// platformid and dau.
			while (rs4.next()) {
				ps.setTimestamp(1, timestamp);
				ps.setString(2, timezone);
				//取 HH:mm
				ps.setString(3, rs4.getString(1).substring(11, 16));
				ps.setInt(4, rs4.getInt(2));
				ps.setInt(5, rs4.getInt(3));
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
	 * Any other argument count, or a date that does not parse, returns silently.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3) {//传入参数个数为三个
			if (DateUtil.getDay(args[0]) != null) {//第一个参数为日期
				new RealTimeDau().selectAndInsertMysql(args[0], args[1],args[2]);
			}
		}
	}

}
