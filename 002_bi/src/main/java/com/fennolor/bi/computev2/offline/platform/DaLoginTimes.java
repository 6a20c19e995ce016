/*
 * Counts logins per platform for one day and writes them to da_logintimes. One grouped query on
 * userlogin, run over the big-data connection, returns the number of login rows and of distinct
 * users for each platform. Each result row becomes a batched insert that follows a queued delete
 * of the day's platform rows for the timezone, and the whole batch is committed at once.
 */
package com.fennolor.bi.computev2.offline.platform;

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

public class DaLoginTimes extends SQLBase {

	private static final Logger	LOGGER	= LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String currUseDay, String kuduStatementIndex, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", currUseDay, kuduStatementIndex, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement kuduStatement = null;
		ResultSet kuduResultSet = null;
		try {
			String joinTable = "";
			String whereCondition = "";
			// Excludes users with a usertype 1 entry in remove_userid_kudu since mOpenDate by
			// means of a left join and an is-null test.
			if (remove_userid != null && remove_userid.equals("true")) {
				joinTable = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate
						+ "' and c.usertype = 1 ";
				whereCondition = " and c.userid is null ";
			}
			String sql = null;
			// When timezone-aware, the dt range is widened by one day on each side and eventtime
			// narrows it to 00:00:00–23:59:59 of currUseDay in that timezone, so logins of the
			// local day held in neighbouring partitions still count. Otherwise only dt =
			// currUseDay is read.
			if (is_multi_timezone.equals("true")) {
				String currUseDayAgo1 = DateUtil.getFewDaysAgoString(currUseDay, -1);
				String currUseDayAdd1 = DateUtil.getFewDaysAgoString(currUseDay, 1);
				long timestampStart = TimeUtil.strToTimestamp(currUseDay + " 00:00:00", timezone);
				long timestampEnd = TimeUtil.strToTimestamp(currUseDay + " 23:59:59", timezone);
				sql = "select a.platform, count(a.userid), count(distinct a.userid) from userlogin a " + joinTable
						+ " where  a.dt >= '" + currUseDayAgo1 + "' and a.dt <= '" + currUseDayAdd1 + "' and a.eventtime >= "
						+ timestampStart + " and a.eventtime <= " + timestampEnd + " " + whereCondition
						+ " group by a.platform order by a.platform";
			} else {
				sql = "select a.platform, count(a.userid), count(distinct a.userid) from userlogin a " + joinTable
						+ " where  a.dt = '" + currUseDay + "' " + whereCondition + " group by a.platform order by a.platform";
			}

			kuduStatement = getBigDataStatement(kuduStatementIndex);
			kuduResultSet = kuduStatement.executeQuery(sql);

			mysqlStatement = getMysqlStatement("insert into da_logintimes (day,timezone,platformid,totaltimes,usernums,averagetimes) values (?,"
					+ timezone + ",?,?,?,?)");
			// Queued ahead of the inserts so a rerun for the same day and timezone replaces the
			// platform rows instead of adding to them.
			mysqlStatement.addBatch("delete from da_logintimes where day = '" + currUseDay
					+ "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone=" + timezone + "");
			Timestamp currTimestamp = new Timestamp(DateUtil.getDay(currUseDay).getTime());
			while (kuduResultSet.next()) {
				mysqlStatement.setTimestamp(1, currTimestamp);
				mysqlStatement.setLong(2, kuduResultSet.getLong(1));
				mysqlStatement.setLong(3, kuduResultSet.getLong(2));
				mysqlStatement.setInt(4, kuduResultSet.getInt(3));
				// Average logins per user: the login row count, passed through
				// NumberUtil.doubleKeepTwoNumber, divided by the number of distinct users.
				mysqlStatement.setDouble(5, NumberUtil.doubleKeepTwoNumber(kuduResultSet.getLong(2) * 1.0)
						/ kuduResultSet.getInt(3));
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, kuduStatement, kuduResultSet);
		}
	}

	/**
	 * Needs exactly day, statement index and timezone, and returns silently if the count is wrong
	 * or the day does not parse.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		DaLoginTimes daLoginTimes = new DaLoginTimes();
		daLoginTimes.selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
