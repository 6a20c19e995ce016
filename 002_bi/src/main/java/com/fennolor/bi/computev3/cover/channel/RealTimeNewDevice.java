/*
 * Counts devices first recorded on day in totalmaccreate, in five-minute buckets per channel,
 * using only platform 0 and serverid 0 rows. It writes the counts to realtime_new_device with
 * serverid and platformid stored as "0". Each branch runs one big-data query and deletes day's
 * channel-level rows. It then inserts one row per bucket and channel (and tag in the Spark
 * branch), and commits once. The inherited ifornot_spark flag decides whether tagvalue is carried
 * through.
 */
package com.fennolor.bi.computev3.cover.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mac统计
 */
public class RealTimeNewDevice
		extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Writes new-device counts for day in five-minute buckets, and with Spark also by tagvalue,
	 * per channel, with the other two ids 0.
	 */
	public void selectAndInsertMysql(String day, String statementId, String timezone)
			throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement pstmt = null;

		Statement stmt = null;
		ResultSet resultSet = null;

		try {
			stmt = getBigDataStatement(statementId);

			if (ifornot_spark.equals("1")) {
				// Rounds logtime down to a multiple of 300 seconds, so 14:37:12 falls in the
				// 14:35:00 bucket. The Spark query groups raw rows directly, so a device with rows
				// in several buckets is counted in each of them.
				resultSet = stmt.executeQuery("select "
						+ "from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, "
						+ "channel, "
						+ "tagvalue, "
						+ "count(distinct deviceid) "
						+ "from totalmaccreate "
						+ "where dt = '" + day + "' and timezone = " + timezone + " "
						+ "and platform = 0 and serverid = 0 and channel != '0' "
						+ "group by fiveMinute, channel, tagvalue");

				pstmt = getMysqlStatement("insert into realtime_new_device (day,timezone,time,serverid,channelid,"
						+ "platformid,tagvalue,new_device) values (?," + timezone + ",?,?,?,?,?,?)");
				String deletesql = "delete from realtime_new_device where day = '" + day + "' and "
						+ "timezone = " + timezone + " and serverid = 0 and channelid != 0 and platformid = 0";
				// Unlike the batched deletes elsewhere, this delete runs at once, ahead of the
				// batch of inserts.
				pstmt.execute(deletesql);

				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
				while (resultSet.next()) {
					pstmt.setTimestamp(1, ts);
					// Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" string are "HH:mm", so the
					// 14:35:00 bucket is stored as "14:35".
					pstmt.setString(2, resultSet.getString(1).substring(11, 16));
					pstmt.setString(3, "0");
					pstmt.setString(4, resultSet.getString(2));
					pstmt.setString(5, "0");
					pstmt.setString(6, resultSet.getString(3));
					pstmt.setInt(7, resultSet.getInt(4));
					pstmt.addBatch();
				}

				pstmt.executeBatch();
				pstmt.getConnection().commit();
			} else {
				// The inner query keeps the minimum logtime per device and channel, so each device
				// counts once per channel, in the bucket of its first row.
				resultSet = stmt.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, "
						+ "c.channel, count(distinct c.deviceid) from (select min(logtime) as logtime,channel,deviceid from totalmaccreate "
						+ "where dt='" + day + "' and timezone=" + timezone + " "
						+ "and platform = 0 and serverid = 0 and channel != '0' group by deviceid,channel) "
						+ "as c "
						+ "group by fiveMinute, c.channel");

				pstmt = getMysqlStatement("insert into realtime_new_device (day,timezone,time,serverid,channelid,"
						+ "platformid,new_device) values (?," + timezone + ",?,?,?,?,?)");
				String deletesql = "delete from realtime_new_device where day = '" + day + "' and "
						+ "timezone = " + timezone + " and serverid = 0 and channelid != 0 and platformid = 0";
				pstmt.execute(deletesql);

				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
				while (resultSet.next()) {
					pstmt.setTimestamp(1, ts);
					pstmt.setString(2, resultSet.getString(1).substring(11, 16));
					pstmt.setString(3, "0");
					pstmt.setString(4, resultSet.getString(2));
					pstmt.setString(5, "0");
					pstmt.setInt(6, resultSet.getInt(3));
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				pstmt.getConnection().commit();
			}

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(pstmt, stmt, resultSet);
		}
	}

	public static void main(String[] args)
			throws Exception {

		// Exits without doing anything unless there are three arguments and the first parses as a
		// day.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		RealTimeNewDevice realTimeNewDevice = new RealTimeNewDevice();
		realTimeNewDevice.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
