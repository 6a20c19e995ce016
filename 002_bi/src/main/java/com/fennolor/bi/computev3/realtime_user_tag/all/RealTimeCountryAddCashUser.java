/*
 * Counts distinct depositing users per tag value for one day, from realtime_addcash inner-joined
 * to realtime_tag, and writes each count into realtime_addcash_user_tag. Each row is keyed by the
 * day, the given timezone and the HH:mm of the latest five-minute boundary seen that day. The day
 * filter is a single logday in normal mode. In multi-timezone mode it is a three-logday window
 * narrowed by eventtime bounds for the local day. All rows go through one prepared insert that
 * replaces addcash_user on a duplicate key, then the connection is committed.
 */
package com.fennolor.bi.computev3.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes per-tag counts of distinct depositing users for one day, with platform, server and
 * channel all 0, and upserts them under the latest five-minute mark.
 */
public class RealTimeCountryAddCashUser extends SQLBase{

	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");
	
	private static final String TABLE = "realtime_addcash_user_tag";

	@Override
	public void selectAndInsertMysql(String curDate, String statmentId, String timezone) throws Exception{
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", curDate, statmentId, timezone);
		
		TimeUtil time = new TimeUtil();				
		
		PreparedStatement stmtInsert = null;
		
		PreparedStatement stmtSelect = null;
		
		ResultSet rs = null;
		
		try{
			//2018-05-16 00:00:00到2018-05-16 00:05:00
			String fiveMinute = "";
			
			String whereCondition = "";
			
			// is_multi_timezone is inherited from SQLBase and compared as the string "true"; any
			// other value selects the single-logday filter.
			if(is_multi_timezone.equals("true")){
				//多时区
				String startLogDay = DateUtil.getFewDaysAgoString(curDate, -1).replaceAll("-", "");
				String endLogDay = DateUtil.getFewDaysAgoString(curDate, 1).replaceAll("-", "");
				long startTimestamp = TimeUtil.strToTimestamp(curDate + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(curDate + " 23:59:59", timezone);
				// floor(x/300)*300 drops to a five-minute boundary, so 10:07:30 becomes 10:05:00.
				// The result is then moved by (timezone-8)*60 minutes, so timezone 5 subtracts 180
				// minutes.
				fiveMinute = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+ timezone +"-8)*60) minute) as fiveMinute ";
				whereCondition = " a.logday >=" + startLogDay + " and a.logday <=" + endLogDay + " and a.eventtime >=" + startTimestamp + " and a.eventtime <=" + endTimestamp + " ";
			}else{
				String logDay = curDate.replaceAll("-","");//20180501
				 fiveMinute = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";//2018-05-01 00:25:00
				 whereCondition = " a.logday = " + logDay + " ";
			}
	
				
			// Every tag count is paired with the day's single latest five-minute mark from the
			// scalar subquery.
			String sqlSelect = "select (select "+fiveMinute+" from realtime_addcash a"
					+ " where " + whereCondition + ") as fiveminute"
					+ ", b.tagvalue, count(distinct a.userid) from realtime_addcash a"
					+ " inner join realtime_tag b on a.userid=b.userid"
					+ " where " + whereCondition + " group by b.tagvalue";

			stmtSelect = getMysqlReadStatement(sqlSelect);
			rs = stmtSelect.executeQuery();
			String sqlInsert = "insert into " + TABLE +" (day,timezone,time,serverid,channelid,platformid,tagvalue,"
					+ "addcash_user) values (?," + timezone + ",?,0,0,0,?,?) ON DUPLICATE KEY UPDATE addcash_user=VALUES(addcash_user)";
			
			stmtInsert = getMysqlStatement(sqlInsert);
			
			Timestamp fdate = new Timestamp(DateUtil.getDay(curDate).getTime()); 
			
			while (rs.next()) {
		          stmtInsert.setTimestamp(1, fdate);
		          // Characters 11 to 15 of the yyyy-MM-dd HH:mm:ss mark give HH:mm, so 2018-05-16
		          // 00:25:00 is stored as 00:25.
		          stmtInsert.setString(2, rs.getString(1).substring(11, 16));
		          // A tag row whose tagvalue is null is stored under UnknownUser.
		          String tagvalue = rs.getString(2) == null ? "UnknownUser" : rs.getString(2);
		          stmtInsert.setString(3, tagvalue);
		          stmtInsert.setInt(4, rs.getInt(3));
		          stmtInsert.addBatch();
		    }  
			
			stmtInsert.executeBatch();
			stmtInsert.getConnection().commit();
			
	        LOGGER.info("end, useTime={}", time.getTimeAndReset());
			
		}finally{
			closeAllConnection(stmtSelect, stmtInsert, rs);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments (day, statement id, timezone) and a day for which
		// DateUtil.getDay returns non-null; otherwise nothing is computed.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryAddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
	
}
