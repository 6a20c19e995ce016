/*
 * Rebuilds one day's hourly recharge totals of new paying users per channel and platform for one
 * timezone offset. Each user's cash for the day is summed once and credited to the hour of that
 * user's first recharge. The per-hour sums then replace the stored rows for the day through a
 * delete-then-insert batch and a commit.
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

public class RealTimeNewUserCashAddByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_cashadd_by_hour";

	/**
	 * Rejects non-numeric timezones and days not in zero-padded yyyy-MM-dd form, such as
	 * "2024-3-5".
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
			// The inner query groups by user: totalcash is the sum of cashadd in the window, and
			// the hour comes from min(eventtime). A user paying 10 at 03:20 and 20 at 15:40 adds
			// 30 to hour 03 and nothing to hour 15. The outer hour shifts from_unixtime by
			// (timezone-8)*60 minutes.
			if (is_multi_timezone.equals("true")) {
				// One logday on either side is read so that the eventtime bounds can cut out the
				// local day for any offset.
				String pastday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String nextday = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
				long starttimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endtimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				sql = "select substring(" + " date_add(from_unixtime(eventtime),interval ((" + timezone + "-8)*60) minute) "
						+ ",12,2) as hour, a.channelid, a.platform, sum(totalcash) from ("
						+ "select substring_index(group_concat(channelid order by " + " eventtime "
						+ "),',',1) as channelid, substring_index(group_concat(platform order by "
						+ " eventtime " + "),',',1) as platform, userid, min("
						+ " eventtime " + ") as " + " eventtime "
						+ ", sum(cashadd) as totalcash from realtime_addcash where " + " logday >=" + pastday + " and logday <="
						+ nextday + " and eventtime >=" + starttimestamp + " and eventtime <=" + endtimestamp + " " + " ";
			} else {
				// In this mode the exact logday bounds the rows, and the stored logtime gives the
				// hour.
				String nonmultitime_day = day.replaceAll("-", "");
				sql = "select substring(" + " a.logtime " + ",12,2) as hour, a.channelid, a.platform, sum(totalcash) from ("
						+ "select substring_index(group_concat(channelid order by " + " logtime "
						+ "),',',1) as channelid, substring_index(group_concat(platform order by "
						+ " logtime " + "),',',1) as platform, userid, min("
						+ " logtime " + ") as " + " logtime " + ", sum(cashadd) as totalcash from realtime_addcash where " + " logday = "
						+ nonmultitime_day + " ";
			}
			// Excludes users who have a totalusercreate row in this timezone dated before the day.
			// Also excludes rows whose first channel or platform is '0'.
			sql += " group by userid)a left join totalusercreate b on a.userid = b.userid and b.timezone = "
					+ timezone
					+ " and b.createday < '" + day + "' where b.userid is null and a.channelid != '0' and a.platform != '0' group by hour,a.channelid,a.platform";
			mysqlread = getMysqlReadStatement(sql);
			rs = mysqlread.executeQuery();

			insert_sql = "insert into " + TABLE
					+ " (day,timezone,hour,serverid,channelid,platformid,new_user_cashadd)"
					+ " values (?," + timezone + ",?,0,?,?,?)";
			mysqlstmt = getMysqlStatement(insert_sql);
			String delete_sql = "delete from " + TABLE
					+ " where day = '" + day + "' and timezone = " + timezone
					+ " and serverid = 0 and platformid != 0 and channelid != 0";
			// Queued first, so the delete runs before the inserts in the same batch. An empty
			// result still clears the day's rows.
			mysqlstmt.addBatch(delete_sql);
			Timestamp Tday = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				mysqlstmt.setTimestamp(1, Tday);
				mysqlstmt.setInt(2, rs.getInt(1));
				mysqlstmt.setInt(3, rs.getInt(2));
				mysqlstmt.setInt(4, rs.getInt(3));
				// Column 4 is the hourly cash sum, bound as an int into new_user_cashadd.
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
	 * Runs only with exactly three arguments and a day that DateUtil.getDay accepts.
	 */
	static public void main(String[] argv) throws Exception {
		if (argv.length == 3) {
			Date day = DateUtil.getDay(argv[0]);
			if (day != null) {
				new RealTimeNewUserCashAddByHour().selectAndInsertMysql(argv[0], argv[1], argv[2]);
			}
		}
	}
}
