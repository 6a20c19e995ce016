/*
 * Groups one local day's addcash rows by server, add type and amount, and writes each amount's row
 * count and summed cash to total_cash. A single big-data query feeds a MySQL batch row by row. The
 * batch deletes the day's rows for the timezone first, then inserts, and one commit ends the run.
 */
package com.fennolor.bi.compute_timezone.offline.server;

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

public class TotalCash extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigdataStatement = null;
		ResultSet totalResult = null;
		// Neighbouring days widen the dt filter one day each way; the eventtime bounds below then
		// keep only the local day.
		String dayBeforeDay = DateUtil.getFewDaysAgoString(day, -1);
		String dayAfterDay = DateUtil.getFewDaysAgoString(day, 1);
		long dayStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long dayEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		String timezoneNumber = new BigDecimal(timezone.trim()).toPlainString();
		try {
			bigdataStatement = getBigDataStatement(statementId);
			// Because cashadd is a grouping column, each row holds one distinct amount: three adds
			// of 30 of one type on a server give cash 30, count 3 and sum 90.
			totalResult = bigdataStatement.executeQuery("select serverid,addtype,cashadd,count(1),sum(cashadd) from addcash where dt >= '" 
					+ dayBeforeDay + "' and dt <= '" + dayAfterDay  + "' and eventtime >= " + dayStartTime 
					+ " and eventtime <= " +  dayEndTime + " group by addtype,cashadd,serverid");
			mysqlStatement = getMysqlStatement("insert into total_cash (day,timezone,serverid,addtype,cash,cashcount,total_cash) values (?," + timezoneNumber + ",?,?,?,?,?)");
			// Queued before the inserts, so a rerun for the day and timezone replaces rows with
			// serverid other than '0' and platformid and channelid '0'.
			mysqlStatement.addBatch("delete from total_cash where day = '" + day + "' and timezone = " + timezoneNumber + " and channelid = '0' and platformid = '0' and serverid != '0' ");
			Timestamp parseDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (totalResult.next()) {
				mysqlStatement.setTimestamp(1, parseDay);
		        mysqlStatement.setString(2, totalResult.getString(1));
		        mysqlStatement.setString(3, totalResult.getString(2));
		        mysqlStatement.setInt(4, totalResult.getInt(3));
		        mysqlStatement.setInt(5, totalResult.getInt(4));
		        mysqlStatement.setLong(6, totalResult.getLong(5));
		        mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigdataStatement, totalResult);
		}
	}
	
	/**
	 * Expects day, statementId and timezone; a wrong count, or a day DateUtil.getDay cannot parse,
	 * returns without work.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return ;
		}
		new TotalCash().selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
