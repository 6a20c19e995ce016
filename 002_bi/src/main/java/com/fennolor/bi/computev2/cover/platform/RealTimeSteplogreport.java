/*
 * Counts new devices per platform in 5-minute buckets of a day and writes the counts to
 * realtime_user_active_num. Device records from two sources are unioned, and each device gets its
 * first platform and its earliest time. Devices already in history between mOpenDate and the
 * previous day are removed by a left join that keeps only unmatched rows, and an optional second
 * left join drops listed device ids as well. Flags inherited from SQLBase choose the source
 * tables, the time column and the date filter, and active_stepcode adds step filters and switches
 * the history table.
 */
package com.fennolor.bi.computev2.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeSteplogreport extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeSteplogreport test = new RealTimeSteplogreport();
			test.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

	@Override
	public void selectAndInsertMysql(String day, String statementID, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementID, timezone);
		TimeUtil t = new TimeUtil();
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		// beforeDay is the upper dt bound of the history lookup, so only earlier days count as
		// already seen. It is also the lower partition bound in the eventtime branch.
		String beforeDay = DateUtil.getFewDaysAgoString(day, -1);
		try {
			String excludeAdidDeviceid = "";
			String excludeAdidDeviceidAnd = "";
			// When adid_deviceid_num is set, devices with a matching remove_deviceid_kudu row
			// (devicetype 1, dt from mOpenDate on) are discarded by the "is null" test appended to
			// the where clause.
			if (adid_deviceid_num != null) {
				excludeAdidDeviceid = " left join remove_deviceid_kudu c on b.deviceid = c.deviceid and c.dt >= '"
						+ mOpenDate + "' and c.devicetype = 1 ";
				excludeAdidDeviceidAnd = " and c.deviceid is null ";
			}

			// 根据不同情况选择steplogreport、deviceactive对应的表及查询条件
			String steplogreport = " steplogreport ";
			String deviceactive = " deviceactive ";

			String timeColumn = " logtime ";
			// Flooring the seconds to a multiple of 300 puts 10:07:42 into the 10:05:00 bucket.
			String fiveMinute = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
			String condition = " dt = '" + day + "' and timezone = " + timezone;

			// With computeWithRealdeviceid, both halves of the union read daysteplogreport,
			// filtered on the day and the timezone column.
			if (computeWithRealdeviceid) {
				timeColumn = " logtime ";
				fiveMinute = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
				condition = " dt = '" + day + "' and timezone = " + timezone;

				steplogreport = " daysteplogreport ";
				deviceactive = " daysteplogreport ";
			} else if (!is_multi_timezone.equals("true") && time_zone.equals("20")) {
				timeColumn = " logtime ";
				fiveMinute = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
				condition = " dt = '" + day + "' ";
			} else {
				String afterDay = DateUtil.getFewDaysAgoString(day, 1);
				long startTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

				timeColumn = " eventtime ";
				fiveMinute = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timezone
						+ ") as fiveMinute ";
				condition = " dt >= '" + beforeDay + "' and dt <= '" + afterDay + "' and eventtime >= " + startTimestamp
						+ " and eventtime <= " + endTimestamp + " ";
			}

			stmt = getBigDataStatement(statementID);
			String sql;
			if (active_stepcode.equals("")) {
				// Within each source, first_value(platform) ordered by time gives a device's
				// earliest platform. Grouping by deviceid and platform with min(time) then gives
				// its first appearance, which is bucketed and counted as distinct devices per
				// platform.
				sql = "select " + fiveMinute + ", b.platform, count(distinct b.deviceid) from " + "(select min("
						+ timeColumn + ") as " + timeColumn + ", platform, deviceid from "
						+ "(select " + timeColumn + " ,deviceid, first_value(platform) over (partition by deviceid order by "
						+ timeColumn + ") as platform from " + steplogreport + " where " + condition + " union all "
						+ "select " + timeColumn + ", deviceid, first_value(platform) over (partition by deviceid order by "
						+ timeColumn + ") as platform from " + deviceactive + " where " + condition
						+ ") as b group by deviceid, platform)b "
						+ "left join (select distinct deviceid from totalsteplogreport "
						+ "where dt >= '" + mOpenDate + "' and dt <= '" + beforeDay + "' and timezone = " + timezone
						+ " and platform != 0 and serverid = 0 and channel = '0') a on a.deviceid = b.deviceid"
						+ excludeAdidDeviceid + " where a.deviceid is null " + excludeAdidDeviceidAnd
						+ " group by fiveMinute, b.platform";
			} else {
				// Step codes are comma-separated. The strings ComputeUtil builds from them are
				// appended directly after each source's where condition, and in this case history
				// comes from totalsteplogreportstep2.
				String[] stepsList = active_stepcode.split(",");
				String activeStepcode1 = ComputeUtil.getSteplogreportStepcode(stepsList);
				String activeStepcode2 = ComputeUtil.getDeviceactiveStepcode(stepsList);
				sql = "select " + fiveMinute + ", b.platform, count(distinct b.deviceid) from " + "(select min("
						+ timeColumn + ") as " + timeColumn + ", platform, deviceid from "
						+ "(select " + timeColumn + ", deviceid, first_value(platform) over (partition by deviceid order by "
						+ timeColumn + ") as platform from " + steplogreport + " where " + condition + activeStepcode1
						+ " union all select " + timeColumn + ", deviceid, first_value(platform) over (partition by deviceid order by "
						+ timeColumn + ") as platform from " + deviceactive + " where " + condition + activeStepcode2
						+ ") as b group by deviceid, platform)b " + "left join (select distinct deviceid from totalsteplogreportstep2 "
						+ "where dt >= '" + mOpenDate + "' and dt <= '" + beforeDay + "' and timezone = " + timezone
						+ " and platform != 0 and serverid = 0 and channel = '0') a on a.deviceid = b.deviceid"
						+ excludeAdidDeviceid + " where a.deviceid is null " + excludeAdidDeviceidAnd
						+ " group by fiveMinute, b.platform";
			}
			resultSet = stmt.executeQuery(sql);

			pstmt = getMysqlStatement(
					"insert into realtime_user_active_num (day, timezone, time, serverid, channelid, platformid, activenum, livenum) "
							+ "values (?," + timezone + ",?,'0','0',?,?,?)");
			// The delete is queued as the first batch entry, so it clears this day's
			// non-zero-platform rows before the inserts run in executeBatch.
			pstmt.addBatch("delete from realtime_user_active_num where day = '" + day + "' and timezone = " + timezone
					+ " and serverid = '0' and channelid = '0' and platformid != '0'");
			Timestamp mDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				pstmt.setTimestamp(1, mDay);
				// Java's substring(11,16) of "yyyy-MM-dd HH:mm:ss" is "HH:mm", for example
				// "10:05".
				pstmt.setString(2, resultSet.getString(1).substring(11, 16));
				pstmt.setString(3, resultSet.getString(2));
				pstmt.setInt(4, resultSet.getInt(3));
				// livenum is always written as 0 by this job.
				pstmt.setInt(5, 0);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.getConnection().commit();

			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(pstmt, stmt, resultSet);
		}
	}
}
