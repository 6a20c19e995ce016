/*
 * Counts returning users per platform for one day over look-back windows of 7, 14 and 30 days, and
 * writes each window to its own MySQL table. selectAndInsertMysql calls getBackUserInfo once per
 * window on one shared big-data Statement. Each call runs four grouped queries and merges their
 * counts into a map of BackUserDTO keyed by platform. For each non-empty map, one batch deletes
 * that day's platform-level rows and inserts one row per platform, then commits. The queries are
 * shaped by the inherited settings is_multi_timezone, remove_userid and mOpenDate.
 */
package com.fennolor.bi.computev3.offline.platform;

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

/**
 * 计算指定天 7,14,30 day回流用户
 */
public class BackUserDays extends SQLBase {

	/** 计算日志 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);
		// timezone is pasted straight into SQL text below, so it must look like a signed decimal
		// number; null is let through.
		checkTimezone(timezone);
		// Created here so the elapsed time logged at the end covers the whole run.
		TimeUtil timeUtil = new TimeUtil();
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement statement7 = null;
		PreparedStatement statement14 = null;
		PreparedStatement statement30 = null;

		// Midnight of the parsed day, written as the day column of every row in all three tables.
		Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());

		try {
			// This one Statement serves all twelve queries; getBackUserInfo closes each result set
			// before running the next query.
			stmt = getBigDataStatement(statementId);
			// 获取 7day回流信息
			Map<String, BackUserDTO> backUserInfoMap7 = this.getBackUserInfo(stmt, rs,
					day, -7, timezone);
			// 获取 14day回流信息
			Map<String, BackUserDTO> backUserInfoMap14 = this.getBackUserInfo(stmt, rs,
					day, -14, timezone);
			// 获取 30day回流信息
			Map<String, BackUserDTO> backUserInfoMap30 = this.getBackUserInfo(stmt, rs,
					day, -30, timezone);
			// A null map means DateUtil.isOpenedDate rejected that window's start date.
			if (null == backUserInfoMap7 && null == backUserInfoMap7 && null == backUserInfoMap30) {
				LOGGER.info("result is empty, skip!");
				return;
			}
			// The delete is queued in the same batch ahead of the inserts, so a rerun for the same
			// day and timezone replaces the platform-level rows (serverid '0', channelid '0',
			// platformid not '0') instead of duplicating them.
			if (null != backUserInfoMap7 && !backUserInfoMap7.isEmpty()) {
				// Placeholders are day, then platform, then four counts and two rates; timezone is
				// inlined, and serverid and channelid are fixed to '0'.
				statement7 = getMysqlStatement(
						"insert into back_user_7day (day,timezone,serverid,platformid,channelid,"
								+ "activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values "
								+ "(?," + timezone + ",'0',?,'0',?,?,?,?,?,?)");

				String sql = "delete from back_user_7day where day = '" + day
						+ "' and serverid ='0' and platformid != '0' and channelid='0' and timezone="
						+ timezone + "";
				// addBatch(String) queues raw SQL on the prepared statement, and it runs before
				// the parameterised inserts added after it.
				statement7.addBatch(sql);

				// 写入结果
				for (Map.Entry<String, BackUserDTO> entry : backUserInfoMap7.entrySet()) {
					// Every parameter is set again on each pass because each addBatch snapshots
					// the current values; the rates at 7 and 8 are computed by the DTO.
					statement7.setTimestamp(1, time);
					statement7.setString(2, entry.getKey());
					statement7.setInt(3, entry.getValue().getDayUserActive());
					statement7.setInt(4, entry.getValue().getDayBackUser());
					statement7.setInt(5, entry.getValue().getDayVipUserActive());
					statement7.setInt(6, entry.getValue().getDayVipBackUser());
					statement7.setDouble(7, entry.getValue().getDayBackRate());
					statement7.setDouble(8, entry.getValue().getDayVipBackRate());
					statement7.addBatch();
				}
				statement7.executeBatch();
				statement7.getConnection().commit();
			}
			// Same write steps as the 7-day block, aimed at back_user_14day.
			if (null != backUserInfoMap14 && !backUserInfoMap14.isEmpty()) {
				statement14 = getMysqlStatement(
						"insert into back_user_14day (day,timezone,serverid,platformid,channelid,"
								+ "activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values "
								+ "(?," + timezone + ",'0',?,'0',?,?,?,?,?,?)");

				String sql = "delete from back_user_14day where day = '" + day
						+ "' and serverid ='0' and platformid != '0' and channelid='0' and timezone="
						+ timezone + "";
				statement14.addBatch(sql);

				// 写入结果
				for (Map.Entry<String, BackUserDTO> entry : backUserInfoMap14.entrySet()) {
					statement14.setTimestamp(1, time);
					statement14.setString(2, entry.getKey());
					statement14.setInt(3, entry.getValue().getDayUserActive());
					statement14.setInt(4, entry.getValue().getDayBackUser());
					statement14.setInt(5, entry.getValue().getDayVipUserActive());
					statement14.setInt(6, entry.getValue().getDayVipBackUser());
					statement14.setDouble(7, entry.getValue().getDayBackRate());
					statement14.setDouble(8, entry.getValue().getDayVipBackRate());
					statement14.addBatch();
				}
				statement14.executeBatch();
				statement14.getConnection().commit();
			}
			
			// Same write steps again, aimed at back_user_30day.
			if (null != backUserInfoMap30 && !backUserInfoMap30.isEmpty()) {
				statement30 = getMysqlStatement(
						"insert into back_user_30day (day,timezone,serverid,platformid,channelid,"
								+ "activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values "
								+ "(?," + timezone + ",'0',?,'0',?,?,?,?,?,?)");

				String sql = "delete from back_user_30day where day = '" + day
						+ "' and serverid ='0' and platformid != '0' and channelid='0' and timezone="
						+ timezone + "";
				statement30.addBatch(sql);

				// 写入结果
				for (Map.Entry<String, BackUserDTO> entry : backUserInfoMap30.entrySet()) {
					statement30.setTimestamp(1, time);
					statement30.setString(2, entry.getKey());
					statement30.setInt(3, entry.getValue().getDayUserActive());
					statement30.setInt(4, entry.getValue().getDayBackUser());
					statement30.setInt(5, entry.getValue().getDayVipUserActive());
					statement30.setInt(6, entry.getValue().getDayVipBackUser());
					statement30.setDouble(7, entry.getValue().getDayBackRate());
					statement30.setDouble(8, entry.getValue().getDayVipBackRate());
					statement30.addBatch();
				}
				statement30.executeBatch();
				statement30.getConnection().commit();
			}

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// rs is still null here: Java passes it by value, so getBackUserInfo's assignments
			// never reach this variable.
			closeAllConnection(statement7, statement14, statement30, stmt, rs);
		}
	}

	/**
	 * 计算回流信息, 开服日期晚于 dayIndex 天前时返回 null
	 */
	private Map<String, BackUserDTO> getBackUserInfo(Statement statement, ResultSet rs, String day,
			int dayIndex, String timezone) throws SQLException {
		// dayIndex is negative and counts back from day, so -7 gives the date seven days before
		// day.
		String dayEarly = DateUtil.getFewDaysAgoString(day, dayIndex);
		if (!DateUtil.isOpenedDate(dayEarly)) {
			return null;
		}
		Map<String, BackUserDTO> backUserInfoMap = new HashMap<String, BackUserDTO>();
		BackUserDTO backUserDTO = null;
		// Takes the previous day's last-login snapshot, i.e. each user's last login before the day
		// being measured.
		String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
		// The end of the window's first day. With dayIndex -7, a last login no later than this
		// means the user had no login in the six days before day, so a login on day counts as a
		// return.
		String maxTime = DateUtil.getFewDaysAgoString(day, dayIndex) + " 23:59:59";
		String paramVip;
		// In multi-timezone mode the partition range runs one day past day and eventtime is capped
		// at the end of day in the given timezone. Otherwise only partitions strictly before day
		// are read. In both cases, a VIP is any user with a level-up to afterlevel > 0 since
		// mOpenDate.
		if (is_multi_timezone.equals("true")) {
			String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
			long maxTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
			paramVip = " dt>='" + mOpenDate + "' and dt<='" + dayAfter + "' and eventtime <= "
					+ maxTimestamp + " ";
		} else {
			paramVip = " dt>='" + mOpenDate + "' and dt<'" + day + "' ";
		}

		String removeUserIdCon = "";
		String removeConditiom = "";
		// The left join plus "c.userid is null" drops every user listed in remove_userid_kudu with
		// usertype 1.
		if (remove_userid != null && remove_userid.equals("true")) {// 排除指定用户
			removeUserIdCon = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"
					+ mOpenDate + "' and c.usertype = 1 ";
			removeConditiom = " and c.userid is null ";
		}

		// 日活跃
		rs = statement.executeQuery("select a.platform, count(distinct a.userid) "
				+ "from dayuseractive a " + removeUserIdCon + " where a.dt = '" + day
				+ "' and a.timezone=" + timezone + removeConditiom + "  group by a.platform;");
		// Get-or-create per platform, so a platform missing from a later query keeps that count at
		// 0.
		while (rs.next()) {
			String platform = rs.getString(1);
			backUserDTO = backUserInfoMap.get(platform);
			if (null == backUserDTO) {
				backUserDTO = new BackUserDTO();
				backUserInfoMap.put(platform, backUserDTO);
			}
			backUserDTO.setDayUserActive(rs.getInt(2));
		}
		rs.close();
		rs = null;

		// 日回流
		rs = statement
				.executeQuery("select a.platform,count(distinct a.userid) "
						+ "from (select distinct a.platform, a.userid "
						+ "from dayuseractive a " + removeUserIdCon + " where a.dt = '" + day
						+ "' and a.timezone=" + timezone + removeConditiom + ") as a "
						+ "join (select distinct platform,userid "
						+ "from totaluserlastlogin where dt = '" + dayBefore + "' and timezone="
						+ timezone + " and serverid = 0 and platform > 0 and channel ='0' "
						+ "and lastlogintime<'" + maxTime + "') b "
						+ "on a.userid = b.userid and a.platform = b.platform group by a.platform;");
		while (rs.next()) {
			String platform = rs.getString(1);
			backUserDTO = backUserInfoMap.get(platform);
			if (null == backUserDTO) {
				backUserDTO = new BackUserDTO();
				backUserInfoMap.put(platform, backUserDTO);
			}
			backUserDTO.setDayBackUser(rs.getInt(2));
		}
		rs.close();
		rs = null;

		// 日VIP活跃用户
		rs = statement
				.executeQuery("select a.platform,count(distinct a.userid) "
						+ "from (select distinct a.platform, a.userid "
						+ "from dayuseractive a " + removeUserIdCon + " where a.dt = '" + day
						+ "' and a.timezone=" + timezone + removeConditiom + ") as a "
						+ "join (select distinct platform,userid "
						+ "from viplevelup where " + paramVip + " and afterlevel>0) b "
						+ "on a.userid = b.userid and a.platform = b.platform group by a.platform;");
		while (rs.next()) {
			String platform = rs.getString(1);
			backUserDTO = backUserInfoMap.get(platform);
			if (null == backUserDTO) {
				backUserDTO = new BackUserDTO();
				backUserInfoMap.put(platform, backUserDTO);
			}
			backUserDTO.setDayVipUserActive(rs.getInt(2));
		}
		rs.close();
		rs = null;

		// 日vip回流
		rs = statement
				.executeQuery("select a.platform, count(distinct a.userid) "
						+ "from (select distinct a.platform, a.userid from dayuseractive a " + removeUserIdCon + " where a.dt = '"
						+ day + "' and a.timezone=" + timezone + removeConditiom + ") as a "
						+ "join (select distinct platform,userid from totaluserlastlogin where dt = '"
						+ dayBefore + "' and timezone=" + timezone
						+ " and serverid = 0 and platform > 0 and channel ='0' "
						+ "and lastlogintime<='" + maxTime + "') b "
						+ "on a.userid = b.userid and a.platform = b.platform "
						+ "join (select distinct platform,userid from viplevelup where " + paramVip
						+ " and afterlevel>0) c on a.userid = c.userid and a.platform = c.platform "
						+ "group by a.platform;");
		while (rs.next()) {
			String platform = rs.getString(1);
			backUserDTO = backUserInfoMap.get(platform);
			if (null == backUserDTO) {
				backUserDTO = new BackUserDTO();
				backUserInfoMap.put(platform, backUserDTO);
			}
			backUserDTO.setDayVipBackUser(rs.getInt(2));
		}
		rs.close();
		rs = null;

		// The map is empty when no query returned rows, and the caller then writes nothing for
		// this window.
		return backUserInfoMap;
	}

	/**
	 * Accepts values such as "8", "-5" or "+5.5" and rejects letters, such as "UTC".
	 */
	private static void checkTimezone(String timezone) {
		if (timezone != null && !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
	}

	/**
	 * Expects day, statementId and timezone, and quietly does nothing if the count is wrong or the
	 * day does not parse.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new BackUserDays().selectAndInsertMysql(args[0], args[1], args[2]);
	}

	/**
	 * 回流统计DTO
	 */
	private static final class BackUserDTO {
		/** 日活跃用户数量 */
		private int dayUserActive = 0;

		/** 日回流用户数量 */
		private int dayBackUser = 0;

		/** 日VIP活跃用户数量 */
		private int dayVipUserActive = 0;

		/** 日VIP回流用户数量 */
		private int dayVipBackUser = 0;

		public BackUserDTO() {
			super();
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
		 * Returns 0 when there are no active users. For example, 40 returning out of 200 active
		 * gives 0.2.
		 */
		public double getDayBackRate() {
			return this.dayUserActive == 0 ? 0f : this.dayBackUser * 1.0 / this.dayUserActive;
		}

		/**
		 * Returns 0 when there are no VIP active users, otherwise VIP returning divided by VIP
		 * active.
		 */
		public double getDayVipBackRate() {
			return this.dayVipUserActive == 0 ? 0f
					: this.dayVipBackUser * 1.0 / this.dayVipUserActive;
		}

		@Override
		public String toString() {
			return "BackUserDTO [dayUserActive=" + dayUserActive + ", dayBackUser=" + dayBackUser
					+ ", dayVipUserActive=" + dayVipUserActive + ", dayVipBackUser="
					+ dayVipBackUser + "]";
		}
	}
}
