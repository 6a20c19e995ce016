/*
 * Sums positive payment amounts into five-minute slots of one local day in a given UTC offset and
 * rewrites that day's all-scope rows in realtime_cashadd. The method bounds the scan by logday
 * partitions and epoch times and groups the sum by shifted slot. It then queues a delete followed
 * by one insert per slot in a single batch and commits it.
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

public class RealTimeCashAdd extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	static private final String TABLE = "realtime_cashadd";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPreparedStatement = null;
		PreparedStatement selectPreparedStatement = null;
		ResultSet selectResultSet = null;
		
		String dayLast = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String dayNext = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
		String timeZoneValue = new BigDecimal(timeZone.trim()).toPlainString();
		String dayValue = new java.sql.Date(DateUtil.getDay(day).getTime()).toString();
		
		try {
			// floor(eventtime/300)*300 snaps each event to the start of its slot, e.g. 1454400179
			// becomes 1454400000. The interval then moves the rendered time by (zone-8) hours, so
			// zone 5.5 shifts it by -150 minutes.
			selectPreparedStatement = getMysqlReadStatement("select date_add(from_unixtime(floor(eventtime/300)*300),interval (("+timeZoneValue+"-8)*60) minute) as fiveMinute, sum(cashadd) from realtime_addcash where logday >= "+dayLast+" and logday <= "+dayNext
					+" and eventtime >= "+startTime+" and eventtime <= "+endTime+" and cashadd > 0 group by fiveMinute");
			selectResultSet = selectPreparedStatement.executeQuery();
			insertPreparedStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,cashadd) values (?,"+timeZoneValue+",?,?,?,?,?)");
			insertPreparedStatement.addBatch("delete from "+TABLE+" where day = '"+dayValue+"' and timezone = "+timeZoneValue+" and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp dayTimeStamp = new Timestamp(DateUtil.getDay(day).getTime());
			
			// Slots with no positive payment produce no group and so get no row.
			while (selectResultSet.next()) {
				insertPreparedStatement.setTimestamp(1, dayTimeStamp);
				// The slot label is the HH:mm part of the shifted datetime, e.g. 2016-02-02
				// 21:55:00 gives 21:55.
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
		// Runs only with exactly three arguments (day, statement id, zone) and a day that DateUtil
		// can parse; otherwise it exits without touching the table.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCashAdd().selectAndInsertMysql(args[0], args[1],args[2]);	
		}
	}
}
