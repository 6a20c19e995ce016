/*
 * Counts newly created userids per five-minute bucket of a day from totalusercreate and writes
 * them to realtime_new_user in MySQL. Only the slice where server, channel and platform are all
 * zero is covered. When ifornot_spark is "1", each bucket is also split by tagvalue; otherwise one
 * count per bucket is written. Rows for that day and slice are deleted first. The new rows are
 * then batched, executed and committed, so a rerun replaces the earlier output.
 */
package com.fennolor.bi.computev2.cover.all;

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
 * 创号
 */
public class RealTimeNewUser
		extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	public void selectAndInsertMysql(String day, String statementId, String timezone)
			throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstmt = null;

		Statement stmt = null;
		ResultSet resultSet = null;

		String yestoday = DateUtil.getFewDaysAgoString(day, -1);
		try {
			stmt = getBigDataStatement(statementId);

			if (ifornot_spark.equals("1")) {
				// The floor of the Unix time over 300 times 300 snaps logtime to five-minute
				// starts, so 08:14:59 falls in 08:10:00. Distinct userids are counted per bucket
				// and tagvalue.
				resultSet = stmt.executeQuery("select "
						+ "from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) "
						+ "as fiveMinute, "
						+ "tagvalue, "
						+ "count(distinct userid) "
						+ "from  totalusercreate "
						+ "where dt = '" + day + "' and timezone = " + timezone + " "
						+ "and  platform = 0 and serverid = 0 and channel = '0' "
						+ "group by fiveMinute, tagvalue");

				pstmt = getMysqlStatement("insert into realtime_new_user (day,timezone,time,"
						+ "serverid,channelid,platformid,tagvalue,new_user) values "
						+ "(?," + timezone + ",?,?,?,?,?,?)");
				// Running the delete before the inserts keeps reruns for the same day from
				// duplicating rows.
				String deletesql = "delete from realtime_new_user where day = '" + day + "' "
						+ "and timezone = " + timezone + " and serverid = '0' and channelid = '0' "
						+ "and platformid = '0'";
				pstmt.execute(deletesql);

				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

				while (resultSet.next()) {
					pstmt.setTimestamp(1, ts);
					// The bucket text is "yyyy-MM-dd HH:mm:ss", so characters 11 to 16 leave
					// "HH:mm", for example "08:10".
					pstmt.setString(2, resultSet.getString(1).substring(11, 16));
					pstmt.setString(3, "0");
					pstmt.setString(4, "0");
					pstmt.setString(5, "0");
					// tagvalue is copied through as text; the count goes in the last parameter.
					pstmt.setString(6, resultSet.getString(2));
					pstmt.setInt(7, resultSet.getInt(3));

					pstmt.addBatch();
				}
				pstmt.executeBatch();

				pstmt.getConnection().commit();
			} else {
				// This is the same bucketing without tagvalue, giving one distinct-user count per
				// five-minute bucket.
				resultSet = stmt.executeQuery("select from_unixtime(cast(floor"
						+ "(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, "
						+ "count(distinct userid) "
						+ "from totalusercreate "
						+ "where dt = '" + day + "' and timezone = " + timezone + " "
						+ "and platform = 0  "
						+ "and  serverid = 0 and channel = '0' group by fiveMinute");

				// Timezone is inlined in VALUES, so the six placeholders are day, time, the three
				// zero ids and new_user.
				pstmt = getMysqlStatement("insert into realtime_new_user (day,timezone,time,"
						+ "serverid,channelid,platformid,new_user) values "
						+ "(?," + timezone + ",?,?,?,?,?)");
				String deletesql = "delete from realtime_new_user where day = '" + day + "' and "
						+ "timezone = " + timezone + " and serverid = '0' and channelid = '0' "
						+ "and platformid = '0'";
				pstmt.execute(deletesql);

				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

				while (resultSet.next()) {
					pstmt.setTimestamp(1, ts);
					pstmt.setString(2, resultSet.getString(1).substring(11, 16));
					pstmt.setString(3, "0");
					pstmt.setString(4, "0");
					pstmt.setString(5, "0");
					pstmt.setInt(6, resultSet.getInt(2));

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
		RealTimeNewUser realTimeNewUser = new RealTimeNewUser();
		realTimeNewUser.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
