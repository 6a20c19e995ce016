/*
 * Computes next-day retention of paying devices for one timezone. It counts distinct devices in
 * addcash on the cohort day, counts how many of them also appear in dayuseractive on the given
 * day, and stores both counts with their ratio as one all-server row in MySQL.
 * selectAndInsertMysql reads through the big-data statement, then queues a delete and an insert in
 * one batch and commits, so rerunning a day replaces its row. main starts the job from the command
 * line.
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

public class PayDeviceSecondLeft extends SQLBase {

    /**
     * The logger is named "calculate" rather than after the class, so every job that asks for that
     * name writes to the same logger.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * day is the activity day. statementId picks the big-data statement. timezone both filters
     * dayuseractive and is written into the stored row.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet totalRs = null;
        ResultSet leftRs = null;
        
        // The cohort day is one day before day (offset -1). Payers on lastDay are checked for
        // activity on day, and the result row is filed under lastDay.
        String lastDay = DateUtil.getFewDaysAgoString(day, -1);
        
        try {
        	String condition = "";
        	// A local day can spill into neighbouring dt partitions, so multi-timezone mode widens
        	// the partition range and then uses eventtime bounds to cut it back to the local
        	// cohort day. Otherwise only the single lastDay partition is read.
        	if(is_multi_timezone.equals("true")){
        		// partitions around the day, narrowed to the day's local time range
        		String startDay = DateUtil.getFewDaysAgoString(lastDay, -1);
        		long st = TimeUtil.strToTimestamp(lastDay + " 00:00:00", timezone);
            	long et = TimeUtil.strToTimestamp(lastDay + " 23:59:59", timezone);
            	// The upper partition bound is day itself, which here is lastDay plus one.
            	condition = " dt >= '" + startDay + "' and dt <= '" + day + "' and eventtime >= "+ st + " and eventtime <= " + et + " ";
        	}
        	else{
        		condition = " dt = '" + lastDay + "' ";
        	}
        	
            bigDataStatement = getBigDataStatement(statementId);
            totalRs = bigDataStatement.executeQuery("select count(distinct deviceid) from addcash where " + condition);
            // The loop keeps the value from the last row. If no row comes back, total stays 0.
            Integer total = 0;
            while (totalRs.next()) {
                total = totalRs.getInt(1);
            }
            // Payers on the cohort day are inner-joined with devices active on day in this
            // timezone. Both sides are made distinct first, so the join cannot multiply rows.
            leftRs = bigDataStatement.executeQuery("select count(distinct a.deviceid) from (select distinct deviceid from addcash where " + condition + ") as a inner join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b on a.deviceid = b.deviceid ");
            Integer left = 0;
            while (leftRs.next()) {
                left = leftRs.getInt(1);
            }
            
            // timezone is concatenated into the SQL. The seven remaining placeholders are bound
            // below.
            mysqlStatement = getMysqlStatement("insert into paydevice_second_left (day,timezone,serverid,channelid,platformid,paydevice,leftdevice,paydevice_second_left) values (?,"+timezone+",?,?,?,?,?,?)");
            // The delete matches the key the insert writes: cohort day, zero server, channel and
            // platform, and timezone. A rerun therefore replaces the row instead of duplicating
            // it.
            String deleteSql = "delete from paydevice_second_left where day = '"+lastDay+"' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"";
            Timestamp timestamp = new Timestamp(DateUtil.getDay(lastDay).getTime());
            // The delete is queued first, so executeBatch runs it before the insert.
            mysqlStatement.addBatch(deleteSql);
            // With no payers, only the delete runs. The old row is removed and no new one is
            // written, which also keeps 0f/0f (NaN) out of the ratio column.
            if(total.intValue()>0){
                mysqlStatement.setTimestamp(1,timestamp);
                mysqlStatement.setInt(2,0);
            	mysqlStatement.setInt(3,0);
                mysqlStatement.setInt(4,0);
                mysqlStatement.setInt(5,total);
                mysqlStatement.setInt(6,left);
                // For example, 50 retained of 200 paying gives 0.25 before retainFourDecimal is
                // applied.
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal(left.floatValue()/total.floatValue()));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Commits the queued delete and insert through the statement's connection.
            mysqlStatement.getConnection().commit();
    		LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Runs after success and after any exception, releasing both statements and both
            // result sets.
            closeAllConnection(mysqlStatement, bigDataStatement, totalRs, leftRs);
        }
    }
    
    /**
     * Runs only with exactly three arguments (day, statementId, timezone) and when
     * DateUtil.getDay(args[0]) is non-null. Otherwise it returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            PayDeviceSecondLeft instance = new PayDeviceSecondLeft();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
