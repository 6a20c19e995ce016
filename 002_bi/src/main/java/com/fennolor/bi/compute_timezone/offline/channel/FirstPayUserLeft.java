/*
 * Writes, for one run day and timezone, how many users who paid on each of a range of earlier days
 * are active on the run day, split by tagvalue and channel, into firstpay_user_left. Each offset
 * in days yields one cohort day and one big-data query. All result rows go into a single MySQL
 * batch that starts with a delete of the run day's channel rows.
 */
package com.fennolor.bi.compute_timezone.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 付费玩家在多个间隔天数下的留存人数（按渠道）
 * 
 */
public class FirstPayUserLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * The offsets cover every day from 1 to 59, then every 30 days from 89 to 359, then every 60
	 * days from 419 to 719, 75 in all.
	 */
	private static final int[] days = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
			57, 58, 59, 89, 119, 149, 179, 209, 239, 269, 299, 329, 359, 419, 479, 539, 599, 659, 719 };

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Normalises the timezone through int parsing, so "+08" becomes "8", while "5.5" or null
		// throws NumberFormatException before any connection opens.
		timezone = String.valueOf(Integer.parseInt(timezone));
		TimeUtil timer = new TimeUtil();

		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet payUserResult = null;
		try {
			bigDataStatement = getBigDataStatement(statementId);
			mysqlStatement = getMysqlStatement("insert into firstpay_user_left(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?,?,?)");
			mysqlStatement.addBatch("delete from firstpay_user_left where logdate = '" + day + "' and timezone = " + timezone + " and serverid='0' and channelid!='0' and platformid='0'");

			for (int i = 0; i < days.length; i++) {
				String loginDayStr = DateUtil.getFewDaysAgoString(day, -days[i]);
				// Cohort days before the open date are skipped with no query; for offset 7 the
				// cohort is seven days before day and is stored as createdate.
				if (DateUtil.isOpenedDate(loginDayStr)) {
					// Inner join on userid; grouping by tagvalue as well means one channel can
					// yield several rows per cohort day.
					payUserResult = bigDataStatement.executeQuery("select b.tagvalue, a.channel, count(distinct a.userid) from ( " + "select distinct channel, userid from payuser "
							+ "where dt = '" + loginDayStr + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0')a " + " inner join ("
							+ "select distinct tagvalue, userid from dayuseractive " + "where dt = '" + day + "' and timezone = " + timezone + ") b" + " on a.userid = b.userid group by b.tagvalue, a.channel");
					while (payUserResult.next()) {
						mysqlStatement.setString(1, day);
						mysqlStatement.setInt(2, Integer.parseInt(timezone));
						mysqlStatement.setString(3, payUserResult.getString(1));
						mysqlStatement.setString(4, "0"); // server
						mysqlStatement.setString(5, payUserResult.getString(2)); // channel
						mysqlStatement.setString(6, "0"); // platform
						mysqlStatement.setString(7, loginDayStr);
						mysqlStatement.setInt(8, payUserResult.getInt(3)); // num
						mysqlStatement.addBatch();
					}
				}
			}

			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, payUserResult);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new FirstPayUserLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
