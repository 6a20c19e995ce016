/*
 * Sums cashadd from addcash per hour and server for one day and timezone, then replaces the
 * server-level rows of realtime_cashadd_by_hour. With is_multi_timezone set to "true", the hour
 * comes from eventtime shifted by the timezone. Otherwise it is cut from logtime and only the
 * day's partition is read. The delete and all inserts share one batch and one commit.
 */
package com.fennolor.bi.computev3.cover.server;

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

/**
 * Recomputes one day's hourly cash added per server for one timezone, writing rows with channelid
 * 0 and platformid 0, replacing earlier rows for that day and timezone.
 */
public class RealTimeCashAddByHour extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Rejects non-numeric text before any statement opens. A null timezone is let through.
		checkTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement mysqlPs = null;
		Statement bigdataStmt = null;
		ResultSet rs = null;
		try {
			String hourColumn;
			String whereCondition;
			if(is_multi_timezone.equals("true")){
				// The partition range is widened to the day before and after. Exact bounds come
				// from eventtime between local 00:00:00 and 23:59:59 of day, converted with the
				// timezone.
				String minDay = DateUtil.getFewDaysAgoString(day, -1);
				String maxDay = DateUtil.getFewDaysAgoString(day, 1);
				long minTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long maxTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// After shifting by timezone hours, characters 12-13 of "yyyy-MM-dd HH:mm:ss" are
				// the hour. For example, 23:10:00 shifted by 8 becomes 07:10:00 of the next day,
				// giving "07".
				hourColumn = " substring(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String),12,2) as hour ";
				whereCondition = " dt >= '" + minDay + "' and dt <= '" + maxDay + "' and eventtime >= " + minTime + " and eventtime <= " + maxTime + " ";
			}else{
				// Takes the hour straight from logtime text, which is assumed to have the same
				// layout.
				hourColumn = " substring(logtime,12,2) as hour ";
				whereCondition = " dt = '" + day + "' ";
			}
			bigdataStmt = getBigDataStatement(statementId);
			rs = bigdataStmt.executeQuery("select " + hourColumn + ",serverid,sum(cashadd) " +
										  "from addcash " +
										  "where " + whereCondition + " group by hour,serverid");
			StringBuffer sql = new StringBuffer();
			// The placeholders are day, hour, server and sum, with channelid and platformid fixed
			// at 0.
			sql.append("insert into realtime_cashadd_by_hour (day,timezone,hour,serverid,channelid,platformid,cashadd) values (?,");
			sql.append(timezone + ",?,?,0,0,?)");
			mysqlPs = getMysqlStatement(sql.toString());
			
			//删除区服表
			StringBuffer deleteSql = new StringBuffer();
			deleteSql.append("delete from realtime_cashadd_by_hour where day = '");
			// serverid != 0 limits the delete to per-server rows, so serverid 0 rows survive.
			deleteSql.append(day + "' and timezone = " + timezone + " and serverid != ");
			deleteSql.append("0 and platformid = 0 and channelid = 0");
			mysqlPs.addBatch(deleteSql.toString());
			
			Timestamp dayTs = new Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
				mysqlPs.setTimestamp(1, dayTs);
				// The hour text, such as "07", is read as the int 7.
				mysqlPs.setInt(2, rs.getInt(1));
				mysqlPs.setInt(3, rs.getInt(2));
				mysqlPs.setInt(4, rs.getInt(3));
				mysqlPs.addBatch();
			}
			mysqlPs.executeBatch();
			mysqlPs.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally {
			closeAllConnection(mysqlPs, bigdataStmt, rs);
		}
	}
	
	/**
	 * Parsing with BigDecimal only validates the text. The original string is still what the SQL
	 * uses.
	 */
	private static void checkTimezone(String timezone) {
		if (timezone == null) {
			return;
		}
		try {
			new BigDecimal(timezone);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid timezone: " + timezone, e);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with three arguments and a day that DateUtil.getDay can parse.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new RealTimeCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
