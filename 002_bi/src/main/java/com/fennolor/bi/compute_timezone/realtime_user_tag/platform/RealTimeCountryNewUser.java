/*
 * Counts, per platform and tag value, the distinct users active on one local day who have no
 * creation record before that day in the given timezone. Each count is upserted under the
 * platform's latest five-minute slot. The read query builds the counts and the slot, and the loop
 * turns each row into one batched upsert into realtime_new_user_tag. A single commit follows the
 * loop.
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
 * 平台
 * 参与每5分钟活跃的用户是新用户
 */
public class RealTimeCountryNewUser extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement pstmt2 = null;
		PreparedStatement pstmt = null;
	
	    ResultSet rs2 = null;
	    
	    String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
		long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
		try {
			
			// 计算新增新用户
            pstmt = this.getMysqlReadStatement("select b.fiveMinute, a.platform, a.tagvalue, a.nums "
            		+ "from "
            		+ "(select b.tagvalue, a.platform,count(distinct a.userid) as nums "
            		+ "from realtime_activeuser a force index(activeuser_logday_index) "
            		+ "inner join realtime_tag b on a.userid=b.userid "
            		+ "left join totalusercreate c on a.userid=c.userid and c.createday <'"+day+"' and c.timezone = "+timezone+"  "
            		+ "where a.logday >="+startDay+" and a.logday <="+endDay+" "
            			+ "and a.eventtime >="+start+" and a.eventtime <="+end+ " "
            			+ "and c.userid is null "
            		+ "group by a.platform, b.tagvalue)a "
            		+ "inner join "
            		+ "(select platform, date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute "
            		+ "from realtime_activeuser force index(activeuser_logday_index) "
            		+ "where logday >="+startDay+" and logday <="+endDay+" "
                		+ "and eventtime >="+start+" and eventtime <="+end+" "
            		+ "group by platform)b "
            		+ "on a.platform = b.platform");
            // The left join to totalusercreate with c.userid is null keeps only users lacking an
            // earlier creation record. A user created the day before drops out, while one created
            // on day stays. Subquery b floors each platform's latest eventtime to 300 seconds
            // (1234 to 1200) and shifts it by (timezone-8)*60 minutes.
            rs2 = pstmt.executeQuery();
            
			// Re-running for an existing key sets new_user to the new count rather than adding to
			// it.
			pstmt2 = this.getMysqlStatement("insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,tagvalue,new_user)"
					+ " values (?,"+timezone+",?,'0','0',?,?,?)"
					+ "ON DUPLICATE KEY UPDATE new_user=VALUES(new_user)");
            Timestamp ds=new Timestamp(DateUtil.getDay(day).getTime());
            while (rs2.next()) {    
            	pstmt2.setTimestamp(1,ds);
            	// Characters 11 to 15 of the yyyy-MM-dd HH:mm:ss slot give HH:mm.
            	pstmt2.setString(2, rs2.getString(1).substring(11, 16));
            	pstmt2.setString(3, rs2.getString(2));
            	// Null tag values become UnknownUser.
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
    
    /**
     * Needs day, statementId and timezone in that order, and statementId is only logged.
     */
    public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			String day = args[0];
			if (DateUtil.getDay(day) != null) {
				RealTimeCountryNewUser obj = new RealTimeCountryNewUser();
				obj.selectAndInsertMysql(day, args[1], args[2]);
			}
		}
	}
}
