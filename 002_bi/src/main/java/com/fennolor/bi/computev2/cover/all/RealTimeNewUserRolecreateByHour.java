/*
 * Counts, per hour of a given day, how many users created that day also created a role that day,
 * and rewrites those all-server rows of realtime_newuser_rolecreate_byhour. selectAndInsertMysql
 * chooses eventtime or logtime filters by is_multi_timezone. It then joins each user's first role
 * creation to that day's totalusercreate rows, deletes the old rows, batches one insert per hour
 * and commits.
 */
package com.fennolor.bi.computev2.cover.all;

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
 * 新用户在创角日创角数（按小时）
 */
public class RealTimeNewUserRolecreateByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static void checkTimezone(final String timezone) {
        // Throws NumberFormatException for a non-numeric timezone before that text is concatenated
        // into SQL.
        new BigDecimal(timezone);
    }
    
    @Override
    public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    	checkTimezone(timezone);
    	final TimeUtil timeUtil = new TimeUtil();
    	
        PreparedStatement mysqlInsertPstatement = null;
        Statement cs = null;
        ResultSet rs2 = null;
        
        try {
        	String loginTimeStr = "";
        	String conditionSql = "";
        	if(is_multi_timezone.equals("true")){
                // The dt range from lastday to nextday covers partitions that a shifted local day
                // may touch; the eventtime bounds keep only day's 00:00:00 to 23:59:59 in the
                // timezone.
                String lastday = DateUtil.getFewDaysAgoString(day, -1);
                String nextday = DateUtil.getFewDaysAgoString(day, 1);
        		long minTimeStamp = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
        		long maxTimeStamp = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
        		// Each user's earliest role creation is turned into local time text by shifting
        		// the formatted eventtime by timezone hours; its HH part later picks the hour.
        		loginTimeStr = " min(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String)) as logtime ";
        		conditionSql = " dt >= '"+lastday+"' and dt <= '"+nextday+"' and eventtime >= "+minTimeStamp+" and eventtime <= "+maxTimeStamp+" ";
        	}else{
        		loginTimeStr = " min(logtime) as logtime ";
        		conditionSql = " dt = '"+day+"' ";
        	}
            cs = getBigDataStatement(statementId);
            // substring(…,12,2) takes HH from the yyyy-MM-dd HH:mm:ss text. The join keeps only
            // users in totalusercreate for day and timezone with platform, serverid and channel 0,
            // so each user is counted once, in the hour of their first role.
            rs2 = cs.executeQuery("select substring(a.logtime,12,2) hour, count(distinct a.userid) from (select userid, "+loginTimeStr+" from rolecreate where " + conditionSql + " group by userid) a " 
            	+"inner join (select distinct userid from totalusercreate where dt = '"+day+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') b "
            	+"on a.userid = b.userid group by hour");
            // The column order puts hour before timezone, so parameter 2 is the hour, 3 to 5 are
            // the 0 serverid, channelid and platformid, and 6 is the count.
            mysqlInsertPstatement = getMysqlStatement("insert into realtime_newuser_rolecreate_byhour (day,hour,timezone,serverid,channelid,platformid,newuser_rolecreate) values (?,?,"+timezone+",?,?,?,?)");
            mysqlInsertPstatement.execute("delete from  realtime_newuser_rolecreate_byhour  where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            
            Timestamp dt = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs2.next()){
            	String hour = rs2.getString(1);
            	// Rows whose hour text is null are skipped because Integer.parseInt would throw on
            	// them.
            	if (hour == null)
            		continue;
                mysqlInsertPstatement.setTimestamp(1, dt);
                // "07" parses to 7.
                mysqlInsertPstatement.setInt(2, Integer.parseInt(hour));
                mysqlInsertPstatement.setString(3, "0");
                mysqlInsertPstatement.setString(4, "0");
                mysqlInsertPstatement.setString(5, "0");
                mysqlInsertPstatement.setInt(6, rs2.getInt(2));
                mysqlInsertPstatement.addBatch();
            }
            mysqlInsertPstatement.executeBatch();
            mysqlInsertPstatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlInsertPstatement, cs, rs2);
        }
    }
    
    public static void main(String[] args) throws Exception {
        // Needs exactly day, statementId and timezone, plus a day DateUtil.getDay can parse, or it
        // returns quietly.
        if (args.length != 3)
            return;
        if(DateUtil.getDay(args[0]) == null)
            return;
        RealTimeNewUserRolecreateByHour realTimeNewUserRolecreateByHour = new RealTimeNewUserRolecreateByHour();
        realTimeNewUserRolecreateByHour.selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
