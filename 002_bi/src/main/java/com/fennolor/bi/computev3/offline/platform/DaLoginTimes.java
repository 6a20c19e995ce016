/*
 * Counts, per platform for one day, the total login events, the distinct users who logged in, and
 * the average logins per user, and stores them in da_logintimes. A single grouped query reads
 * userlogin, optionally dropping users listed for removal. The results go into one batch that
 * first deletes the day's platform-level rows for the timezone, then inserts one row per platform,
 * then commits.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.NumberUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算指定天平台的用户登陆次数指标
 */
public class DaLoginTimes extends SQLBase {

	/** 计算日志 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);
		// timezone is spliced into the SQL strings, so it must be a signed decimal number; null
		// passes.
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
			// Event timestamps are bounded by the local day in the given timezone, and the
			// partitions on either side of it are also scanned so events stored under a
			// neighbouring dt are not lost.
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
			stmt = getBigDataStatement(statementId);
			// count(a.userid) counts each login row, while count(distinct a.userid) counts users.
			rs = stmt
					.executeQuery("select a.platform, count(a.userid), count(distinct a.userid) "
							+ "from userlogin a "
							+ deft
							+ " where "
							+ where
							+ wherestr
							+ " group by a.platform order by a.platform");

			// timezone is inlined into the values list; the placeholders are day, platform, total,
			// users and average.
			preparedStatement = getMysqlStatement("insert into da_logintimes (day,timezone,platformid,totaltimes,usernums,averagetimes) "
					+ "values (?,"
					+ timezone
					+ ",?,?,?,?)");

			// 删除mysql中当天已存在的数据
			String sql = "delete from da_logintimes where day = '" + day
					+ "' and serverid = 0 "
					+ "and channelid = 0 and platformid != 0" + " and timezone="
					+ timezone + "";
			// Queued first so the inserts replace earlier rows for the same day instead of adding
			// to them.
			preparedStatement.addBatch(sql);

			// 写入rs结果集
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				// 平台,登陆次数,登陆用户数,平均登陆次数
				preparedStatement.setTimestamp(1, time);
				preparedStatement.setInt(2, rs.getInt(1));
				preparedStatement.setLong(3, rs.getLong(2));
				preparedStatement.setInt(4, rs.getInt(3));
				// The total is rounded by NumberUtil and then divided by the user count. For
				// example, 30 logins by 12 users gives 2.5.
				preparedStatement.setDouble(5, NumberUtil
						.doubleKeepTwoNumber(rs.getLong(2) * 1.0)
						/ rs.getInt(3));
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
	 * Needs day, statementId and timezone; any other argument count, or an unparsable day, ends
	 * without work.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new DaLoginTimes().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
