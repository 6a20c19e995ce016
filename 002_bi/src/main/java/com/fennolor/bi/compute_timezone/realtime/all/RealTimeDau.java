/*
 * Counts, for one local day in a given UTC offset, how many users became active for the first time
 * that day in each five-minute slot, and rewrites that day's all-scope rows in realtime_dau. Each
 * user is placed only in the slot of their earliest realtime_activeuser event inside the day, so
 * the slot values add up to the day's distinct active users. The rows are replaced through one
 * committed batch that deletes first and then inserts one row per slot.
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

public class RealTimeDau extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	static private final String TABLE = "realtime_dau";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPreparedStatement = null;
		PreparedStatement selectPreparedStatement = null;
		ResultSet selectResultSet = null;
		String dayLast = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String dayNext = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		
		// The bounds come from the day's 00:00:00 and 23:59:59 in the requested zone and are
		// compared directly with eventtime in the query.
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
		String timeZoneValue = new BigDecimal(timeZone.trim()).toPlainString();
		String dayValue = new java.sql.Date(DateUtil.getDay(day).getTime()).toString();
		
		try {
			// The inner query keeps one row per user with min(eventtime), and the outer query
			// groups those rows by shifted slot. For example, a user active at 08:01 and again at
			// 09:30 counts only in the 08:00 slot.
			selectPreparedStatement = getMysqlReadStatement("select date_add(from_unixtime(floor(eventtime/300)*300),interval (("+timeZoneValue+"-8)*60) minute) as fiveMinute, count(distinct c.userid) from (select min(eventtime) as eventtime,userid from realtime_activeuser where logday >="+dayLast
					+" and logday <="+dayNext+" and eventtime >="+startTime+" and eventtime <="+endTime+" group by userid)c group by fiveMinute");
			selectResultSet = selectPreparedStatement.executeQuery();
			insertPreparedStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,dau) values (?,"+timeZoneValue+",?,?,?,?,?)");
			// Deleting first in the same batch keeps reruns from duplicating rows.
			insertPreparedStatement.addBatch("delete from "+TABLE+" where day = '"+dayValue+"' and timezone = "+timeZoneValue+" and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp dayTimeStamp = new Timestamp(DateUtil.getDay(day).getTime());

			while (selectResultSet.next()) {
				insertPreparedStatement.setTimestamp(1, dayTimeStamp);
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
		 *example:  RealTimeDau  2016-02-02 4377 8
		 */
	
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeDau().selectAndInsertMysql(args[0], args[1],args[2]);	
		}
	}
}
