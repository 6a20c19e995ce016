/*
 * Computes platform-level returning-user counts for one day and writes them to three MySQL tables,
 * one for each look-back window of 7, 14 and 30 days. selectAndInsertMysql calls getBackUserInfo
 * once per window on one shared big-data Statement. Each call runs four grouped queries and merges
 * their counts into a map keyed by platform, held in BackUserDTO objects that also derive the
 * rates. Each non-empty map becomes a batch that deletes the day's platform rows for the timezone,
 * inserts one row per platform and is committed per table.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackUserDays extends SQLBase {

	private static final Logger	LOGGER					= LoggerFactory.getLogger("calculate");

	/**
	 * currUseDay is the day string, kuduStatementIndex picks the big-data connection through
	 * getBigDataStatement, and timezone is spliced unquoted into every SQL text.
	 */
	@Override
	public void selectAndInsertMysql(String currUseDay, String kuduStatementIndex, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", currUseDay, kuduStatementIndex, timezone);
		TimeUtil timeUtil = new TimeUtil();
		Statement kuduStatement = null;
		ResultSet kuduResultSet = null;
		PreparedStatement mysqlStatement7 = null;
		PreparedStatement mysqlStatement14 = null;
		PreparedStatement mysqlStatement30 = null;

		// Computed once and written to the day column of every row in all three tables.
		Timestamp currTimestamp = new Timestamp(DateUtil.getDay(currUseDay).getTime());
		try {

			kuduStatement = getBigDataStatement(kuduStatementIndex);

			// Windows run in the order 7, 14, 30 on the same Statement. A window returns null when
			// its start day fails DateUtil.isOpenedDate, and that skips only its own table.
			Map<String, BackUserDTO> result7 = getBackUserInfo(kuduStatement, kuduResultSet, currUseDay, -7, timezone);
			Map<String, BackUserDTO> result14 = getBackUserInfo(kuduStatement, kuduResultSet, currUseDay, -14, timezone);
			Map<String, BackUserDTO> result30 = getBackUserInfo(kuduStatement, kuduResultSet, currUseDay, -30, timezone);

			if (null == result7 && null == result7 && null == result30) {
				LOGGER.info("result is empty, skip!");
				return;
			}
			if (null != result7 && !result7.isEmpty()) {
				// Timezone, serverid '0' and channelid '0' are fixed in the insert text, which
				// leaves eight placeholders: day, platform, four counts and two rates.
				mysqlStatement7 = getMysqlStatement("insert into back_user_7day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,"
						+ timezone + ",'0',?,'0',?,?,?,?,?,?)");
				// Queued as the first batch entry, ahead of the inserts, so a rerun for the same
				// day and timezone replaces the rows with platformid other than '0' instead of
				// adding to them.
				mysqlStatement7.addBatch("delete from back_user_7day where day = '" + currUseDay
						+ "' and serverid ='0' and platformid != '0' and channelid='0' and timezone="
						+ timezone + "");
				// One insert per platform key. A platform returned by only some queries carries
				// zeros for the counts the other queries did not set.
				for (Map.Entry<String, BackUserDTO> item : result7.entrySet()) {
					mysqlStatement7.setTimestamp(1, currTimestamp);
					mysqlStatement7.setString(2, item.getKey());
					mysqlStatement7.setInt(3, item.getValue().getDayUserActive());
					mysqlStatement7.setInt(4, item.getValue().getDayBackUser());
					mysqlStatement7.setInt(5, item.getValue().getDayVipUserActive());
					mysqlStatement7.setInt(6, item.getValue().getDayVipBackUser());
					mysqlStatement7.setDouble(7, item.getValue().getDayBackRate());
					mysqlStatement7.setDouble(8, item.getValue().getDayVipBackRate());
					mysqlStatement7.addBatch();
				}
				// Commits per table, so an exception in a later block leaves the rows already
				// committed here in place.
				mysqlStatement7.executeBatch();
				mysqlStatement7.getConnection().commit();
			}
			// Same layout as the 7-day block, writing to back_user_14day; the 30-day block below
			// writes to back_user_30day.
			if (null != result14 && !result14.isEmpty()) {
				mysqlStatement14 = getMysqlStatement("insert into back_user_14day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,"
						+ timezone + ",'0',?,'0',?,?,?,?,?,?)");
				mysqlStatement14.addBatch("delete from back_user_14day where day = '" + currUseDay
						+ "' and serverid ='0' and platformid != '0' and channelid='0' and timezone="
						+ timezone + "");
				for (Map.Entry<String, BackUserDTO> item : result14.entrySet()) {
					mysqlStatement14.setTimestamp(1, currTimestamp);
					mysqlStatement14.setString(2, item.getKey());
					mysqlStatement14.setInt(3, item.getValue().getDayUserActive());
					mysqlStatement14.setInt(4, item.getValue().getDayBackUser());
					mysqlStatement14.setInt(5, item.getValue().getDayVipUserActive());
					mysqlStatement14.setInt(6, item.getValue().getDayVipBackUser());
					mysqlStatement14.setDouble(7, item.getValue().getDayBackRate());
					mysqlStatement14.setDouble(8, item.getValue().getDayVipBackRate());
					mysqlStatement14.addBatch();
				}
				mysqlStatement14.executeBatch();
				mysqlStatement14.getConnection().commit();
			}
			if (null != result30 && !result30.isEmpty()) {
				mysqlStatement30 = getMysqlStatement("insert into back_user_30day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,"
						+ timezone + ",'0',?,'0',?,?,?,?,?,?)");
				mysqlStatement30.addBatch("delete from back_user_30day where day = '" + currUseDay
						+ "' and serverid ='0' and platformid != '0' and channelid='0' and timezone="
						+ timezone + "");
				for (Map.Entry<String, BackUserDTO> item : result30.entrySet()) {
					mysqlStatement30.setTimestamp(1, currTimestamp);
					mysqlStatement30.setString(2, item.getKey());
					mysqlStatement30.setInt(3, item.getValue().getDayUserActive());
					mysqlStatement30.setInt(4, item.getValue().getDayBackUser());
					mysqlStatement30.setInt(5, item.getValue().getDayVipUserActive());
					mysqlStatement30.setInt(6, item.getValue().getDayVipBackUser());
					mysqlStatement30.setDouble(7, item.getValue().getDayBackRate());
					mysqlStatement30.setDouble(8, item.getValue().getDayVipBackRate());
					mysqlStatement30.addBatch();
				}
				mysqlStatement30.executeBatch();
				mysqlStatement30.getConnection().commit();
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Runs on success and on any exception, so the big-data statement and whichever insert
			// statements were opened are passed to closeAllConnection.
			closeAllConnection(mysqlStatement7, mysqlStatement14, mysqlStatement30, kuduStatement, kuduResultSet);
		}
	}

	/**
	 * 获取回流用户信息
	 */
	private Map<String, BackUserDTO> getBackUserInfo(Statement kuduStatement, ResultSet kuduResultSet,
			String currUseDay, int interval, String timezone) throws SQLException {
		// interval is a negative count of days back (-7, -14 or -30). Null tells the caller to
		// skip that window's table.
		if (!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(currUseDay, interval))) {
			return null;
		}
		// Each query adds any platform it has not seen yet, so a platform found by any of the four
		// queries gets exactly one entry.
		Map<String, BackUserDTO> backUserMap = new HashMap<String, BackUserDTO>();
		// Last-login data is read from the dt partition one day before currUseDay.
		String currUseDayAgao1 = DateUtil.getFewDaysAgoString(currUseDay, -1);
		// Cutoff for counting as away: for -7 it is 23:59:59 on the day seven days before
		// currUseDay. A user active on currUseDay whose snapshot last login is older than this
		// counts as returning.
		String dayUserActiveTime = DateUtil.getFewDaysAgoString(currUseDay, interval) + " 23:59:59";
		String viplevelupFilter = null;
		// When timezone-aware, VIP upgrades are scanned from mOpenDate to the day after currUseDay
		// and cut by eventtime at the end of currUseDay in the timezone, because a local day can
		// reach into the next dt partition. Otherwise only partitions strictly before currUseDay
		// count.
		if (is_multi_timezone.equals("true")) {
			String currUseDayAdd1 = DateUtil.getFewDaysAgoString(currUseDay, 1);
			long timezoneTimestamp = TimeUtil.strToTimestamp(currUseDay + " 23:59:59", timezone);
			viplevelupFilter = " dt>='" + mOpenDate + "' and dt<='" + currUseDayAdd1 + "' and eventtime <= "
					+ timezoneTimestamp + " ";
		} else {
			viplevelupFilter = " dt>='" + mOpenDate + "' and dt<'" + currUseDay + "' ";
		}
		String joinTable = "";
		String whereCondition = "";
		// The left join plus the is-null test keeps only users with no usertype 1 entry in
		// remove_userid_kudu since mOpenDate. The same two pieces go into all four queries.
		if (remove_userid != null && remove_userid.equals("true")) {
			joinTable = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate
					+ "' and c.usertype = 1 ";
			whereCondition = " and c.userid is null ";
		}
		// 每日活跃用户
		String sql = "select a.platform, count(distinct a.userid) from dayuseractive a " + joinTable + " where a.dt = '"
				+ currUseDay + "' and a.timezone=" + timezone + whereCondition + "  group by a.platform;";
		ResultSet rs = kuduStatement.executeQuery(sql);
		while (rs.next()) {
			String platform = rs.getString(1);
			BackUserDTO user = backUserMap.get(platform);
			if (null == user) {
				user = new BackUserDTO();
				backUserMap.put(platform, user);
			}
			user.setDayUserActive(rs.getInt(2));
		}
		rs.close();
		rs = null;

		// 回流用户
		sql = "select a.platform,count(distinct a.userid) from (select distinct a.platform, a.userid from dayuseractive a "
				+ joinTable + " where a.dt = '" + currUseDay + "' and a.timezone=" + timezone + whereCondition
				+ ") as a join (select distinct userid from totaluserlastlogin where dt = '" + currUseDayAgao1
				+ "' and timezone=" + timezone + " and serverid = 0 and platform > 0 and channel ='0' "
				+ "and lastlogintime<'" + dayUserActiveTime + "') b on a.userid = b.userid group by a.platform;";
		// Returning users: users active on currUseDay, joined with users whose last login in the
		// snapshot predates the cutoff, at server 0, channel '0' and platform above 0.
		rs = kuduStatement.executeQuery(sql);
		while (rs.next()) {
			String platform = rs.getString(1);
			BackUserDTO user = backUserMap.get(platform);
			if (null == user) {
				user = new BackUserDTO();
				backUserMap.put(platform, user);
			}
			user.setDayBackUser(rs.getInt(2));
		}
		rs.close();
		rs = null;
		// VIP每日活跃用户
		sql = "select a.platform,count(distinct a.userid) from (select distinct a.platform, a.userid from dayuseractive a "
				+ joinTable + " where a.dt = '" + currUseDay + "' and a.timezone=" + timezone + whereCondition + ") "
				+ "as a join (select distinct userid from viplevelup where " + viplevelupFilter
				+ " and afterlevel>0) b on a.userid = b.userid group by a.platform;";
		// VIP active users: users active on currUseDay who have at least one viplevelup event with
		// afterlevel above 0 in the VIP window.
		rs = kuduStatement.executeQuery(sql);
		while (rs.next()) {
			String platform = rs.getString(1);
			BackUserDTO user = backUserMap.get(platform);
			if (null == user) {
				user = new BackUserDTO();
				backUserMap.put(platform, user);
			}
			user.setDayVipUserActive(rs.getInt(2));
		}
		rs.close();
		rs = null;

		// VIP回流用户
		sql = "select a.platform, count(distinct a.userid) from (select distinct a.platform, a.userid from dayuseractive a "
				+ joinTable + " where a.dt = '" + currUseDay + "' and a.timezone=" + timezone + whereCondition
				+ ") as a join (select distinct userid from totaluserlastlogin where dt = '" + currUseDayAgao1
				+ "' and timezone=" + timezone + " and serverid = 0 and platform > 0 and channel ='0' "
				+ "and lastlogintime<='" + dayUserActiveTime + "') b on a.userid = b.userid join "
				+ "(select distinct userid from viplevelup where " + viplevelupFilter
				+ " and afterlevel>0) c on a.userid = c.userid group by a.platform;";
		// VIP returning users: both previous joins applied together, counted per platform.
		rs = kuduStatement.executeQuery(sql);
		while (rs.next()) {
			String platform = rs.getString(1);
			BackUserDTO user = backUserMap.get(platform);
			if (null == user) {
				user = new BackUserDTO();
				backUserMap.put(platform, user);
			}
			user.setDayVipBackUser(rs.getInt(2));
		}
		rs.close();
		rs = null;

		// Empty rather than null when the window is open but no query returns rows; the caller
		// then skips the table.
		return backUserMap;
	}

	/**
	 * Holds the four counts for one platform. The two rates are computed when read, not stored.
	 */
	private static final class BackUserDTO {
		/**
		 * 当天活跃用户人数
		 */
		private int dayUserActive;

		/**
		 * 当天回流用户人数
		 */
		private int dayBackUser;

		/**
		 * 当天VIP用户活跃人数
		 */
		private int dayVipUserActive;

		/**
		 * 当天VIP用户回流人数
		 */
		private int dayVipBackUser;

		public BackUserDTO() {
			dayUserActive = 0;
			dayBackUser = 0;
			dayVipUserActive = 0;
			dayVipBackUser = 0;
		}

		public int getDayUserActive() {
			return dayUserActive;
		}

		public void setDayUserActive(int dayUserActive) {
			this.dayUserActive = dayUserActive;
		}

		public int getDayBackUser() {
			return dayBackUser;
		}

		public void setDayBackUser(int dayBackUser) {
			this.dayBackUser = dayBackUser;
		}

		public int getDayVipUserActive() {
			return dayVipUserActive;
		}

		public void setDayVipUserActive(int dayVipUserActive) {
			this.dayVipUserActive = dayVipUserActive;
		}

		public int getDayVipBackUser() {
			return dayVipBackUser;
		}

		public void setDayVipBackUser(int dayVipBackUser) {
			this.dayVipBackUser = dayVipBackUser;
		}

		/**
		 * Returns 0 when nobody was active. For example, 25 returning users out of 200 active
		 * gives 0.125.
		 */
		public double getDayBackRate() {
			return (0 == dayUserActive ? 0 : 1.0 * dayBackUser / dayUserActive);
		}

		public double getDayVipBackRate() {
			return (0 == dayVipUserActive ? 0 : 1.0 * dayVipBackUser / dayVipUserActive);
		}

		@Override
		public String toString() {
			return "BackUserDTO [dayUserActive=" + dayUserActive + ", dayBackUser=" + dayBackUser + ", dayVipUserActive="
					+ dayVipUserActive + ", dayVipBackUser=" + dayVipBackUser + "]";
		}

	}

	/**
	 * Needs exactly three arguments: day, statement index and timezone. With any other count, or a
	 * day DateUtil.getDay cannot parse, it returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		BackUserDays backUser = new BackUserDays();
		backUser.selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
