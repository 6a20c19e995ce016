/*
 * Counts distinct roles created on day per channel from rolecreate and writes the counts to
 * realtime_rolecreate_num with timezone fixed, and serverid and platformid stored as "0". A single
 * big-data query feeds a MySQL batch that begins with a delete of day's channel-level rows and
 * ends with one commit. The inherited is_multi_timezone flag chooses between the plain dt
 * partition and an eventtime range.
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
 * 当前统计：去重统计
 */
public class RealTimeNewRole
		extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_rolecreate_num"; //新增角色数

	/**
	 * Writes the distinct count of roles created on day per channel, with serverid and
	 * platformid 0.
	 */
	public void selectAndInsertMysql(String day, String statementId, String timezone)
			throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstmt = null;

		Statement stmt = null;
		ResultSet resultSet = null;

		try {
			String timeAndFilter;
			// The dt range from the day before to the day after covers partitions that can hold
			// events of the local day. The eventtime bounds, from 00:00:00 to 23:59:59 in
			// timezone, keep only that day.
			if (this.is_multi_timezone.equals("true")) {
				String yestoday = DateUtil.getFewDaysAgoString(day, -1);
				String twomorrow = DateUtil.getFewDaysAgoString(day, 1);

				long start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				timeAndFilter = " dt >= '" + yestoday + "' and dt <= '" + twomorrow + "' and eventtime >= " + start + " and eventtime <= " + end + " ";
			} else {
				timeAndFilter = " dt = '" + day + "' ";
			}

			stmt = getBigDataStatement(statementId);
			// One row per channel that created roles; channels without roles get no row.
			resultSet = stmt.executeQuery("select channel, count(distinct roleid) from rolecreate where " +
					"" + timeAndFilter + " and channel != '0' group by channel");

			String insertsql = "insert into realtime_rolecreate_num (day,timezone,serverid,channelid"
					+ ",platformid,rolecreate_num) values (?," + timezone + ",?,?,?,?)";
			pstmt = getMysqlStatement(insertsql);
			String deletesql = "delete from realtime_rolecreate_num where day = '" + day + "' and "
					+ "timezone = " + timezone + " and serverid = 0 and channelid != 0 and platformid = 0";
			// The delete goes first in the batch, so it clears any earlier channel rows before
			// the new counts are inserted.
			pstmt.addBatch(deletesql);
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				pstmt.setTimestamp(1, ts);
				// Parameter 2 is serverid and parameter 4 is platformid, both "0". The channel
				// goes into channelid as the string read from the result.
				pstmt.setString(2, "0");
				pstmt.setString(3, resultSet.getString(1));
				pstmt.setString(4, "0");
				pstmt.setInt(5, resultSet.getInt(2));

				pstmt.addBatch();
			}

			pstmt.executeBatch();
			pstmt.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(pstmt, stmt, resultSet);
		}
	}

	/**
	 * Does nothing unless given exactly day, statementId and timezone with a day that
	 * DateUtil.getDay accepts.
	 */
	public static void main(String[] args)
			throws Exception {

		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		RealTimeNewRole realTimeNewRole = new RealTimeNewRole();
		realTimeNewRole.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
