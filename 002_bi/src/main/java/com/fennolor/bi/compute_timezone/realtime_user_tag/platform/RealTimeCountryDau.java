/*
 * Counts distinct active users per platform and tag value for one local day, and upserts each
 * count under the five-minute slot of that platform's latest activity. One read query joins the
 * per-platform, per-tag counts with each platform's latest slot. The loop then turns each result
 * row into one batched upsert into realtime_dau_tag, and a single commit follows. main runs it
 * once for a day, statementId and timezone.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台维度，每5分钟的活跃用户数
 */
public class RealTimeCountryDau extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_dau_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
	
		PreparedStatement pstmt = null;
		PreparedStatement pstmt2 = null;
	
	    ResultSet rs2 = null;
	    
	    // The logday bounds reach one day on each side of day. Dashes are stripped so they compare
	    // with the unquoted logday values, and the eventtime bounds below cut out the exact local
	    // day.
	    String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
		long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
		try {
			
			// 计算每5分钟活跃用户数
    	   	//每个国家的dau数 
            pstmt = this.getMysqlReadStatement("select b.fiveMinute, a.platform, a.tagvalue, a.nums "
            		+ "from "
            		+ "(select b.tagvalue, a.platform, count(distinct a.userid) as nums "
            		+ "from "
            		+ "realtime_activeuser a force index(activeuser_logday_index) "
            		+ "inner join realtime_tag b on a.userid=b.userid where a.logday >="+startDay+" and a.logday <="+endDay+" "
                		+ "and a.eventtime >="+start+" and a.eventtime <="+end+ " "
            		+ "group by b.tagvalue, a.platform)a "
            		+ "inner join "
            		+ "(select platform, date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute "
            		+ "from realtime_activeuser force index(activeuser_logday_index) "
            		+ "where logday >="+startDay+" and logday <="+endDay+" "
                		+ "and eventtime >="+start+" and eventtime <="+end+" "
            		+ "group by platform)b "
            		+ "on a.platform = b.platform");
            // Subquery a counts distinct users per tag value and platform, and the inner join with
            // realtime_tag drops users with no tag row. Subquery b floors each platform's latest
            // eventtime to a 300-second boundary (1234 becomes 1200) and shifts it by (timezone-8)
            // hours. This gives every row of a platform the same slot.
            rs2 = pstmt.executeQuery();
            
            // When the row's key already exists, dau is replaced by the new count. serverid and
            // channelid are fixed to '0' for this platform-level result.
            pstmt2 = this.getMysqlStatement("insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,tagvalue,dau)"
                		+ " values (?,"+timezone+",?,'0','0',?,?,?)"
                		+ " ON DUPLICATE KEY UPDATE dau=VALUES(dau)");

            Timestamp ds=new Timestamp(DateUtil.getDay(day).getTime());
            while (rs2.next()) {    
            	pstmt2.setTimestamp(1,ds);
            	// fiveMinute reads as yyyy-MM-dd HH:mm:ss, so characters 11 to 15 give HH:mm for
            	// the time column.
            	pstmt2.setString(2, rs2.getString(1).substring(11, 16));
            	pstmt2.setString(3, rs2.getString(2));
            	// A null tag value is stored as UnknownUser.
            	pstmt2.setString(4, (rs2.getString(3)==null) ? "UnknownUser": rs2.getString(3));
            	pstmt2.setInt(5, rs2.getInt(4));
            	pstmt2.addBatch();
            }
            
            pstmt2.executeBatch();
            pstmt2.getConnection().commit();
       
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		
		} finally {
			this.closeAllConnection(pstmt,pstmt2,rs2);
		}
	}
    
    public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			String day = args[0];
			if (DateUtil.getDay(day) != null) {
				RealTimeCountryDau obj = new RealTimeCountryDau();
				obj.selectAndInsertMysql(day, args[1], args[2]);
			}
		}
	}
}
