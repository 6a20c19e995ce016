/*
 * Sums, per hour of a given day, the cash added by users created that day, and rewrites those
 * all-server rows of realtime_new_user_cashadd_by_hour. selectAndInsertMysql picks eventtime or
 * logtime filters depending on is_multi_timezone. It then runs one of two queries, chosen by
 * ifornot_spark: one is split by tagvalue and written straight from the result set, the other is
 * grouped by hour prefix and turned into an hour map by RealTimeComputeUtil. Each branch deletes
 * the day's old rows for the timezone before batching inserts and committing.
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
 * 创角日那天创角玩家的充值金额
 */
public class RealTimeNewUserCashAddByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static void checkTimezone(final String timezone) {
        // Parsing as BigDecimal throws for non-numeric text, so the job ends before the timezone
        // reaches any SQL string.
        new BigDecimal(timezone);
    }
    
    @Override
    public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    	checkTimezone(timezone);
    	final TimeUtil timeUtil = new TimeUtil();
    	
        PreparedStatement mysqlInsertPstatement = null;
        Statement cs = null;
        ResultSet rs = null;
        
        try {
        	String timeColumn = "";
        	String logtimeExpr = "";
        	String conditionSql = "";
        	if(is_multi_timezone.equals("true")){
                // The partition range from lastday to nextday catches rows whose local day is day
                // but whose dt partition differs; the eventtime bounds then cut them back to day's
                // 24 hours in that timezone.
                String lastday = DateUtil.getFewDaysAgoString(day, -1);
                String nextday = DateUtil.getFewDaysAgoString(day, 1);
        		long minTimeStamp = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
        		long maxTimeStamp = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
        		timeColumn = " eventtime ";
        		// Rebuilds a local yyyy-MM-dd HH:mm:ss string from eventtime shifted by timezone
        		// hours, so the same substring positions work as for logtime.
        		logtimeExpr = " cast(hours_add(from_unixtime(ac.eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String) ";
        		conditionSql = " dt >= '"+lastday+"' and dt <= '"+nextday+"' and eventtime >= "+minTimeStamp+" and eventtime <= "+maxTimeStamp+" ";
        	}else{
        		timeColumn = " logtime ";
        		logtimeExpr = " ac.logtime ";
        		conditionSql = " dt = '"+day+"' ";
        	}
            cs = getBigDataStatement(statementId);
            if(ifornot_spark.equals("1")){
                // The inner query sums cashadd per user and per time value, so every payment of
                // the day counts, not only the first. The outer query adds these sums per hour and
                // tagvalue for users found in that day's totalusercreate rows with platform,
                // serverid and channel 0. For example, payments of 6 at 07:10 and 30 at 07:50 give
                // hour 7 a total of 36.
                rs = cs.executeQuery("select substring("+logtimeExpr+",12,2) as hour, uc.tagvalue, sum(ac.tcash) from "
                        + "(select userid,"+timeColumn+" as "+timeColumn+",sum(cashadd) as tcash from addcash where "+conditionSql+" group by userid,"+timeColumn+") "
                        + "as ac inner join (select distinct userid, tagvalue from totalusercreate where dt = '"+day+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0'"
                        + ") as uc on ac.userid = uc.userid group by hour, uc.tagvalue");
                // With timezone written into the SQL text, parameters 1 to 7 are day, hour, the
                // three 0 keys, tagvalue and the summed amount.
                mysqlInsertPstatement = getMysqlStatement("insert into realtime_new_user_cashadd_by_hour "
                        + "(day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values (?,"+timezone+",?,?,?,?,?,?)");
                // Deleting the day's rows for this timezone and the 0 keys first keeps a rerun
                // from duplicating them.
                mysqlInsertPstatement.execute("delete from realtime_new_user_cashadd_by_hour where day = '"+ day 
                        + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");
                Timestamp dt2 = new Timestamp(DateUtil.getDay(day).getTime());
                // Each result row becomes one insert: "07" from substring(…,12,2) is read by
                // getInt as hour 7.
                while(rs.next()){
                	mysqlInsertPstatement.setTimestamp(1, dt2);
                    mysqlInsertPstatement.setInt(2, rs.getInt(1));
                    mysqlInsertPstatement.setString(3, "0");
                    mysqlInsertPstatement.setString(4, "0");
                    mysqlInsertPstatement.setString(5, "0");
                    mysqlInsertPstatement.setString(6, rs.getString(2));
                    mysqlInsertPstatement.setInt(7, rs.getInt(3));
                    mysqlInsertPstatement.addBatch();
                }
                mysqlInsertPstatement.executeBatch();
                mysqlInsertPstatement.getConnection().commit();
            } else {
                // Without the spark flag, the hour is the 13-character yyyy-MM-dd HH prefix, and
                // tagvalue is neither grouped nor written.
                rs = cs.executeQuery("select substring("+logtimeExpr+",1,13) as hour, sum(ac.tcash) from "
                        + "(select userid, "+timeColumn+" as "+timeColumn+",sum(cashadd) as tcash from addcash where " + conditionSql + " group by userid, "+timeColumn+") as ac "
                        + "inner join (select distinct userid from totalusercreate where dt = '"+day+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0'"
                        + ") as uc on ac.userid = uc.userid group by hour");
                // The helper also receives day and returns hour keys mapped to summed amounts,
                // which the loop below writes.
                Map<Integer, Integer> hourMap = RealTimeComputeUtil.getNewUserCashAddMapByHourByAll(rs, day);
                mysqlInsertPstatement = getMysqlStatement("insert into realtime_new_user_cashadd_by_hour (day,timezone,hour,serverid,channelid,platformid,new_user_cashadd) values (?,"+timezone+",?,?,?,?,?)");
                // Here the delete is queued in the batch instead of run at once, so it goes out in
                // the same executeBatch call as the inserts.
                mysqlInsertPstatement.addBatch("delete from realtime_new_user_cashadd_by_hour where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
                
                Timestamp dt2 = new Timestamp(DateUtil.getDay(day).getTime());
                for (Map.Entry<Integer,Integer> entry : hourMap.entrySet()){
                	Integer hour = entry.getKey();
                	Integer newUserCashAdd = entry.getValue();
                	
                	mysqlInsertPstatement.setTimestamp(1, dt2);
                    mysqlInsertPstatement.setInt(2, hour);
                    mysqlInsertPstatement.setString(3, "0");
                    mysqlInsertPstatement.setString(4, "0");
                    mysqlInsertPstatement.setString(5, "0");
                    mysqlInsertPstatement.setInt(6, newUserCashAdd);
                    mysqlInsertPstatement.addBatch();
                }
                mysqlInsertPstatement.executeBatch();
                mysqlInsertPstatement.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Releases the insert statement, the big-data statement and the result set even when a
            // query or insert throws.
            closeAllConnection(mysqlInsertPstatement, cs, rs);
        }
    }
    
    public static void main(String[] args) throws Exception {
        // Expects day, statementId and timezone, and returns without work on a wrong count or an
        // unparseable day.
        if (args.length != 3)
            return;
        if(DateUtil.getDay(args[0]) == null)
            return;
        RealTimeNewUserCashAddByHour realTimeNewUserCashAddByHour = new RealTimeNewUserCashAddByHour();
        realTimeNewUserCashAddByHour.selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
