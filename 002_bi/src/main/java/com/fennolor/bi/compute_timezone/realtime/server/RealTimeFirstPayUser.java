/*
 * Counts, per server, the users who pay on one day and have no earlier payuser record in the given
 * timezone. The scan window depends on the inherited is_multi_timezone flag. Each payer is
 * attributed to the first server they paid on, and the counts replace the day's per-server rows in
 * realtime_first_pay_user in one committed batch.
 */
package com.fennolor.bi.compute_timezone.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeFirstPayUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_first_pay_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// A non-numeric timezone makes BigDecimal throw before it is used in the join or the
		// insert.
		timezone = requireNumber(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement readMysqlStatement = null;
		ResultSet rs = null;

		try {
			// payers today who have no payuser record between the open date and this day, counted by first server
			String whereSql;
			String orderBy;
			// is_multi_timezone and mOpenDate are inherited from SQLBase. When the flag is exactly
			// "true", the window is the local day in timezone by eventtime, with logday widened to
			// the neighbouring days.
			if (is_multi_timezone.equals("true")) {
				String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

				long curStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long curEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				orderBy = " eventtime ";
				whereSql = " logday >=" + startDay + " and logday <=" + endDay + " and eventtime >=" + curStartTime
						+ " and eventtime <=" + curEndTime + " ";

			} else {
				// Any other flag value scans the single logday equal to day without dashes and
				// orders servers by logtime. In that case timezone affects only the payuser join
				// and the insert.
				String curDay = day.replaceAll("-", "");
				orderBy = " logtime ";
				whereSql = " logday = " + curDay + " ";
			}

			// No cashadd > 0 filter is applied here, so every realtime_addcash row in the window
			// counts as paying. The payuser range is mOpenDate inclusive to day exclusive, so a
			// record created on day itself does not exclude the user.
			String sqlStr = "select a.serverid, count(distinct a.userid) from "
					+ " (select substring_index(group_concat(distinct serverid order by " + orderBy
					+ "),',',1) as serverid, userid from realtime_addcash where " + whereSql
					+ " group by userid) a " + "left join payuser b on a.userid = b.userid and b.createday >='" + mOpenDate 
					+ "' and b.createday < '" + day + "' and b.timezone = " + timezone + " where b.userid is null group by a.serverid";
			readMysqlStatement = getMysqlReadStatement(sqlStr);
			rs = readMysqlStatement.executeQuery();

			String insertSql = "insert into " + TABLE 
					+ " (day, timezone, serverid, channelid, platformid, first_pay_user) values (?," + timezone
					+ ",?,'0','0',?)";

			insertStatement = getMysqlStatement(insertSql);

			// The delete is batched before the inserts, so a rerun replaces this day and timezone;
			// serverid '0' rows are kept.
			insertStatement.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone
					+ " and channelid = '0' and platformid = '0' and serverid != '0' ");

			Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());

			while (rs.next()) {
				insertStatement.setTimestamp(1, dayTime);
				insertStatement.setString(2, rs.getString(1));
				// Binds the first-pay count for the server taken from column 1.
				insertStatement.setInt(3, rs.getInt(2));
				insertStatement.addBatch();
			}

			insertStatement.executeBatch();
			insertStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(readMysqlStatement, insertStatement, rs);
		}
	}

	/**
	 * Returns value unchanged; the BigDecimal only confirms it parses.
	 */
	private static String requireNumber(String value) {
		new BigDecimal(value);
		return value;
	}

	public static void main(String[] args) throws Exception {
		// Returns quietly unless there are three arguments and the first parses as a day.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		
		RealTimeFirstPayUser obj = new RealTimeFirstPayUser();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
