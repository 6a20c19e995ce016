/*
 * Computes three-day device retention for the slice where server, channel and platform are all
 * zero. It counts devices created two days before the given day in totalmaccreate, then counts
 * those among them that appear in dayuseractive on the given day, using an inner join on deviceid.
 * The ratio is written to realtime_mac_third_left in MySQL. When ifornot_spark is "1", both counts
 * are grouped by tagvalue and merged per group through ComputeUtil; otherwise one ungrouped row is
 * written. Old rows for the same date and slice are deleted first, so a rerun replaces them
 * instead of adding duplicates.
 */
package com.fennolor.bi.computev2.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备三日留存,放大仓库
 */
public class RealTimeDeviceThirdLeft
		extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * The timezone string is spliced unquoted into every query and into the insert's VALUES list,
	 * so it ends up as a SQL literal rather than a bound parameter.
	 */
	public void selectAndInsertMysql(String day, String statementId, String
			timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		ResultSet resultSet2 = null;
		// An offset of -2 gives the creation day two days before day; the written rows and the
		// delete are keyed by this date, not by day.
		String twoDaysAgoString = DateUtil.getFewDaysAgoString(day, -2);
		try {
			if (ifornot_spark.equals("1")) {
				stmt = getBigDataStatement(statementId);
				resultSet = stmt.executeQuery("select tagvalue, count(distinct deviceid) from "
						+ "totalmaccreate where dt = '" + twoDaysAgoString + "' and timezone = " +
						timezone + " and platform = 0 and serverid = 0 and channel = '0' group by "
						+ "tagvalue");
				Map<String, UserDayLeftBean> channelUserCreateMap = new HashMap<String, UserDayLeftBean>();
				// This fills the map with creation counts; the join query below adds login counts
				// into the same map, so the two helper calls must run in this order.
				ComputeUtil.computeLeftUserCreateNum(resultSet, channelUserCreateMap);
				resultSet2 = stmt.executeQuery("select a.tagvalue,count(distinct a.deviceid) from " +
						" (select distinct tagvalue, deviceid from totalmaccreate where dt = '"
						+ twoDaysAgoString + "' and timezone = " + timezone + " and platform = 0 and "
						+ "serverid = 0 and channel = '0') as a " + " inner join (select distinct "
						+ "deviceid from dayuseractive where dt = '" + day + "' and timezone = " +
						timezone + ") as b " + " on a.deviceid = b.deviceid group by a.tagvalue");
				ComputeUtil.computeLeftLoginUserNum(resultSet2, channelUserCreateMap);
				// Timezone is already a literal in VALUES, so parameter 1 is the day and the
				// remaining seven indexes follow the column list after timezone.
				String sql = "insert into realtime_mac_third_left (day, timezone, serverid, channelid, platformid, tagvalue, maccreatenum, loginmacnum, mac_third_left) values (?,"
						+ timezone + ",?,?,?,?,?,?,?)";
				pstmt = getMysqlStatement(sql);
				// Queued as the first batch entry, so the delete runs before the inserts in the
				// same executeBatch and is covered by the same commit.
				pstmt.addBatch("delete from realtime_mac_third_left where day = '" + twoDaysAgoString + "' and "
						+ "timezone = " + timezone + " and " + "serverid = '0' and channelid = '0' " + "and platformid = '0'");
				// Midnight of the creation day as returned by DateUtil.getDay; the same timestamp
				// is bound on every row.
				Timestamp ts = new Timestamp(DateUtil.getDay(twoDaysAgoString).getTime());
				for (Map.Entry<String, UserDayLeftBean> entry : channelUserCreateMap.entrySet()) {
					UserDayLeftBean userActiveBean = entry.getValue();
					pstmt.setTimestamp(1, ts);
					pstmt.setString(2, "0");
					pstmt.setString(3, "0");
					pstmt.setString(4, "0");
					pstmt.setString(5, userActiveBean.getId());
					pstmt.setInt(6, userActiveBean.getUserCreateNum());
					pstmt.setInt(7, userActiveBean.getLoginUserNum());
					pstmt.setFloat(8, userActiveBean.getDayLeft());
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				pstmt.getConnection().commit();
			} else {
				stmt = getBigDataStatement(statementId);
				resultSet = stmt.executeQuery("select count(distinct deviceid) from totalmaccreate" +
						" where dt = '" + twoDaysAgoString + "' and timezone = " + timezone + " and " +
						"platform = 0 and serverid = 0" + " and channel = '0'");
				// The aggregate returns at most one row; if none comes back, the count stays 0.
				Integer createNum = 0;
				while (resultSet.next()) {
					createNum = resultSet.getInt(1);
				}
				resultSet2 = stmt.executeQuery("select count(distinct a.deviceid) from (select distinct" +
						" deviceid from totalmaccreate where dt = '" + twoDaysAgoString + "' and timezone = "
						+ timezone + " and platform = 0 " + "and serverid = 0 and channel = '0') as a " + "inner" +
						" join (select distinct deviceid from dayuseractive where dt = '" + day + "'" + " and" +
						" timezone = " + timezone + ") b " + "on a.deviceid = b.deviceid");
				Integer usercreateNum = 0;
				while (resultSet2.next()) {
					usercreateNum = resultSet2.getInt(1);
				}
				String sql = "insert into realtime_mac_third_left (day, timezone, serverid, channelid, platformid,"
						+ " maccreatenum, loginmacnum, mac_third_left) values (?," + timezone + ",?,?,?,?,?,?)";
				pstmt = getMysqlStatement(sql);
				pstmt.addBatch("delete from realtime_mac_third_left where day = '"
						+ twoDaysAgoString + "' and " + "timezone = " + timezone + " and serverid = '0' and channelid = '0'" +
						" and platformid = '0'");
				Timestamp ts = new Timestamp(DateUtil.getDay(twoDaysAgoString).getTime());
				if (!ifornot_spark.equals("1")) {
					pstmt.setTimestamp(1, ts);
					pstmt.setString(2, "0");
					pstmt.setString(3, "0");
					pstmt.setString(4, "0");
					pstmt.setInt(5, createNum);
					pstmt.setInt(6, usercreateNum);
					// Retention is logins divided by creations, with ComputeUtil.retainFourDecimal
					// applied to the quotient; for example 50 of 200 devices gives 0.25. When no
					// devices were created, 0 is written instead of dividing by zero.
					int intLoginUserNum = createNum;
					pstmt.setFloat(7, intLoginUserNum == 0 ? 0f :
							ComputeUtil.retainFourDecimal(1f * usercreateNum / intLoginUserNum));
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				pstmt.getConnection().commit();
			}

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(pstmt, stmt, resultSet, resultSet2);
		}
	}

	public static void main(String[] args)
			throws Exception {

		// Exactly three arguments (day, statementId, timezone) are required, and the first must
		// parse through DateUtil.getDay; otherwise main returns quietly without computing
		// anything.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		RealTimeDeviceThirdLeft realTimeDeviceThirdLeft = new RealTimeDeviceThirdLeft();
		realTimeDeviceThirdLeft.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
