/*
 * Computes a three-day retention figure for all servers, channels and platforms together. It
 * counts distinct users active two days before the given day, then counts how many of them are
 * active again on the given day. It writes both counts and their ratio to MySQL, keyed on the
 * earlier day. Cohort days before the open date end the run without touching MySQL.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveUserThirdLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement preparedStatement = null;
		Statement presto = null;
		ResultSet beforeActiveUser = null;
		ResultSet afterActiveUser = null;

		// A negative count moves back in time, so day D gives D minus 2, and that day together
		// with D spans three days.
		String beforeDay = DateUtil.getFewDaysAgoString(day, -2);

		if(! DateUtil.isOpenedDate(beforeDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}

		
		try {
			String kuduSql = "";
			String and = "";
			// With remove_userid set to "true", the left join plus "c.userid is null" drops users
			// listed in remove_userid_kudu with usertype 1 from the open date on; this filter
			// applies only to the cohort, and the inner join below limits returning users to that
			// filtered cohort.
			if (null != remove_userid && remove_userid.equals("true")) {
				kuduSql = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate
						+ "' and c.usertype = 1 ";
				and = " and c.userid is null ";
			}

			presto = getBigDataStatement(statementId);
			beforeActiveUser = presto.executeQuery("select count(distinct a.userid) from dayuseractive a " + kuduSql
					+ " where a.dt = '" + beforeDay + "' and a.timezone=" + timezone + and);
			Integer beforeNum = 0;
			// The count query yields one row, and the loop keeps its value; the count stays zero
			// if no row comes back.
			while (beforeActiveUser.next()) {
				beforeNum = beforeActiveUser.getInt(1);
			}

			afterActiveUser = presto
					.executeQuery("select count(distinct a.userid) from (select distinct a.userid from dayuseractive a " + kuduSql
							+ " where a.dt = '" + beforeDay + "' and a.timezone=" + timezone + and + ") as a "
							+ "inner join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b on a.userid = b.userid");

			Integer afterNum = 0;
			while (afterActiveUser.next()) {
				afterNum = afterActiveUser.getInt(1);
			}

			// insert

			preparedStatement = getMysqlStatement(
					"insert into active_user_third_left " + "(day,timezone,serverid,channelid,platformid,beforenum,"
							+ "afternum,active_user_third_left) values (?," + timezone + ",?,?,?,?,?,?)");
			// Matches only the row for this cohort day and timezone with server, channel and
			// platform ids of '0'. It is queued ahead of the insert, so a rerun replaces that row.
			String deleteSql = "delete from active_user_third_left where day = '" + beforeDay + "' "
					+ "and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "";

			preparedStatement.addBatch(deleteSql);
			java.sql.Timestamp theTimeStamp = new java.sql.Timestamp(DateUtil.getDay(beforeDay).getTime());

			// No row is written for an empty cohort, which also keeps the division off zero; for
			// example, 400 cohort users with 100 returning give 0.25.
			if (beforeNum > 0) {
				preparedStatement.setTimestamp(1, theTimeStamp);
				preparedStatement.setString(2, "0");
				preparedStatement.setString(3, "0");
				preparedStatement.setString(4, "0");
				preparedStatement.setInt(5, beforeNum);
				preparedStatement.setInt(6, afterNum);
				preparedStatement.setFloat(7, ComputeUtil.retainFourDecimal((float) afterNum / (float) beforeNum));

				preparedStatement.addBatch();
			}

			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			closeAllConnection(preparedStatement, presto, beforeActiveUser, afterActiveUser);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			ActiveUserThirdLeft afu = new ActiveUserThirdLeft();
			afu.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
