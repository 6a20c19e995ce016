/*
 * Counts, per hour of a given day, the distinct users in totalusercreate for one timezone with
 * platform, serverid and channel 0, and rewrites those rows of realtime_new_user_by_hour.
 * selectAndInsertMysql queries the big-data store and lets RealTimeComputeUtil turn the rows into
 * an hour-to-count map. It then deletes the old rows, batches one insert per map entry and
 * commits.
 */
package com.fennolor.bi.computev2.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按小时统计新用户数
 */
public class RealTimeNewUserByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static void checkTimezone(final String timezone) {
        // Throws NumberFormatException on a non-numeric timezone before it is concatenated into
        // SQL.
        new BigDecimal(timezone);
    }
    
    @Override
    public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    	checkTimezone(timezone);
    	final TimeUtil timeUtil = new TimeUtil();

    	PreparedStatement mysqlInsertPstatement = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;
        DateUtil.getFewDaysAgoString(day, -1);
        try {
            bigDataStatement = getBigDataStatement(statementId);
            // There is no multi-timezone branch here: rows come only from the dt = day partition
            // and are grouped by the 13-character yyyy-MM-dd HH prefix of logtime.
            rs = bigDataStatement.executeQuery("select substring(logtime,1,13),count(distinct userid) from totalusercreate where dt = '"+day+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0' group by substring(logtime,1,13)");
            Map<Integer, Integer> hourMap = RealTimeComputeUtil.getNewUserMapByHourByAll(rs, day);
            mysqlInsertPstatement = getMysqlStatement("insert into realtime_new_user_by_hour (day,timezone,hour,serverid,channelid,platformid,new_user) values (?,"+timezone+",?,?,?,?,?)");
            // The delete runs immediately, before any insert is batched, so a rerun for the same
            // day and timezone replaces rows rather than adding to them.
            mysqlInsertPstatement.execute("delete from realtime_new_user_by_hour where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            
            Timestamp dt = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<Integer,Integer> entry : hourMap.entrySet()){
                Integer hour = entry.getKey();
                Integer source_user = entry.getValue();
                
                // Parameter 1 is the day, 2 the hour, 3 to 5 the 0 serverid, channelid and
                // platformid, and 6 the count; timezone sits in the SQL text.
                mysqlInsertPstatement.setTimestamp(1, dt);
                mysqlInsertPstatement.setInt(2, hour);
                mysqlInsertPstatement.setString(3, "0");
                mysqlInsertPstatement.setString(4, "0");
                mysqlInsertPstatement.setString(5, "0");
                mysqlInsertPstatement.setInt(6, source_user);
                mysqlInsertPstatement.addBatch();
            }
            mysqlInsertPstatement.executeBatch();
            mysqlInsertPstatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        	
        } finally {
            closeAllConnection(mysqlInsertPstatement, bigDataStatement, rs);
        }
    }
    
    public static void main(String[] args) throws Exception {
        // Needs exactly day, statementId and timezone, with a day DateUtil.getDay can parse;
        // otherwise it returns quietly.
        if (args.length != 3)
            return;
        if(DateUtil.getDay(args[0]) == null)
            return;
        RealTimeNewUserByHour realTimeNewUserByHour = new RealTimeNewUserByHour();
        realTimeNewUserByHour.selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
