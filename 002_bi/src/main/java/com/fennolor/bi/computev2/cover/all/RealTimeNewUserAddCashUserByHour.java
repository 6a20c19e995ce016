/*
 * Counts, per hour of a given day, how many users created that day made a cash-add, and rewrites
 * that day's all-server rows in realtime_new_user_addcash_user_by_hour. selectAndInsertMysql first
 * builds time filters for either the multi-timezone eventtime layout or the plain logtime layout.
 * It then runs one of two big-data queries, chosen by ifornot_spark: one is grouped by hour and
 * tagvalue and written row by row, the other is grouped by hour prefix and turned into an hour
 * map. In both, the day's old rows are deleted before the new ones are inserted and committed.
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
 * 按小时统计当天新用户中充值过的用户数
 */
public class RealTimeNewUserAddCashUserByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Parsing as BigDecimal throws NumberFormatException for non-numeric text, so the job stops
     * before the timezone is pasted into any SQL; the parsed value is discarded.
     */
    private static void checkTimezone(final String timezone) {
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
                // A local day in a non-zero timezone can fall across neighbouring dt partitions,
                // so the partition filter spans lastday to nextday, and the eventtime bounds then
                // trim rows to day's 00:00:00 through 23:59:59 in that timezone.
                String lastday = DateUtil.getFewDaysAgoString(day, -1);
                String nextday = DateUtil.getFewDaysAgoString(day, 1);
        		long minTimeStamp = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
        		long maxTimeStamp = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
        		timeColumn = " eventtime ";
        		// eventtime is formatted as yyyy-MM-dd HH:mm:ss, shifted by timezone hours and
        		// cast back to text, so characters 12 and 13 hold HH just as in a logtime value.
        		logtimeExpr = " cast(hours_add(from_unixtime(ac.eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String) ";
        		conditionSql = " dt >= '"+lastday+"' and dt <= '"+nextday+"' and eventtime >= "+minTimeStamp+" and eventtime <= "+maxTimeStamp+" ";
        	}else{
        		timeColumn = " logtime ";
        		logtimeExpr = " ac.logtime ";
        		conditionSql = " dt = '"+day+"' ";
        	}
        	cs = getBigDataStatement(statementId);
            if(ifornot_spark.equals("1")){
                // min per userid keeps each user's earliest cash-add of the day, so a user is
                // counted in one hour only. The join keeps users in that day's totalusercreate
                // rows with platform, serverid and channel 0. A first payment at 07:15:00 gives
                // "07", which getInt reads as 7.
                rs = cs.executeQuery("select substring("+logtimeExpr+",12,2) as hour, uc.tagvalue, count(distinct ac.userid) from "
                        + "(select userid, min("+timeColumn+") as "+timeColumn+" from addcash where " + conditionSql + " group by userid) as ac "
                        + "inner join (select distinct userid,tagvalue from totalusercreate where dt='"+day+"' and timezone="+timezone+" and platform=0 and serverid=0 and channel='0') as uc "
                        + "on ac.userid = uc.userid group by hour, uc.tagvalue");
                // The timezone is written into the SQL text, so parameters 1 to 7 are day, hour,
                // the three 0 keys, tagvalue and count.
                mysqlInsertPstatement = getMysqlStatement("insert into realtime_new_user_addcash_user_by_hour "
                        + "(day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_addcash_user) values (?,"+timezone+",?,?,?,?,?,?)");
                // Deleting first makes a rerun for the same day and timezone replace the rows
                // instead of duplicating them.
                mysqlInsertPstatement.execute("delete from realtime_new_user_addcash_user_by_hour where day = '"+ day 
                        + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");
                Timestamp dt2 = new Timestamp(DateUtil.getDay(day).getTime());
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
                // tagvalue is neither grouped nor stored.
                rs = cs.executeQuery("select substring("+logtimeExpr+",1,13) as hour, count(distinct ac.userid) from "
                        + "(select userid, min("+timeColumn+") as "+timeColumn+" from addcash where  " + conditionSql + " group by userid) as ac "
                        + "inner join (select distinct userid from totalusercreate where dt='"+day+"' and timezone="+timezone+" and platform=0 and serverid=0 and channel='0') as uc "
                        + "on ac.userid = uc.userid group by hour");
                Map<Integer, Integer> hourMap = RealTimeComputeUtil.getNewUserAddcashUserMapByHourByAll(rs, day);
                mysqlInsertPstatement = getMysqlStatement("insert into realtime_new_user_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,new_user_addcash_user) values (?,"+timezone+",?,?,?,?,?)");
                // This delete is queued in the batch rather than run at once, so it is sent in the
                // same executeBatch call as the inserts.
                mysqlInsertPstatement.addBatch("delete from realtime_new_user_addcash_user_by_hour where day = '"+day+"' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");
                
                Timestamp dt2 = new Timestamp(DateUtil.getDay(day).getTime());
                for (Map.Entry<Integer,Integer> entry : hourMap.entrySet()){
                	Integer hour = entry.getKey();
                	Integer source_user = entry.getValue();
                	
                	mysqlInsertPstatement.setTimestamp(1, dt2);
                    mysqlInsertPstatement.setInt(2, hour);
                    mysqlInsertPstatement.setString(3, "0");
                    mysqlInsertPstatement.setString(4, "0");
                    mysqlInsertPstatement.setString(5, "0");
                    mysqlInsertPstatement.setInt(6, source_user);
                    mysqlInsertPstatement.addBatch();
                }
                mysqlInsertPstatement.executeBatch();
                mysqlInsertPstatement.getConnection().commit();                
            }
        	LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        	
        } finally {
            closeAllConnection(mysqlInsertPstatement, cs, rs);
        }
    }
    
    public static void main(String[] args) throws Exception {
        // Expects day, statementId and timezone, and returns without output on a wrong count or a
        // day DateUtil.getDay cannot parse.
        if (args.length != 3)
            return;
        if(DateUtil.getDay(args[0]) == null)
            return;
        RealTimeNewUserAddCashUserByHour realTimeNewUserAddCashUserByHour = new RealTimeNewUserAddCashUserByHour();
        realTimeNewUserAddCashUserByHour.selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
