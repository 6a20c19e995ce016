/*
 * Counts, for one day, the distinct devices with add-cash events per platform and device tag, and
 * upserts each count into realtime_addcash_device_tag under the five-minute slot of that
 * platform's latest event. selectAndInsertMysql picks a day filter and a slot expression from the
 * inherited is_multi_timezone flag, runs one read query, then batches one upsert per result row
 * and commits them together.
 */
package com.fennolor.bi.computev3.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryAddCashDevice extends SQLBase{

	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");
	
	private static final String TABLE = "realtime_addcash_device_tag";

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
			
			if(is_multi_timezone.equals("true")){
				//多时区
				String startLogDay = DateUtil.getFewDaysAgoString(curDate, -1).replaceAll("-", "");
				String endLogDay = DateUtil.getFewDaysAgoString(curDate, 1).replaceAll("-", "");
				long startTimestamp = TimeUtil.strToTimestamp(curDate + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(curDate + " 23:59:59", timezone);
				// Rounds the latest eventtime down to a multiple of 300 seconds, then shifts it by
				// (timezone - 8) hours; with timezone 0 the interval is -480 minutes, so a
				// 17:05:00 slot becomes 09:05:00.
				fiveMinute = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+ timezone +"-8)*60) minute) as fiveMinute ";
				// The logday bounds only narrow the scan; the eventtime bounds keep rows from
				// curDate's 00:00:00 through 23:59:59 in the given timezone.
				whereCondition = " a.logday >=" + startLogDay + " and a.logday <=" + endLogDay + " and a.eventtime >=" + startTimestamp + " and a.eventtime <=" + endTimestamp;
			}else{
				String logDay = curDate.replaceAll("-","");//20180501
				 fiveMinute = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";//2018-05-01 00:25:00
				 whereCondition = " a.logday = " + logDay + " ";
			}
	
				
			// Subquery a counts distinct devices per tag and platform over the filtered day,
			// subquery b finds each platform's latest slot, and the join gives every tag row of a
			// platform that same slot.
			String sqlSelect = "select b.fiveMinute, a.platform"
					+ ", a.tagvalue, a.nums from (select b.tagvalue, a.platform"
					+ ", count(distinct a.deviceid) as nums from realtime_addcash a"
					+ " inner join realtime_deviceid_tag b on a.deviceid = b.deviceid"
					+ " where " + whereCondition + " group by b.tagvalue, a.platform)a"
					+ " inner join (select platform, "+ fiveMinute +" from realtime_addcash a"
					+ " where " + whereCondition + " group by platform)b"
					+ " on a.platform = b.platform";

			stmtSelect = getMysqlReadStatement(sqlSelect);
			rs = stmtSelect.executeQuery();
			// If the row's key already exists, only addcash_device is replaced with the new count.
			String sqlInsert = "insert into " + TABLE +" (day, timezone, time, serverid, channelid, platformid, tagvalue,"
					+ " addcash_device) values (?," + timezone + ",?,0,0,?,?,?) ON DUPLICATE KEY UPDATE addcash_device=VALUES(addcash_device)";
			
			stmtInsert = getMysqlStatement(sqlInsert);
			
			Timestamp fdate = new Timestamp(DateUtil.getDay(curDate).getTime()); 
			
			while (rs.next()) {
		          stmtInsert.setTimestamp(1, fdate);
		          // Characters 11 to 15 keep hours and minutes: 2018-05-01 00:25:00 yields 00:25.
		          stmtInsert.setString(2, rs.getString(1).substring(11, 16));
		          stmtInsert.setInt(3, rs.getInt(2));
		          String tagvalue = rs.getString(3) == null ? "Unknown" : rs.getString(3);
		          stmtInsert.setString(4, tagvalue);
		          stmtInsert.setInt(5, rs.getInt(4));
		          stmtInsert.addBatch();
		    }  
			
			stmtInsert.executeBatch();
			stmtInsert.getConnection().commit();
			
	        LOGGER.info("end, useTime={}", time.getTimeAndReset());
			
		}finally{
			// Runs even when the query or batch throws, closing both statements and the result
			// set.
			closeAllConnection(stmtSelect, stmtInsert, rs);
		}
	}
	
	/**
	 * Needs exactly a day, a statement id and a timezone, with a day that DateUtil.getDay can
	 * parse; otherwise it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryAddCashDevice().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
	
}
