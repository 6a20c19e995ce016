/*
 * Computes one day's login totals across all servers, channels and platforms and stores them in
 * da_logintimes. selectAndInsertMysql builds a filter from SQLBase settings and runs one count
 * query through the big-data statement. It then writes each result row into a MySQL batch that
 * begins with a delete for the same day and timezone, so rerunning a day replaces its row.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.NumberUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaLoginTimes extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", dt, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// The timezone is spliced unquoted into SQL text below, so a non-numeric value is rejected
		// before any statement is opened.
		checkTimezone(timezone);

		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet bigDataResultSet = null;

		try {
			StringBuilder tmpSelect = new StringBuilder();
			StringBuilder tmpCondition = new StringBuilder();

			// The left join plus the null test keeps only users that have no usertype 1 row in
			// remove_userid_kudu since mOpenDate.
			if (remove_userid != null && remove_userid.equals("true")) {
				tmpSelect.append(" left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ");
				tmpCondition.append(" and c.userid is null ");
			}

			String dtCondition = "";
			// Here the dt partitions one day before and one day after are also read. eventtime
			// then narrows the rows to local 00:00:00 through 23:59:59 of dt in the given
			// timezone.
			if (is_multi_timezone.equals("true")) {
				String dtStart = DateUtil.getFewDaysAgoString(dt, -1);
				String dtEnd = DateUtil.getFewDaysAgoString(dt, 1);
				long timestampStart = TimeUtil.strToTimestamp(dt + " 00:00:00", timezone);
				long timestampEnd = TimeUtil.strToTimestamp(dt + " 23:59:59", timezone);
				dtCondition = " a.dt >= '" + dtStart + "' and a.dt <= '" + dtEnd + "' and a.eventtime >= " + timestampStart + " and a.eventtime <= " + timestampEnd + " ";
			} else {
				dtCondition = " a.dt = '" + dt + "' ";
			}

			bigDataStatement = getBigDataStatement(statementId);
			bigDataResultSet = bigDataStatement.executeQuery("select count(a.userid), count(distinct a.userid) from userlogin a " + tmpSelect.toString() + " where " + dtCondition + tmpCondition.toString());

			mysqlStatement = getMysqlStatement("insert into da_logintimes (day,timezone,serverid,channelid,platformid,totaltimes,usernums,averagetimes) values (?,"+timezone+",?,?,?,?,?,?)");
			// This delete is queued ahead of the inserts, so the batch clears this day's earlier
			// all-zero row before adding the new one.
			mysqlStatement.addBatch("delete from da_logintimes where day = '" + dt + "' and serverid = 0 and channelid = 0 and platformid = 0 and timezone="+timezone+"");

			Timestamp nowDate = new Timestamp(DateUtil.getDay(dt).getTime());
			while (bigDataResultSet.next()) {
				int pos = 1;
				mysqlStatement.setTimestamp(pos++, nowDate);
				mysqlStatement.setInt(pos++, 0);
				mysqlStatement.setInt(pos++, 0);
				mysqlStatement.setInt(pos++, 0);
				mysqlStatement.setLong(pos++, bigDataResultSet.getLong(1));
				// Zero distinct users becomes 1 to avoid dividing by zero, and that 1 is also what
				// gets stored as usernums.
				int divisor = (bigDataResultSet.getInt(2) == 0) ? 1 : bigDataResultSet.getInt(2);
				mysqlStatement.setInt(pos++, divisor);
				// For example, 250 logins by 100 users gives 2.5. The two-digit rounding is
				// applied to the total, before the division.
				mysqlStatement.setDouble(pos++, NumberUtil.doubleKeepTwoNumber(bigDataResultSet.getLong(1) * 1.0) / divisor);
				mysqlStatement.addBatch();
			}

			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, bigDataResultSet);
		}
	}

	private static void checkTimezone(String timezone) {
		try {
			new BigDecimal(timezone);
		} catch (NumberFormatException | NullPointerException e) {
			throw new IllegalArgumentException("timezone must be numeric: " + timezone, e);
		}
	}

	/**
	 * Takes day, statement id and timezone; any other argument count or an unparseable day returns
	 * silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new DaLoginTimes().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
