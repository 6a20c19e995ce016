/*
 * Computes three-day retention of paying users for one timezone. It counts distinct userids in
 * addcash two days before the given day, counts how many of them are also in dayuseractive on the
 * given day, and stores both with their ratio as a single all-server MySQL row under the cohort
 * day. The big-data queries run first; the MySQL side then queues a delete before an insert and
 * commits, so rerunning a day overwrites its result.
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
 * 3日付费用户留存
 */
public class PayUserThirdLeft extends SQLBase {

    /**
     * The logger is obtained by the name "calculate" and is therefore shared with the other jobs
     * using that name.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * day is the activity day. statementId selects the big-data statement. timezone filters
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
        
        // Offset -2 moves two days back. For day D the cohort is D-2, so D is the third day
        // counting the cohort day as the first.
        String lastDay = DateUtil.getFewDaysAgoString(day, -2);
        
        try {
        	String condition = "";
        	// The local cohort day may span two dt partitions, so multi-timezone mode reads the
        	// neighbouring partitions and keeps only rows whose eventtime falls in the local day.
        	// Single-timezone mode uses the lastDay partition alone.
        	if(is_multi_timezone.equals("true")){
        		// partitions around the day, narrowed to the day's local time range
        		String startDay = DateUtil.getFewDaysAgoString(lastDay, -1);        		
        		String endDay = DateUtil.getFewDaysAgoString(lastDay, 1);
        		long st = TimeUtil.strToTimestamp(lastDay + " 00:00:00", timezone);
            	long et = TimeUtil.strToTimestamp(lastDay + " 23:59:59", timezone);
            	// The partition range covers one day on either side of lastDay, and eventtime then
            	// trims it to the local day.
            	condition = " dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= "+ st + " and eventtime <= " + et + " ";
        	}
        	else{
        		condition = " dt = '" + lastDay + "' ";
        	}
        	
        	bigDataStatement = getBigDataStatement(statementId);
            totalRs = bigDataStatement.executeQuery("select count(distinct userid) from addcash where " + condition);
            // total ends up as the last row's value, or 0 if the query returns no row.
            Integer total = 0;
            while (totalRs.next()) {
                total = totalRs.getInt(1);
            }
            // Counts users who paid on the cohort day and were active on day in this timezone.
            // Both sides are deduplicated before joining.
            leftRs = bigDataStatement.executeQuery("select count(distinct a.userid) from (select distinct userid from addcash where " + condition + ") as a inner join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b on a.userid = b.userid ");
            Integer left = 0;
            while (leftRs.next()) {
                left = leftRs.getInt(1);
            }
            
            // timezone is inlined in the insert text. The other seven fields are bound as
            // parameters.
            mysqlStatement = getMysqlStatement("insert into payuser_third_left (day,timezone,serverid,channelid,platformid,payuser,leftuser,payuser_third_left) values (?,"+timezone+",?,?,?,?,?,?)");
            // Matches the key of the row the insert writes, so a rerun replaces the all-server row
            // for this cohort day and timezone.
            String deleteSql = "delete from payuser_third_left where day = '"+lastDay+"' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"";
            Timestamp timestamp = new Timestamp(DateUtil.getDay(lastDay).getTime());
            // The delete is queued first and therefore runs before the insert.
            mysqlStatement.addBatch(deleteSql);
            // With no paying users, only the delete runs and nothing is inserted. This also avoids
            // computing 0f/0f, which is NaN.
            if(total.intValue()>0){
                mysqlStatement.setTimestamp(1,timestamp);
                mysqlStatement.setInt(2,0);
            	mysqlStatement.setInt(3,0);
                mysqlStatement.setInt(4,0);
                mysqlStatement.setInt(5,total);
                mysqlStatement.setInt(6,left);
                // For example, 10 retained of 40 paying users gives 0.25 before retainFourDecimal.
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal(left.floatValue()/total.floatValue()));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Commits the delete and insert through mysqlStatement's connection.
            mysqlStatement.getConnection().commit();
    		LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Releases statements and result sets whether the body completed or threw.
            closeAllConnection(mysqlStatement, bigDataStatement, totalRs, leftRs);
        }
    }
    
    /**
     * Proceeds only with three arguments and a first argument that DateUtil.getDay maps to
     * non-null. Otherwise it ends without running.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            PayUserThirdLeft instance = new PayUserThirdLeft();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
