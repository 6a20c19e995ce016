/*
 * Computes three-day retention of paying devices for one timezone. It counts distinct devices in
 * addcash two days before the given day, then counts how many of them are also in dayuseractive on
 * the given day. It writes both numbers and their ratio as a single all-server row in MySQL under
 * the cohort day. Reading happens on the big-data statement; writing is a delete followed by an
 * insert in one batch, then a commit, so each rerun overwrites the earlier row.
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
 * 三日留存
 */
public class PayDeviceThirdLeft extends SQLBase {

    /**
     * The logger is named "calculate" and shared with the other jobs that request that name.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * day is the activity day. statementId chooses the big-data statement. timezone is used as a
     * filter and as a stored column value.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet totalRs = null;
        ResultSet leftRs = null;
        
        // Offset -2 moves back two days. With day D the cohort is D-2, and D is its third day when
        // the cohort day counts as the first.
        String lastDay = DateUtil.getFewDaysAgoString(day, -2);
        
        try {
        	String condition = "";
        	// The local cohort day can cross partition boundaries, so multi-timezone mode reads
        	// the partitions before and after it and filters eventtime to that local day.
        	// Single-timezone mode uses just the lastDay partition.
        	if(is_multi_timezone.equals("true")){
        		// partitions around the day, narrowed to the day's local time range
        		String startDay = DateUtil.getFewDaysAgoString(lastDay, -1);        		
        		String endDay = DateUtil.getFewDaysAgoString(lastDay, 1);
        		long st = TimeUtil.strToTimestamp(lastDay + " 00:00:00", timezone);
            	long et = TimeUtil.strToTimestamp(lastDay + " 23:59:59", timezone);
            	// The range runs from one partition before lastDay to one partition after it, and
            	// eventtime limits rows to local 00:00:00 through 23:59:59.
            	condition = " dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= "+ st + " and eventtime <= " + et + " ";
        	}
        	else{
        		condition = " dt = '" + lastDay + "' ";
        	}
        	
            bigDataStatement = getBigDataStatement(statementId);
            totalRs = bigDataStatement.executeQuery("select count(distinct deviceid) from addcash where " + condition);
            // total keeps the last value read, or 0 if the result set is empty.
            Integer total = 0;
            while (totalRs.next()) {
                total = totalRs.getInt(1);
            }
            // The intersection of cohort payers and devices active on day in this timezone. Each
            // side is deduplicated before the join.
            leftRs = bigDataStatement.executeQuery("select count(distinct a.deviceid) from (select distinct deviceid from addcash where " + condition + ") as a inner join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b on a.deviceid = b.deviceid ");

            Integer left = 0;
            while (leftRs.next()) {
                left = leftRs.getInt(1);
            }
            
            // The timezone value is embedded directly in the insert text. The seven question marks
            // are bound further down.
            mysqlStatement = getMysqlStatement("insert into paydevice_third_left (day,timezone,serverid,channelid,platformid,paydevice,leftdevice,paydevice_third_left) values (?,"+timezone+",?,?,?,?,?,?)");
            // Deletes the existing all-server row for this cohort day and timezone, so a rerun
            // replaces it rather than adding a duplicate.
            String deleteSql = "delete from paydevice_third_left where day = '"+lastDay+"' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"";
            Timestamp timestamp = new Timestamp(DateUtil.getDay(lastDay).getTime());
            // Added to the batch ahead of the insert, so the delete executes first.
            mysqlStatement.addBatch(deleteSql);
            // When there are no paying devices, nothing is inserted and only the old row is
            // removed. The ratio is never computed as 0f/0f.
            if(total.intValue()>0){
                mysqlStatement.setTimestamp(1,timestamp);
                mysqlStatement.setInt(2,0);
            	mysqlStatement.setInt(3,0);
                mysqlStatement.setInt(4,0);
                mysqlStatement.setInt(5,total);
                mysqlStatement.setInt(6,left);
                // For example, 40 retained out of 160 paying devices gives 0.25 before
                // retainFourDecimal.
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal(left.floatValue()/total.floatValue()));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Commits the delete and insert together on the statement's connection.
            mysqlStatement.getConnection().commit();
    		LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Always reached, so connections and result sets are closed even when a query fails.
            closeAllConnection(mysqlStatement, bigDataStatement, totalRs, leftRs);
        }
    }
    
    /**
     * Requires exactly three arguments and a first argument that DateUtil.getDay turns into a
     * non-null value. Otherwise it exits silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            PayDeviceThirdLeft instance = new PayDeviceThirdLeft();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
    
}
