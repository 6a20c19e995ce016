/*
 * Counts distinct depositing users per hour and tag value for one day and rewrites that day's rows
 * in realtime_addcash_user_tag_by_hour for the given timezone. The select left-joins realtime_tag,
 * so users without a tag row are counted under a null tag value. A delete of the day's rows with
 * server, channel and platform 0 is queued as the first batch entry, ahead of all inserts. The
 * batch then executes and is committed.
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
 * Computes per-hour, per-tag counts of distinct depositing users for one day, with platform,
 * server and channel all 0, replacing that day's rows each run.
 */
public class RealTimeCountryAddCashUserByHour extends SQLBase{

	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");
	
	private static final String TABLE = "realtime_addcash_user_tag_by_hour";

	@Override
	public void selectAndInsertMysql(String curDate, String statmentId, String timezone) throws Exception{
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", curDate, statmentId, timezone);
		
		TimeUtil time = new TimeUtil();				
		
		PreparedStatement stmtInsert = null;
		
		PreparedStatement stmtSelect = null;
		
		ResultSet rs = null;
		
		try{
			String hour = "";
			
			String whereCondition = "";
			
			if(is_multi_timezone.equals("true")){
				//多时区
				String startLogDay = DateUtil.getFewDaysAgoString(curDate, -1).replaceAll("-", "");
				String endLogDay = DateUtil.getFewDaysAgoString(curDate, 1).replaceAll("-", "");
				long startTimestamp = TimeUtil.strToTimestamp(curDate + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(curDate + " 23:59:59", timezone);
				// Each eventtime is shifted by (timezone-8) hours, and characters 12 to 13 of the
				// datetime text give the hour, so 2018-05-16 03:40:00 yields 03.
				hour = " substring(date_add(FROM_UNIXTIME(a.eventtime),interval (("+ timezone +"-8)*60) minute),12,2) as hour ";
				whereCondition = " a.logday >=" + startLogDay + " and a.logday <=" + endLogDay + " and a.eventtime >=" + startTimestamp + " and a.eventtime <=" + endTimestamp + " ";
			}else{
				String logDay = curDate.replaceAll("-","");//20180501
				// Here the hour is read straight from logtime's text with no timezone shift.
				hour = " substring(a.logtime,12,2) as hour ";
				 whereCondition = " a.logday = " + logDay + " ";
			}

			String sqlSelect = "select "+ hour
					+ ", t.tagvalue, count(distinct a.userid) from realtime_addcash a"
					+ " left join realtime_tag t on a.userid = t.userid"
					+ " where " + whereCondition + " group by hour, t.tagvalue";

			stmtSelect = getMysqlReadStatement(sqlSelect);
			rs = stmtSelect.executeQuery();
			String sqlInsert = "insert into " + TABLE +" (day,timezone,hour,serverid,channelid,platformid,tagvalue,"
					+ "addcash_user) values (?," + timezone + ",?,0,0,0,?,?)";
			
			stmtInsert = getMysqlStatement(sqlInsert);
			//清除当天旧数据后重新插入
			String sqlDelete = "delete from " + TABLE + " where day = '" + curDate + "' and timezone = " + timezone 
					+ " and channelid = 0 and platformid = 0 and serverid = 0";
			
			// addBatch(String) queues this raw delete ahead of the parameterised inserts. It must
			// stay before the loop so the old rows are removed before the new ones are added.
			stmtInsert.addBatch(sqlDelete);
			
			Timestamp fdate = new Timestamp(DateUtil.getDay(curDate).getTime()); 
			
			while (rs.next()) {
		          stmtInsert.setTimestamp(1, fdate);
		          // The hour text such as "03" is read as the int 3.
		          stmtInsert.setInt(2, rs.getInt(1));
		          // Null from the left join is written as null, not replaced as in the five-minute
		          // job.
		          String tagvalue = rs.getString(2);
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
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryAddCashUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
	
}
