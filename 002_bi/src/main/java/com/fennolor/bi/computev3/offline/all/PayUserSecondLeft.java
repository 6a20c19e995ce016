/*
 * Computes next-day retention of paying users for one timezone. It counts distinct userids in
 * addcash on the cohort day, counts how many of them also appear in dayuseractive on the given
 * day, and stores both counts with their ratio as one all-server MySQL row. selectAndInsertMysql
 * queries the big-data statement, then batches a delete and an insert and commits, so rerunning a
 * day replaces its row. main runs the job from the command line.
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

public class PayUserSecondLeft extends SQLBase {

    /**
     * The logger comes from the name "calculate" rather than the class, so these jobs share one
     * logger.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * day is the activity day. statementId picks the big-data statement. timezone filters
     * dayuseractive and is stored in the row.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet totalRs = null;
        ResultSet leftRs = null;
        
        // Offset -1 gives the cohort day one day before day. Users who paid on lastDay are checked
        // for activity on day, and the row is keyed by lastDay.
        String lastDay = DateUtil.getFewDaysAgoString(day, -1);
        
        try {
        	String condition = "";
        	// Multi-timezone mode widens the dt range because a local day may fall across two
        	// partitions, then narrows the rows with eventtime bounds. Otherwise it reads only the
        	// lastDay partition.
        	if(is_multi_timezone.equals("true")){
        		// partitions around the day, narrowed to the day's local time range
        		String startDay = DateUtil.getFewDaysAgoString(lastDay, -1);
        		long st = TimeUtil.strToTimestamp(lastDay + " 00:00:00", timezone);
            	long et = TimeUtil.strToTimestamp(lastDay + " 23:59:59", timezone);
            	// day, one after lastDay, serves as the upper partition bound.
            	condition = " dt >= '" + startDay + "' and dt <= '" + day + "' and eventtime >= "+ st + " and eventtime <= " + et + " ";
        	}
        	else{
        		condition = " dt = '" + lastDay + "' ";
        	}
        	
            bigDataStatement = getBigDataStatement(statementId);
            totalRs = bigDataStatement.executeQuery("select count(distinct userid) from addcash where " + condition);
            // Takes the value of the last row read. total stays 0 when no row is returned.
            Integer total = 0;
            while (totalRs.next()) {
                total = totalRs.getInt(1);
            }
            // Users who paid on the cohort day and are active on day in this timezone. Both sides
            // are distinct before the inner join, so no user counts twice.
            leftRs = bigDataStatement.executeQuery("select count(distinct a.userid) from (select distinct userid from addcash where " + condition + ") as a inner join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b on a.userid = b.userid ");
            Integer left = 0;
            while (leftRs.next()) {
                left = leftRs.getInt(1);
            }
            
            // timezone is part of the SQL string, and the other seven columns are parameters bound
            // below.
            mysqlStatement = getMysqlStatement("insert into payuser_second_left (day,timezone,serverid,channelid,platformid,payuser,leftuser,payuser_second_left) values (?,"+timezone+",?,?,?,?,?,?)");
            // The delete matches the same key the insert uses, so each run leaves at most one
            // all-server row per cohort day and timezone.
            String deleteSql = "delete from payuser_second_left where day = '"+lastDay+"' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"";
            Timestamp timestamp = new Timestamp(DateUtil.getDay(lastDay).getTime());
            // Queued ahead of the insert, so executeBatch deletes before inserting.
            mysqlStatement.addBatch(deleteSql);
            // With zero payers, only the delete executes. No row is stored, and 0f/0f would
            // otherwise give NaN.
            if(total.intValue()>0){
                mysqlStatement.setTimestamp(1,timestamp);
                mysqlStatement.setInt(2,0);
            	mysqlStatement.setInt(3,0);
                mysqlStatement.setInt(4,0);
                mysqlStatement.setInt(5,total);
                mysqlStatement.setInt(6,left);
                // For example, 25 retained of 100 paying users gives 0.25 before
                // retainFourDecimal.
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal(left.floatValue()/total.floatValue()));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Commits the batched delete and insert on the statement's connection.
            mysqlStatement.getConnection().commit();
    		LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Frees statements and result sets on both the normal path and the exception path.
            closeAllConnection(mysqlStatement, bigDataStatement, totalRs, leftRs);
        }
    }
    
    /**
     * Acts only when given three arguments (day, statementId, timezone) and a day that
     * DateUtil.getDay returns non-null for. Otherwise nothing runs.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            PayUserSecondLeft instance = new PayUserSecondLeft();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
