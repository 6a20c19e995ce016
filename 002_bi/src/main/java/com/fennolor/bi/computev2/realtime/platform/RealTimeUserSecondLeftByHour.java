/*
 * Computes next-day retention per platform and creation hour for users created the day before day,
 * and stores it under that date in realtime_user_second_left_by_hour. The first query takes users
 * whose first creation in the timezone falls on that date and groups them by platform and the hour
 * of their earliest creation logtime. The second query counts the same cohort, limited to users
 * found in realtime_activeuser during day. Both results go into LinkedHashMaps keyed by platform
 * and hour. The write loop walks the creation map, looks up logins under the same key, and inserts
 * one row each after deleting the old platform-level rows for that date.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeftByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_user_second_left_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timetools = new TimeUtil();
		PreparedStatement ps = null;
		PreparedStatement sel = null;
		PreparedStatement sel1 = null;
		ResultSet rs = null;
		ResultSet arsu = null;
		java.lang.String yesterday = DateUtil.getFewDaysAgoString(day, -1);
		try {
			String msql = "";
			String fsql = "";
			String sql = "";
			String logday = null;
			if (is_multi_timezone.equals("true")) {
				String beforeday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String afterday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long time_s = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long time_e = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				sql = " c.logday >=" + beforeday + " and c.logday <=" + afterday + " and c.eventtime >=" + time_s + " and c.eventtime <=" + time_e + " ";
			} else {
				String date = day.replaceAll("-", "");
				sql = " c.logday = ? ";
				logday = date;
			}
			// substring(logtime,1,13) keeps "yyyy-MM-dd HH", so each user is bucketed by the hour
			// of the earliest creation row; rows with platform '0' are skipped.
			sel = getMysqlReadStatement("select a.platform,substring(a.logtime,1,13) as logtime,count(distinct a.userid) from (select min(logtime)logtime, platform, userid from totalusercreate where createDay = ? and timezone = ? and platform != '0' group by userid,platform) a left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay < ?" + msql + " where b.userid is null " + fsql + " group by a.platform, logtime");
			sel.setString(1, yesterday);
			sel.setString(2, timezone);
			sel.setString(3, timezone);
			sel.setString(4, yesterday);
			rs = sel.executeQuery();
			// key: (platformid, hour)
			Map<Map.Entry<String,String>, Integer> userLeftMap = new LinkedHashMap<>();
			while (rs.next()) {
				String platformid = rs.getString(1);
				String time = rs.getString(2);
				Integer usernum = rs.getInt(3);
				userLeftMap.put(new AbstractMap.SimpleEntry<>(platformid, time), usernum);
			}
			// The c join carries the activity filter in its ON clause. With a single timezone, its
			// logday placeholder therefore falls between the b join parameters and the where
			// parameters, which is the order bound below.
			sel1 = getMysqlReadStatement(("select a.platform,substring(a.logtime,1,13) as hour,count(distinct a.userid) from (select min(a.logtime)logtime, a.platform, a.userid from totalusercreate a left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay < ? left join realtime_activeuser c on a.userid = c.userid and " + sql + msql + " where a.createDay = ? and a.timezone = ?"+fsql+" and b.userid is null and c.userid is not null group by a.userid, a.platform)a group by a.platform, hour").toString());
			int idx = 1;
			sel1.setString(idx++,timezone);
			sel1.setString(idx++,yesterday);
			if (logday != null) {
				sel1.setString(idx++,logday);
			}
			sel1.setString(idx++,yesterday);
			sel1.setString(idx,timezone);
			arsu = sel1.executeQuery();
			Map<Map.Entry<String,String>, Integer> userLoginMap = new LinkedHashMap<>();
			while (arsu.next()) {
				String platformid = arsu.getString(1);
				String time = arsu.getString(2);
				Integer usernum = arsu.getInt(3);
				userLoginMap.put(new AbstractMap.SimpleEntry<>(platformid, time), usernum);
			}
			ps = getMysqlStatement("insert into realtime_user_second_left_by_hour (day,timezone,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,?,?,?,?,?,?,?)");
			try (PreparedStatement del = ps.getConnection().prepareStatement("delete from realtime_user_second_left_by_hour where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'")) {
				del.setString(1, yesterday);
				del.setString(2, timezone);
				del.executeUpdate();
			}
			Timestamp mdate = new Timestamp(DateUtil.getDay(yesterday).getTime());
			for (Map.Entry<Map.Entry<String,String>, Integer> it : userLeftMap.entrySet()) {
				//serverid  channelid   platformid 新用户数  活跃用户数
				String hour = it.getKey().getValue();
				String tid = it.getKey().getKey();
				// The hour text is "yyyy-MM-dd HH". Skipping the date length plus the space leaves
				// only the hour, so "07" becomes 7; this relies on yesterday having the same
				// format as the logtime date.
				Integer hours = Integer.valueOf(hour.substring(yesterday.length() + 1));
				Integer usercreatenum = it.getValue();
				// Only keys from the creation map are written, so keys found only among logins are
				// dropped; hours without returning users get 0 logins.
				Integer loginusernum = userLoginMap.get(it.getKey());
				loginusernum = null == loginusernum ? 0 : loginusernum;
				ps.setTimestamp(1,mdate);
				ps.setString(2,timezone);
				ps.setInt(3, hours);
				ps.setString(4,"0");
				ps.setString(5,"0");
				ps.setString(6,tid);
				ps.setInt(7,usercreatenum);
				ps.setInt(8,loginusernum);
				// Float division by zero would give NaN or Infinity, so an empty cohort stores 0.
				// Otherwise, for example, 3 logins of 8 created gives 0.375 before
				// ComputeUtil.retainFourDecimal.
				if (usercreatenum == 0) {
					ps.setFloat(9,0f);
				} else {
					ps.setFloat(9,ComputeUtil.retainFourDecimal(loginusernum.floatValue() / usercreatenum.floatValue()));
				}
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timetools.getTimeAndReset());
		} finally {
			closeAllConnection(ps, sel, sel1, rs, arsu);
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only with exactly day, statementId and timezone, and a day that DateUtil.getDay
		// returns a date for.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		RealTimeUserSecondLeftByHour run = new RealTimeUserSecondLeftByHour();
		run.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
