/*
 * Counts, per hour of a day, the devices created that day that also made their first addcash
 * record that day. It writes the counts to realtime_new_device_addcash_device_by_hour for the
 * slice where server, channel and platform are all zero. A device's hour comes from its earliest
 * addcash time. That time is eventtime shifted by the timezone when is_multi_timezone is "true",
 * and logtime otherwise. When ifornot_spark is "1", rows are grouped by tagvalue and written
 * directly. Otherwise the hour strings go through RealTimeComputeUtil into an hour-to-count map,
 * and computeWithRealdeviceid can first remap device ids through the realdeviceid table.
 */
package com.fennolor.bi.computev2.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增付费设备分时段，放大仓库
 */
public class RealTimeNewDeviceAddCashDeviceByHour
		extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	public void selectAndInsertMysql(String day, String statementId, String timezone)
			throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try {

			String sql;

			String timeColumn;
			String logtimeExpr;
			String where;
			if (this.is_multi_timezone.equals("true")) {
				String yestoday = DateUtil.getFewDaysAgoString(day, -1);
				String twomorrow = DateUtil.getFewDaysAgoString(day, 1);

				// These bounds mark the first and last second of day in the given timezone; the
				// eventtime filter uses them.
				long start = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
				long end = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
				timeColumn = " eventtime ";
				// hours_add shifts the formatted eventtime by the timezone value, so the hour
				// extracted later is the local hour.
				logtimeExpr = " cast(hours_add(from_unixtime(ac.eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) ";
				where = " dt >= '" + yestoday + "' and dt <= '" + twomorrow + "' and eventtime >= " + start + " and eventtime <= " + end + " ";
			} else {
				timeColumn = " logtime ";
				logtimeExpr = " ac.logtime ";
				where = " dt = '" + day + "' ";
			}

			stmt = getBigDataStatement(statementId);
			if (ifornot_spark.equals("1")) {
				// In SQL, substring is 1-based, so positions 12 and 13 of "yyyy-MM-dd HH:mm:ss"
				// give the hour "HH". Grouping the min time per deviceid makes each device count
				// only in the hour of its first payment.
				sql =
						"select substring(" + logtimeExpr + ",12,2) as hour, "
								+ "uc.tagvalue, "
								+ "count(distinct ac.deviceid) "
								+ "from "
								+ "(select deviceid, min(" + timeColumn + ") as " + timeColumn + " from addcash "

								+ "where " + where + " group by deviceid) as ac "
								+ "inner join "
								+ "(select distinct deviceid,tagvalue from totalmaccreate "
								+ "where dt='" + day + "' and timezone=" + timezone + " and platform=0 and serverid=0 and channel='0') "
								+ "as uc on ac.deviceid = uc.deviceid "
								+ "group by hour, uc.tagvalue";
				resultSet = stmt.executeQuery(sql);

				String insertsql =
						"insert into realtime_new_device_addcash_device_by_hour (day,timezone,hour,serverid,channelid,"
								+ "platformid,tagvalue,new_device_addcash_device) values (?," + timezone + ",?,?,?,?,?,?)";
				pstmt = getMysqlStatement(insertsql);
				String deletesql =
						"delete from realtime_new_device_addcash_device_by_hour where day = '" + day + "' and timezone = "
								+ timezone + " and serverid = '0' and channelid = '0' and platformid = '0'";
				pstmt.execute(deletesql);
				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
				while (resultSet.next()) {
					pstmt.setTimestamp(1, ts);
					// The hour text such as "09" is read as an int, so 9 is stored.
					pstmt.setInt(2, resultSet.getInt(1));
					pstmt.setString(3, "0");
					pstmt.setString(4, "0");
					pstmt.setString(5, "0");
					pstmt.setString(6, resultSet.getString(2));
					pstmt.setInt(7, resultSet.getInt(3));

					pstmt.addBatch();
				}
				pstmt.executeBatch();
				pstmt.getConnection().commit();
			} else {
				// This keeps "yyyy-MM-dd HH", which RealTimeComputeUtil turns into the hour keys
				// of the map.
				sql = "select substring(" + logtimeExpr + ",1,13) as hour, "
						+ "count(distinct ac.deviceid) "
						+ "from "
						+ "(select deviceid, min(" + timeColumn + ") as " + timeColumn + " from addcash "
						+ "where " + where + " group by deviceid) as ac "
						+ "inner join "
						+ "(select distinct deviceid from totalmaccreate "
						+ "where dt='" + day + "' and timezone=" + timezone + " and platform=0 "
						+ "and serverid=0 and channel='0') "
						+ "as uc on ac.deviceid = uc.deviceid "
						+ "group by hour";
				if (computeWithRealdeviceid) {
					// ifnull maps a device to its realdeviceid when it matches a nowdeviceid in
					// realdeviceid, and keeps its own id otherwise. The minimum time and distinct
					// count are then taken over the mapped ids.
					sql = "select substring(" + logtimeExpr + ",1,13) as hour, "
							+ "count(distinct ac.deviceid) "
							+ "from "
							+ "(select ifnull(b.realdeviceid, a.deviceid) as deviceid, min(" + timeColumn + ") as " + timeColumn + " "
							+ "from (select * from addcash a where " + where + ") a "
							+ "left join "
							+ "(select * from realdeviceid)b "
							+ "on a.deviceid = b.nowdeviceid "
							+ "group by ifnull(b.realdeviceid, a.deviceid))ac "
							+ "inner join "
							+ "(select distinct deviceid from totalmaccreate "
							+ "where dt='" + day + "' and timezone=" + timezone + " and platform=0 "
							+ "and serverid=0 and channel='0') "
							+ "as uc on ac.deviceid = uc.deviceid "
							+ "group by hour";
				}

				resultSet = stmt.executeQuery(sql);

				Map<Integer, Integer> newUserMapByHourByDevice = RealTimeComputeUtil
						.getNewUserAddcashUserMapByHourByAll(resultSet,
								day);
				String insertsql =
						"insert into realtime_new_device_addcash_device_by_hour (day,timezone,hour,serverid,channelid,"
								+ "platformid,new_device_addcash_device) values (?," + timezone + ",?,?,?,?,?)";
				pstmt = getMysqlStatement(insertsql);
				String deletesql =
						"delete from realtime_new_device_addcash_device_by_hour where day = '" + day + "' and timezone = "
								+ timezone + " and serverid = '0' and channelid = '0' and platformid = '0'";
				// This branch queues the delete as the first batch entry, so it runs inside the
				// same executeBatch, ahead of the inserts.
				pstmt.addBatch(deletesql);
				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
				for (Map.Entry<Integer, Integer> entry : newUserMapByHourByDevice.entrySet()) {
					int hour = entry.getKey();
					int num = entry.getValue();
					pstmt.setTimestamp(1, ts);
					pstmt.setInt(2, hour);
					pstmt.setString(3, "0");
					pstmt.setString(4, "0");
					pstmt.setString(5, "0");
					pstmt.setInt(6, num);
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

		// Exactly three arguments are required, and the first must parse as a day; otherwise main
		// returns quietly.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		RealTimeNewDeviceAddCashDeviceByHour realTimeNewDeviceAddCashDeviceByHour = new RealTimeNewDeviceAddCashDeviceByHour();
		realTimeNewDeviceAddCashDeviceByHour.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
