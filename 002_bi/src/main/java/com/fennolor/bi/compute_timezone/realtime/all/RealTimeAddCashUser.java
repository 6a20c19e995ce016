/*
 * Counts, for one local day in a given UTC offset, how many users made their first positive
 * payment of that day in each five-minute slot, and rewrites that day's all-scope rows in
 * realtime_addcash_user. selectAndInsertMysql works out the partition window and the epoch bounds
 * of the day and reads the grouped counts. It then queues a delete and one insert per slot in a
 * single batch and commits it. main runs it from the command line.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	static private final String TABLE = "realtime_addcash_user";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPreparedStatement = null;
		PreparedStatement selectPreparedStatement = null;
		ResultSet selectResultSet = null;
		
		// Partitions one day either side are scanned because a local day in another zone spans two
		// logday values, and the eventtime bounds below cut the scan back to the exact day. Both
		// values are compact, e.g. 20160201 and 20160203 for 2016-02-02.
		String dayLast = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String dayNext = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
		// BigDecimal trims and normalises the offset and throws NumberFormatException on
		// non-numeric input before any SQL text is built. toPlainString avoids exponent notation,
		// so "5.5" stays 5.5.
		String timeZoneValue = new BigDecimal(timeZone.trim()).toPlainString();
		String dayValue = new java.sql.Date(DateUtil.getDay(day).getTime()).toString();
		try {
			// Each user is counted once, in the five-minute bucket of their earliest payment
			// (cashadd above zero) of the day. The interval shifts from UTC+8 to the requested zone, e.g. zone 0 moves a
			// bucket back 8 hours.
			selectPreparedStatement = getMysqlReadStatement("select date_add(from_unixtime(floor(eventtime/300)*300),interval (("+timeZoneValue+"-8)*60) minute) as fiveMinute, count(distinct c.userid) from (select min(eventtime) as eventtime,userid from realtime_addcash where cashadd > 0 and logday >="+dayLast
					+" and logday <="+dayNext+" and eventtime >="+startTime+" and eventtime <="+endTime+" group by userid)c group by fiveMinute");
			selectResultSet = selectPreparedStatement.executeQuery();
			insertPreparedStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,addcash_user) values (?,"+timeZoneValue+",?,?,?,?,?)");
			// The delete is queued before the row inserts, so executeBatch runs it first and the
			// commit covers both. A rerun replaces the day's rows, and a day with no payments
			// still clears them.
			insertPreparedStatement.addBatch("delete from "+TABLE+" where day = '"+dayValue+"' and timezone = "+timeZoneValue+" and serverid = '0' and channelid = '0' and platformid = '0'");
			
			Timestamp dayTimeStamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (selectResultSet.next()) {
				insertPreparedStatement.setTimestamp(1, dayTimeStamp);
				// Column 1 is a datetime such as 2016-02-02 13:05:00, and characters 11 to 16 give
				// the slot label 13:05.
				insertPreparedStatement.setString(2, selectResultSet.getString(1).substring(11, 16));
				insertPreparedStatement.setString(3, "0");
				insertPreparedStatement.setString(4, "0");
				insertPreparedStatement.setString(5, "0");
				insertPreparedStatement.setInt(6, selectResultSet.getInt(2));
				insertPreparedStatement.addBatch();
			}

			insertPreparedStatement.executeBatch();
			insertPreparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectPreparedStatement, insertPreparedStatement, selectResultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		/*
		 *example:  RealTimeAddCashUser  2016-02-02 4377 8
		 */
	
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			// Runs only with exactly three arguments and a day that DateUtil can parse; otherwise
			// it returns without touching the table.
			new RealTimeAddCashUser().selectAndInsertMysql(args[0], args[1],args[2]);	
		}
	}
}
