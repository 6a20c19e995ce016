/*
 * Rebuilds one day's hourly count of new users per channel and platform for one timezone offset. A
 * new user is one seen in realtime_activeuser that day who has no earlier totalusercreate row in
 * that offset. The read query joins a mode-dependent inner part to a shared join tail. Its rows
 * then replace the day's stored rows through one delete-then-insert batch and a commit.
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

public class RealTimeNewUserByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_by_hour";

	/**
	 * Throws on a non-numeric timezone, or on a day not written as zero-padded yyyy-MM-dd, for
	 * example "2024-3-5".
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
			String leftsql = "";
			String wheresql = "";
			// When the inherited remove_userid flag is "true", a second anti-join also drops users
			// listed in remove_userid with usertype 1 and a day on or after mOpenDate. Its join
			// and its null test are spliced into the tail.
			if (remove_userid != null && remove_userid.equals("true")) {
				leftsql = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate + "' and c.usertype = 1 ";
				wheresql = " and c.userid is null ";
			}
			// Each event is converted to the target offset before the minimum is taken, so logtime
			// is already local. For example, from_unixtime's 10:30 becomes 02:30 for timezone 0,
			// giving hour "02". Channel and platform come from the user's earliest event.
			if (is_multi_timezone.equals("true")) {
				String pastday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String nextday = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
				long starttimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endtimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				sql = "select substring(" + " a.logtime " + ",12,2) as hour, a.channelid, a.platform, "
						+ "count(distinct a.userid) from (select substring_index(group_concat(distinct channelid order by "
						+ " eventtime " + "),',',1) as channelid, substring_index(group_concat(distinct platform order by "
						+ " eventtime " + "),',',1) as platform, userid, "
						+ " min(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezone + "-8)*60) minute))logtime " + " from realtime_activeuser a where "
						+ " logday >=" + pastday + " and logday <=" + nextday + " and eventtime >=" + starttimestamp + " and eventtime <="
						+ endtimestamp + " " + " ";
			} else {
				// This mode uses the stored logtime and the exact logday, with no offset
				// conversion.
				String nonmultitime_day = day.replaceAll("-", "");
				sql = "select substring(" + " a.logtime " + ",12,2) as hour, a.channelid, a.platform, "
						+ "count(distinct a.userid) from (select substring_index(group_concat(distinct channelid order by "
						+  " logtime " + "),',',1) as channelid, substring_index(group_concat(distinct platform order by "
						+  " logtime " + "),',',1) as platform, userid, " + " min(a.logtime)logtime "
						+ " from realtime_activeuser a where " + " logday = " + nonmultitime_day + " ";
			}
			// b stays null only for users with no totalusercreate row in this timezone created
			// before the day. Zero channel or platform values are dropped before the hourly
			// grouping.
			sql += " group by userid) a" + " left join totalusercreate b on a.userid = b.userid and b.createday < '"
					+ day + "' and b.timezone = " + timezone + leftsql + " where b.userid is null and a.channelid != '0' and a.platform != '0' " + wheresql + " group by hour, a.channelid, a.platform";
			mysqlread = getMysqlReadStatement(sql);
			rs = mysqlread.executeQuery();
			
			insert_sql = "insert into " + TABLE
					+ " (day,timezone,hour,serverid,channelid,platformid,new_user)"
					+ " values (?," + timezone + ",?,0,?,?,?)";
			mysqlstmt = getMysqlStatement(insert_sql);
			// This runs first in the batch, so the inserts that follow replace the day's rows
			// instead of adding to them. An empty result still clears those rows.
			String delete_sql = "delete from " + TABLE + " where day = '" + day
					+ "' and timezone = " + timezone + " and serverid = 0 and platformid != 0 and channelid != 0";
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
	 * Needs exactly three arguments and a day that DateUtil.getDay can parse; otherwise nothing
	 * runs.
	 */
	static public void main(String[] argv) throws Exception {
		if (argv.length == 3) {
			Date day = DateUtil.getDay(argv[0]);
			if (day != null) {
				new RealTimeNewUserByHour().selectAndInsertMysql(argv[0], argv[1], argv[2]);
			}
		}
	}
	
}
