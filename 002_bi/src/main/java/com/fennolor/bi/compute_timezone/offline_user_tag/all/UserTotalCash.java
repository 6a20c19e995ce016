/*
 * Sums, per tag, the cash added during one day in the given timezone and stores the totals in
 * total_cash_tag, with server, channel and platform all '0'. The day becomes inclusive eventtime
 * bounds for a single grouped big-data query. Each result row is added as an insert to a batch
 * that starts with a delete of that day, and the batch is committed.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserTotalCash extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement preparedStatement = null;
		Statement bigDataStatement = null;
		ResultSet rs = null;

		// Only checks that the value parses as a BigDecimal, which throws NumberFormatException
		// otherwise; the original untrimmed string is what gets spliced into the SQL.
		timezone = numericTimezone(timezone);
		// Offset 0 sends day through the same helper as startTime and endTime, so all three date
		// strings share one form.
		day = DateUtil.getFewDaysAgoString(day, 0);

		// The dt window runs from the day before to the day after, and only the eventtime bounds
		// limit rows to the day itself, so rows for the day stored under a neighbouring dt are
		// still scanned.
		String startTime = DateUtil.getFewDaysAgoString(day, -1);
		String endTime = DateUtil.getFewDaysAgoString(day, 1);

		long timeStamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long timeStamp1 = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

		try {


			// The left join keeps cash rows whose user has no tag row; these sum into a null tag
			// group.
			String HIVE_ADD_CASH_USER = "select t.tagvalue, sum(a.cashadd) from addcash a " +
					"left join tag t on a.userid = t.id  where a.dt >= '" + startTime + "' and a.dt <= '" + endTime + "' and a.eventtime >=" + timeStamp + " and a.eventtime <=" + timeStamp1 + " group by t.tagvalue";



			bigDataStatement = getBigDataStatement(statementId);

			rs = bigDataStatement.executeQuery(HIVE_ADD_CASH_USER);

			String INSERT_ADD_CASH = "insert into total_cash_tag (day,timezone,serverid,channelid,platformid,tagvalue,total_cash) values (?," + timezone + ",'0','0','0',?,?)";

			preparedStatement = getMysqlStatement(INSERT_ADD_CASH);

			String deleteSql = "delete from total_cash_tag where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid = '0' and " +
					"timezone=" + timezone + "";

			// Queued ahead of the inserts so a rerun of the day replaces its rows instead of
			// adding duplicates.
			preparedStatement.addBatch(deleteSql);

			Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(day).getTime());

			while (rs.next()) {
				String tagValue;
				// The null tag group is stored under "Unknown".
				if (rs.getString(1) == null) {
					tagValue = "Unknown";
				}else{
					tagValue = rs.getString(1);
				}
				preparedStatement.setTimestamp(1, dayTimestamp);
				preparedStatement.setString(2, tagValue);
				preparedStatement.setLong(3, rs.getLong(2));
				preparedStatement.addBatch();
			}

			preparedStatement.executeBatch();
			// Reached only when the batch succeeds; an exception leaves the finally block to close
			// resources without a commit.
			preparedStatement.getConnection().commit();


			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {

			closeAllConnection(preparedStatement, bigDataStatement,  rs);
		}

	}

	private static String numericTimezone(String timezone) {
		new BigDecimal(timezone);
		return timezone;
	}

	public static void main(String[] args) throws Exception {

		// Needs exactly three arguments and a day DateUtil.getDay accepts; otherwise it exits
		// silently.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserTotalCash().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
