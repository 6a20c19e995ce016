/*
 * Counts, per platform and 5-minute slot, the devices in realtime_steplogreport that have no
 * earlier record in totalsteplogreport for the timezone, and writes the counts to
 * realtime_user_active_num. Each device is reduced to its earliest event and the first platform in
 * its list, so it lands in exactly one slot. When adid_deviceid_num is set, devices found in
 * remove_deviceid are dropped. The platform-level rows for the day and timezone are deleted before
 * the batch insert and commit. With realtimeDataInsertOffline set, the slot counts are also summed
 * per platform and handed to insertOfflineTable.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeSteplogreport extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_user_active_num";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timetools = new TimeUtil();
		PreparedStatement ps = null;
		PreparedStatement sel = null;
		ResultSet rs = null;
		try {
			// Converts eventtime to local time for the timezone assuming from_unixtime yields
			// UTC+8; the first placeholder is therefore timezone.
			String fiveMinute = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((?-8)*60) minute) as fiveMinute ";
			String rsql = "";
			String fseql = "";
			String sql = "";
			String logday = null;
			// The extra join matches remove_deviceid rows with devicetype 1 from mOpenDate on, and
			// fseql keeps only devices the join did not match.
			if (adid_deviceid_num != null) {
				rsql = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '"+mOpenDate+"' and c.devicetype = 1";
				fseql = " and c.deviceid is null ";
			}
			// Only a single-timezone setup whose time_zone is "20" filters by logday alone. Every
			// other case reads the neighbouring logdays and cuts to the local day through
			// eventtime bounds computed for timezone.
			if (!is_multi_timezone.equals("true") && time_zone.equals("20")) {
				String date = day.replaceAll("-", "");
				sql = " logday = ? ";
				logday = date;
			} else {
				String beforeday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String afterday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long time_s = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long time_e = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				sql = " logday >=" + beforeday + " and logday <=" + afterday + " and eventtime >=" + time_s + " and eventtime <=" + time_e + " ";
			}
			// b.createday < day together with b.deviceid is null keeps only devices first seen on
			// this day. The inner query groups by deviceid alone, so each device is counted in one
			// slot and one platform only.
			sel = getMysqlReadStatement("select "+ fiveMinute + ", a.platform, count(distinct a.deviceid) from (select substring_index(group_concat(distinct platform order by eventtime),',',1) as platform, deviceid, min(eventtime) as eventtime from realtime_steplogreport where "+sql+" group by deviceid) a left join totalsteplogreport b on a.deviceid = b.deviceid and b.createday < ? and b.timezone = ?"+rsql+" where b.deviceid is null "+fseql+"  group by fiveMinute, a.platform");
			// Parameter order follows the SQL: timezone, optional logday, then createday and timezone
			// of the join.
			int idx = 1;
			sel.setString(idx++, timezone);
			if (logday != null) {
				sel.setString(idx++, logday);
			}
			sel.setString(idx++, day);
			sel.setString(idx, timezone);
			rs = sel.executeQuery();
			ps = getMysqlStatement("insert into realtime_user_active_num (day,timezone,time,serverid,channelid,platformid,activenum,livenum) values (?,?,?,'0','0',?,?,?)");
			try (PreparedStatement del = ps.getConnection().prepareStatement("delete from realtime_user_active_num where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'")) {
				del.setString(1, day);
				del.setString(2, timezone);
				del.executeUpdate();
			}
			Timestamp mdate = new Timestamp(DateUtil.getDay(day).getTime());
			Map<Integer, Integer> platformNums = new HashMap<>();
			while (rs.next()) {
				int platformId = rs.getInt(2);
				int activeNum = rs.getInt(3);
				ps.setTimestamp(1, mdate);
				ps.setString(2, timezone);
				// fiveMinute comes back as "yyyy-MM-dd HH:mm:ss", so characters 11 to 15 are the
				// HH:mm slot label; livenum is written as 0.
				ps.setString(3, rs.getString(1).substring(11,16));
				ps.setInt(4, platformId);
				ps.setInt(5, activeNum);
				ps.setInt(6, 0);
				ps.addBatch();
				if (realtimeDataInsertOffline) {
					// Each device appears in only one slot, so summing the slot counts per
					// platform gives that platform's distinct new devices for the day; for
					// example, slots of 3 and 4 devices store 7.
					platformNums.computeIfAbsent(platformId, a -> 0);
					platformNums.put(platformId, platformNums.get(platformId) + activeNum);
				}
			}
			ps.executeBatch();
			ps.getConnection().commit();
			if(realtimeDataInsertOffline) {
				// This runs after the commit above, so if it fails, the realtime_user_active_num
				// rows are already stored.
				insertOfflineTable(day, timezone, platformNums);
			}
			LOGGER.info("end, useTime={}", timetools.getTimeAndReset());
		} finally {
			closeAllConnection(sel, ps, rs);
		}
	}

	/**
	 * Replaces the active_device rows matched by the delete for day and timezone with one row per
	 * platform entry, each with an empty tagvalue and the summed count. With an empty map it only
	 * deletes.
	 */
	public void insertOfflineTable(String day, String timezone, Map<Integer, Integer> platformNums) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = getMysqlStatement("insert into active_device (day,timezone,tagvalue,platformid,active_device) values (?,?,?,?,?)");
			try (PreparedStatement del = ps.getConnection().prepareStatement("delete from active_device where day = ? and serverid = '0' and channelid = '0' and platformid != '0' and timezone=?")) {
				del.setString(1, day);
				del.setString(2, timezone);
				del.executeUpdate();
			}
			Timestamp mdate = new Timestamp(DateUtil.getDay(day).getTime());
			for (Map.Entry<Integer, Integer> it : platformNums.entrySet()) {
				ps.setTimestamp(1, mdate);
				ps.setString(2, timezone);
				ps.setString(3, "");
				ps.setString(4, it.getKey().toString());
				ps.setInt(5, it.getValue());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
		} finally {
			closeAllConnection(ps);
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only with exactly day, statementId and timezone, and a day that DateUtil.getDay
		// returns a date for.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		RealTimeSteplogreport run = new RealTimeSteplogreport();
		run.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
