/*
 * Computes seven-day retention of paying devices for one timezone. The cohort is the distinct
 * devices in addcash six days before the given day, and retained devices are those that also
 * appear in dayuseractive on the given day. Both counts and their ratio are written as one
 * all-server MySQL row keyed by the cohort day. selectAndInsertMysql queries the big-data side
 * first, then batches a delete and an insert and commits, so a rerun replaces the previous result.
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
 * 七日留存
 */
public class PayDeviceSevenLeft extends SQLBase {

    /**
     * The logger is looked up by the name "calculate", so it is the same logger the other
     * retention jobs use.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * day is the activity day. statementId selects the big-data statement. timezone filters
     * dayuseractive and is stored literally in the row.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet totalRs = null;
        ResultSet leftRs = null;
        
        // Offset -6 moves back six days. With day as D, the cohort day is D-6, so D is the seventh
        // day counting the cohort day itself.
        String lastDay = DateUtil.getFewDaysAgoString(day, -6);
        
        try {
        	String condition = "";
        	// In multi-timezone mode the cohort's local day may straddle dt partitions. The query
        	// therefore reads one partition on each side and restricts eventtime to the local day.
        	// Otherwise it reads the lastDay partition only.
        	if(is_multi_timezone.equals("true")){
        		// partitions around the day, narrowed to the day's local time range
        		String startDay = DateUtil.getFewDaysAgoString(lastDay, -1);        		
        		String endDay = DateUtil.getFewDaysAgoString(lastDay, 1);
        		long st = TimeUtil.strToTimestamp(lastDay + " 00:00:00", timezone);
            	long et = TimeUtil.strToTimestamp(lastDay + " 23:59:59", timezone);
            	// st and et are epoch values for local midnight and 23:59:59 of lastDay in the
            	// given timezone.
            	condition = " dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= "+ st + " and eventtime <= " + et + " ";
        	}
        	else{
        		condition = " dt = '" + lastDay + "' ";
        	}
        	
            bigDataStatement = getBigDataStatement(statementId);
            totalRs = bigDataStatement.executeQuery("select count(distinct deviceid) from addcash where " + condition);
            // Keeps the last row's value, and stays 0 when the query yields no row.
            Integer total = 0;
            while (totalRs.next()) {
                total = totalRs.getInt(1);
            }
            // Counts cohort devices that are active on day in this timezone. Both subqueries are
            // distinct, so each device counts once.
            leftRs = bigDataStatement.executeQuery("select count(distinct a.deviceid) from (select distinct deviceid from addcash where " + condition + ") as a inner join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b on a.deviceid = b.deviceid ");
            Integer left = 0;
            while (leftRs.next()) {
                left = leftRs.getInt(1);
            }
            
            // timezone is spliced into the SQL text, while the other seven values are bound as
            // parameters.
            mysqlStatement = getMysqlStatement("insert into paydevice_seven_left (day,timezone,serverid,channelid,platformid,paydevice,leftdevice,paydevice_seven_left) values (?,"+timezone+",?,?,?,?,?,?)");
            // Removes any earlier all-server row for this cohort day and timezone. Rerunning the
            // job then leaves exactly one row instead of two.
            String deleteSql = "delete from paydevice_seven_left where day = '"+lastDay+"' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"";
            Timestamp timestamp = new Timestamp(DateUtil.getDay(lastDay).getTime());
            // Queued before the insert, so the delete runs first within executeBatch.
            mysqlStatement.addBatch(deleteSql);
            // If nobody paid, only the delete runs and no row is written. This also avoids
            // dividing 0 by 0, which would produce NaN.
            if(total.intValue()>0){
                mysqlStatement.setTimestamp(1,timestamp);
                mysqlStatement.setInt(2,0);
            	mysqlStatement.setInt(3,0);
                mysqlStatement.setInt(4,0);
                mysqlStatement.setInt(5,total);
                mysqlStatement.setInt(6,left);
                // Ratio of retained to paying devices, for example 30 of 120 gives 0.25, then
                // rounded by retainFourDecimal.
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal(left.floatValue()/total.floatValue()));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Commits the batch through the statement's own connection.
            mysqlStatement.getConnection().commit();
    		LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Closes every statement and result set, whether the method finished or threw.
            closeAllConnection(mysqlStatement, bigDataStatement, totalRs, leftRs);
        }
    }
    
    /**
     * Does nothing unless there are three arguments and the first parses to a non-null date via
     * DateUtil.getDay.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            PayDeviceSevenLeft instance = new PayDeviceSevenLeft();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
