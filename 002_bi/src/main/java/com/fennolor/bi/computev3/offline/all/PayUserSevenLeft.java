/*
 * Computes seven-day retention of paying users for one timezone. The cohort is the distinct
 * userids in addcash six days before the given day, and retained users are those also found in
 * dayuseractive on the given day. Counts and ratio go into one all-server MySQL row keyed by the
 * cohort day. Big-data reads come first; then a delete and an insert are batched and committed, so
 * rerunning replaces the stored result.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 七日付费用户留存
 */
public class PayUserSevenLeft extends SQLBase {

    /**
     * Uses the shared logger named "calculate" rather than one named after this class.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * day is the activity day. statementId picks the big-data statement. timezone is a filter and
     * also a stored value.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet totalRs = null;
        ResultSet leftRs = null;
        
        // Offset -6 means six days back. With day as D, the cohort day is D-6 and D is the seventh
        // day counting the cohort day.
        String lastDay = DateUtil.getFewDaysAgoString(day, -6);
        
        try {
        	String condition = "";
        	// A local cohort day can straddle dt partitions, so multi-timezone mode reads one
        	// partition on each side and limits eventtime to the local day. Otherwise only the
        	// lastDay partition is queried.
        	if(is_multi_timezone.equals("true")){
        		// partitions around the day, narrowed to the day's local time range
        		String startDay = DateUtil.getFewDaysAgoString(lastDay, -1);        		
        		String endDay = DateUtil.getFewDaysAgoString(lastDay, 1);
        		long st = TimeUtil.strToTimestamp(lastDay + " 00:00:00", timezone);
            	long et = TimeUtil.strToTimestamp(lastDay + " 23:59:59", timezone);
            	// st and et bound local 00:00:00 to 23:59:59 of lastDay as epoch values in the
            	// given timezone.
            	condition = " dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= "+ st + " and eventtime <= " + et + " ";
        	}
        	else{
        		condition = " dt = '" + lastDay + "' ";
        	}
        	
            bigDataStatement = getBigDataStatement(statementId);
            totalRs = bigDataStatement.executeQuery("select count(distinct userid) from addcash where " + condition);
            // Holds the last row's count, or 0 when nothing comes back.
            Integer total = 0;
            while (totalRs.next()) {
                total = totalRs.getInt(1);
            }
            // Cohort payers who show up in dayuseractive on day in this timezone. Distinct
            // subqueries keep each user counted once.
            leftRs = bigDataStatement.executeQuery("select count(distinct a.userid) from (select distinct userid from addcash where " + condition + ") as a inner join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b on a.userid = b.userid ");
            Integer left = 0;
            while (leftRs.next()) {
                left = leftRs.getInt(1);
            }
            
            // timezone is written into the SQL itself, and the remaining seven values are
            // placeholders.
            mysqlStatement = getMysqlStatement("insert into payuser_seven_left (day,timezone,serverid,channelid,platformid,payuser,leftuser,payuser_seven_left) values (?,"+timezone+",?,?,?,?,?,?)");
            // Clears the earlier all-server row for this cohort day and timezone, so reruns
            // replace rather than duplicate.
            String deleteSql = "delete from payuser_seven_left where day = '"+lastDay+"' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"";
            Timestamp timestamp = new Timestamp(DateUtil.getDay(lastDay).getTime());
            // Added before the insert so that executeBatch performs the delete first.
            mysqlStatement.addBatch(deleteSql);
            // If no user paid on the cohort day, no row is inserted after the delete. This also
            // keeps NaN from 0f/0f out of the table.
            if(total.intValue()>0){
                mysqlStatement.setTimestamp(1,timestamp);
                mysqlStatement.setInt(2,0);
            	mysqlStatement.setInt(3,0);
                mysqlStatement.setInt(4,0);
                mysqlStatement.setInt(5,total);
                mysqlStatement.setInt(6,left);
                // For example, 60 retained of 240 paying users gives 0.25 before
                // retainFourDecimal.
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal(left.floatValue()/total.floatValue()));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Commits both batched statements on the connection that owns mysqlStatement.
            mysqlStatement.getConnection().commit();
    		LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Reached on success or failure, closing both statements and both result sets.
            closeAllConnection(mysqlStatement, bigDataStatement, totalRs, leftRs);
        }
    }
    
    /**
     * Runs only with exactly three arguments and when DateUtil.getDay(args[0]) yields non-null.
     * Otherwise it returns quietly.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            PayUserSevenLeft instance = new PayUserSevenLeft();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
