/*
 * Computes, per platform and optionally per country tag, the total play time and distinct users
 * from logouts on one day, with the average per user, and stores them in da_playtime. Filters for
 * timezone and for removed users are built first, then one grouped query runs. A single batch
 * deletes the day's platform-level rows for the timezone, inserts one row per result group, and
 * commits.
 */
package com.fennolor.bi.computev3.offline.platform;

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
 * 计算指定天平台的用户在线时长指标
 */
public class DaPlaytime extends SQLBase {

	/** 计算日志 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);
		// Because timezone is concatenated into SQL, only signed decimal numbers pass; null is
		// allowed.
		checkTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			String deft = "";
			String wherestr = "";

			if (remove_userid != null && remove_userid.equals("true")) {// 排除指定用户
				deft = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"
						+ mOpenDate + "' and c.usertype = 1 ";
				wherestr = " and c.userid is null ";
			}

			String where = "";
			// Bounds eventtime to the local day in the given timezone and scans the dt partitions
			// one day either side of it.
			if (is_multi_timezone.equals("true")) {
				String dateMin = DateUtil.getFewDaysAgoString(day, -1);
				String dateMax = DateUtil.getFewDaysAgoString(day, 1);
				long minTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00",
						timezone);
				long maxTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59",
						timezone);
				where = " a.dt >= '" + dateMin + "' and a.dt <= '" + dateMax
						+ "' and a.eventtime >= " + minTimestamp
						+ " and a.eventtime <= " + maxTimestamp + " ";
			} else {
				where = " a.dt = '" + day + "' ";
			}

			// 是否按国家统计
			String choice_str = "";
			String deft_str = "";
			// With country breakdown on, each user's tag from the open date through day is joined,
			// and users without one fall under a fixed placeholder label. Otherwise the constant
			// 'nation' yields one group per platform.
			if (ifornot_country.equals("true")) {
				choice_str = " ifnull(b.tagvalue, '未知') as tagvalue ";
				deft_str = " left join (select id,tagvalue from tag where dt >= '"
						+ mOpenDate
						+ "' and dt <= '"
						+ day
						+ "') as b on a.userid = b.id ";
			} else {
				choice_str = " 'nation' as tagvalue ";
			}

			// 获取平台用户登出和在线时长
			stmt = getBigDataStatement(statementId);
			// Groups by the tag alias and platform, summing playtime and counting distinct users.
			rs = stmt
					.executeQuery("select "
							+ choice_str
							+ ", a.platform, sum(a.playtime), count(distinct a.userid) from userlogout a "
							+ deft_str + deft + " where " + where + wherestr
							+ " group by tagvalue, a.platform");

			// Placeholders are day, tag, platform, total play time, user count and average;
			// timezone is inlined.
			preparedStatement = getMysqlStatement("insert into da_playtime (day, timezone, tagvalue,"
					+ " platformid, sumplaytime, useridnum, da_playtime) values (?,"
					+ timezone + ",?,?,?,?,?)");

			// 删除mysql中当天已存在的数据
			String sql = "delete from da_playtime where day = '"
					+ day
					+ "' "
					+ "and serverid = '0' "
					+ "and channelid = '0' "
					+ "and platformid != '0' and timezone=" + timezone + "";
			// Runs ahead of the inserts in the same batch, so rerunning a day overwrites rather
			// than duplicates.
			preparedStatement.addBatch(sql);

			// 写入rs结果集
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				preparedStatement.setTimestamp(1, time);
				preparedStatement.setString(2, rs.getString(1));
				preparedStatement.setInt(3, rs.getInt(2));
				preparedStatement.setLong(4, rs.getLong(3));
				preparedStatement.setInt(5, rs.getInt(4));
				// This is long division, so it truncates. For example, 1000 seconds over 3 users
				// stores 333.
				preparedStatement.setLong(6, rs.getLong(3) / rs.getInt(4));
				preparedStatement.addBatch();
			}

			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, stmt, rs);
		}
	}

	private static void checkTimezone(String timezone) {
		if (timezone != null && !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
	}

	/**
	 * Takes day, statementId and timezone; it returns silently on a wrong argument count or an
	 * unparsable day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new DaPlaytime().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
