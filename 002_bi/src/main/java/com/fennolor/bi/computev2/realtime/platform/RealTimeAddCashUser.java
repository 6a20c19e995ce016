/*
 * Counts, per platform and five-minute slot of one local day, the users whose first cash add in
 * realtime_addcash falls in that slot. The counts replace that day's rows in
 * realtime_addcash_user, which insertOfflineTable in RealTimeAddCashDevice later sums per
 * platform.
 */
package com.fennolor.bi.computev2.realtime.platform;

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
	private static final String TABLE = "realtime_addcash_user";

	@Override
	public void selectAndInsertMysql( String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		timezone = requireNumericTimezone(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);

        PreparedStatement insertStmt = null;
        PreparedStatement prestat = null;
        ResultSet resultSet = null;
        
        // 5分钟对齐
        String timeSql =  " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
        long starttime, endtime;
        try {
        	String whereString;
			// Multi-timezone mode widens logday to the neighbouring days and trims by eventtime to
			// the exact local day; otherwise one logday is matched and day keeps its dashes.
			if(is_multi_timezone.equals("true")) {
				String lastDay =  DateUtil.getFewDaysAgoString(day, -1).replaceAll( "-", "");
				String nextDay =  DateUtil.getFewDaysAgoString(day, 1).replaceAll( "-", "");
				starttime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				endtime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				whereString = " logday >="+lastDay+" and logday <="+nextDay+" and eventtime >="+starttime+" and eventtime <="+endtime+" ";
			}else {
				String logDay = day.replaceAll( "-", "");
				whereString = " logday = "+logDay+" ";
			}
			
            // Taking min(eventtime) per user and platform places every user in one slot, so slot
            // counts add up to the day's distinct users. Platform '0' rows are left out here.
            StringBuilder selectMysqlSql = new StringBuilder()
                    .append("select ")
                    .append(timeSql)
                    .append(", platform, count(distinct c.userid) ")
                    .append("from (select min(eventtime) as eventtime, ")
                    .append("platform, userid from realtime_addcash where ")
                    .append(whereString)
                    .append(" and platform != '0' group by userid,platform")
                    .append(")c group by fiveMinute,platform");
            prestat = getMysqlReadStatement(selectMysqlSql.toString());
            resultSet = prestat.executeQuery();
            
            StringBuilder insertMysqlSql = new StringBuilder()
                    .append("insert into ").append(TABLE)
                    .append(" (day,timezone,time,serverid,channelid,platformid,addcash_user) ")
                    .append("values (?,").append(timezone).append(",?,'0','0',?,?)");
            insertStmt = getMysqlStatement(insertMysqlSql.toString());
            // Clears this day's non-zero platform rows for the timezone before inserting, so
            // reruns replace them.
            insertStmt.execute("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");

            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while(resultSet.next()) {
            	insertStmt.setTimestamp(1, ts);
            	// Characters 11 to 15 of the 'yyyy-MM-dd HH:mm:ss' value are the 'HH:mm' slot,
            	// e.g. '13:05'.
            	insertStmt.setString(2, resultSet.getString(1).substring(11,16));
            	insertStmt.setString(3, resultSet.getString(2));
            	insertStmt.setInt(4, resultSet.getInt(3));
            	insertStmt.addBatch();
            }
            insertStmt.executeBatch();
            insertStmt.getConnection().commit();
        }  finally{
            closeAllConnection(prestat, insertStmt,resultSet);
        }
        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
	}
	
	/**
	 * Returns the value unchanged after the BigDecimal check, which throws NumberFormatException
	 * for non-numeric text.
	 */
	private static String requireNumericTimezone(String timezone) {
		new BigDecimal(timezone);
		return timezone;
	}
	
	/**
	 * Skips the run unless exactly three arguments are given and DateUtil.getDay returns non-null
	 * for the first.
	 */
	public static void main(String[] args) throws Exception{
		//执行时传入参数，day/statementId/timeZone
		if(args.length == 3 && DateUtil.getDay(args[0]) != null ) {
			RealTimeAddCashUser realTimeAddCashUser = new RealTimeAddCashUser();
			realTimeAddCashUser.selectAndInsertMysql( args[0], args[1], args[2]);
		} 
	}
}
