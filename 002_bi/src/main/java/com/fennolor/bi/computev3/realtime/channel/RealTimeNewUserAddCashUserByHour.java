/*
 * Rebuilds one day's hourly new-payer counts per channel and platform for one timezone offset.
 * selectAndInsertMysql checks its arguments and picks one of two read queries using the inherited
 * is_multi_timezone flag. It then sends a delete and one insert per result row as a single batch
 * on the write statement, and commits.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hourly count of users whose first recharge on the given day falls in each hour, per channel and
 * platform, excluding users found in totalusercreate for the timezone with a createday before the day.
 */
public class RealTimeNewUserAddCashUserByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_addcash_user_by_hour";

	/**
	 * A non-numeric timezone fails in parseDouble. The day must round-trip through java.sql.Date:
	 * "2024-03-05" passes, but "2024-3-5" prints back padded and is refused. Both values are later
	 * pasted into SQL text.
	 */
	private static void validateArgs(String day, String timezone) {
		Double.parseDouble(timezone);
		if (!java.sql.Date.valueOf(day).toString().equals(day)) {
			throw new IllegalArgumentException("invalid day: " + day);
		}
	}

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		validateArgs(day, timezone);
		TimeUtil time = new TimeUtil();
		String sql = "";
		String insert_sql = "";

		PreparedStatement mysqlread = null;
		PreparedStatement mysqlstmt = null;
		ResultSet rs = null;
		try {
			// Each user's earliest recharge in the local day gives the channel, the platform
			// (first item of the eventtime-ordered group_concat) and the hour. The hour is
			// characters 12-13 of from_unixtime shifted by (timezone-8)*60 minutes, so timezone 0
			// moves it 480 minutes back and timezone 9 moves it 60 forward.
			if (is_multi_timezone.equals("true")) {
				// The logdays on either side are scanned because a local day in another offset
				// overlaps them. The eventtime bounds then cut the rows down to exactly that local
				// day.
				String pastday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String nextday = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
				long starttimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endtimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				sql = "select substring(" + " date_add(from_unixtime(eventtime),interval ((" + timezone + "-8)*60) minute) "
						+ ",12,2) as hour, a.channelid, a.platform, count(distinct a.userid) from ("
						+ "select substring_index(group_concat(channelid order by " + " eventtime "
						+ "),',',1) as channelid, substring_index(group_concat(platform order by "
						+ " eventtime " + "),',',1) as platform, userid, min("
						+ " eventtime " + ") as " + " eventtime "
						+ " from realtime_addcash where " + " logday >=" + pastday + " and logday <="
						+ nextday + " and eventtime >=" + starttimestamp + " and eventtime <=" + endtimestamp + " " + " ";
			} else {
				// In this mode logday alone bounds the day, and the hour is HH taken from the
				// user's smallest logtime.
				String nonmultitime_day = day.replaceAll("-", "");
				sql = "select substring(" + " a.logtime " + ",12,2) as hour, a.channelid, a.platform, count(distinct a.userid) from ("
						+ "select substring_index(group_concat(channelid order by " + " logtime "
						+ "),',',1) as channelid, substring_index(group_concat(platform order by "
						+ " logtime " + "),',',1) as platform, userid, min("
						+ " logtime " + ") as " + " logtime " + " from realtime_addcash where " + " logday = "
						+ nonmultitime_day + " ";
			}
			// Anti-join: only users with no totalusercreate row in this timezone created before the
			// day survive.
			sql += " group by userid)a left join totalusercreate b on a.userid = b.userid and b.timezone = "
					+ timezone + " and b.createday < '" + day + "'"
					+ " where b.userid is null and a.channelid != '0' and a.platform != '0' group by hour,a.channelid,a.platform";
			mysqlread = getMysqlReadStatement(sql);
			rs = mysqlread.executeQuery();

			insert_sql = "insert into " + TABLE
					+ " (day,timezone,hour,serverid,channelid,platformid,new_user_addcash_user)"
					+ " values (?," + timezone + ",?,0,?,?,?)";
			mysqlstmt = getMysqlStatement(insert_sql);
			String delete_sql = "delete from " + TABLE
					+ " where day = '" + day + "' and timezone = " + timezone
					+ " and serverid = 0 and platformid != 0 and channelid != 0";
			// This is queued before the inserts, so a rerun replaces this day's rows for the
			// timezone instead of adding to them. An empty result still clears them. Rows whose
			// serverid is not 0 are left untouched.
			mysqlstmt.addBatch(delete_sql);
			Timestamp Tday = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				mysqlstmt.setTimestamp(1, Tday);
				mysqlstmt.setInt(2, rs.getInt(1));
				mysqlstmt.setInt(3, rs.getInt(2));
				mysqlstmt.setInt(4, rs.getInt(3));
				mysqlstmt.setInt(5, rs.getInt(4));
				mysqlstmt.addBatch();
			}
			mysqlstmt.executeBatch();
			mysqlstmt.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlread, mysqlstmt, rs);
		}
	}

	/**
	 * Does nothing unless it gets exactly three arguments (day, statementId, timezone) and
	 * DateUtil.getDay returns a date for the day.
	 */
	static public void main(String[] argv) throws Exception {
		if (argv.length == 3) {
			Date day = DateUtil.getDay(argv[0]);
			if (day != null) {
				new RealTimeNewUserAddCashUserByHour().selectAndInsertMysql(argv[0], argv[1], argv[2]);
			}
		}
	}
}
