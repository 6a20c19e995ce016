/*
 * Builds one day's per-channel summary of how roles took part in activities. It runs aggregate
 * queries over the big-data tables for dayTime, turns each result row into an insert on
 * role_activity_join_num, and submits them in a single batch whose first entry is a delete for
 * that day. The inherited ifornot_activity flag picks the source: with "1" it reads the activity
 * log directly, otherwise it maps task, instance and reputation logs to activities through
 * activitylist. All queries share one Statement, so each result set is fully read before the next
 * query starts. main runs the job for a date and statement id given on the command line.
 */
package com.fennolor.bi.compute.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleActivityJoinNum extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
    @Override
    public void selectAndInsertMysql(String dayTime, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", dayTime, statementId);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlpStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResult = null;
        ResultSet bigDataResult1 = null;
        ResultSet bigDataResult2 = null;
        ResultSet bigDataResult3 = null;

        try {
        	
            // Every inserted row carries this same day value. When entered from main,
            // DateUtil.getDay has already accepted dayTime, so getTime() has a date to read.
            java.sql.Timestamp timestamp = new java.sql.Timestamp(DateUtil.getDay(dayTime).getTime());

        	mysqlpStatement = getMysqlStatement("insert into role_activity_join_num (day,channelid,activitytype,activityid,viplevel,times,rolenum) values (?,?,?,?,?,?,?)");
        	// This is queued as the first batch entry, so when executeBatch runs it removes that
        	// day's rows with platformid and serverid '0' and a non-'0' channel before any insert
        	// below is applied.
        	mysqlpStatement.addBatch("delete from role_activity_join_num where day = '" + dayTime + "' and platformid = '0' and serverid = '0' and channelid != '0' ");

            // One Statement serves every query in this method. Under JDBC, running a new query on
            // it closes the previous ResultSet, so each while loop must finish before the next
            // executeQuery.
            bigDataStatement  = getBigDataStatement(statementId);
        	
        	// Only the exact string "1" selects the activity-log branch; any other value of the
        	// inherited flag falls through to the task/instance/reputation branch.
        	if(ifornot_activity.equals("1")){
        		// Counts completed entries (activitytype 1, status 2) per role, activity and
        		// channel, and attaches that day's vip level. It then groups by channel, activity
        		// and vip level, summing the counts into times and counting distinct roles into
        		// rolenum. Example: role A with 3 entries and role B with 1 in one group give
        		// times 4 and rolenum 2. A role with two vip levels in roleinfo that day lands in
        		// both groups.
        		bigDataResult=bigDataStatement.executeQuery("select d.channel,d.activityid,d.viplevel,sum(d.cishu),count(distinct d.roleid) from "
        				+"(select distinct a.roleid,a.activityid,a.channel,c.viplevel,a.cishu from "
        				+"(select roleid,activityid,channel,count(logtime) cishu from activity where dt='" + dayTime+ "' "
        				+"and activitytype=1 and status=2 group by roleid,activityid,channel) a "
        				+"join (select distinct roleid,viplevel from roleinfo where dt='" + dayTime +"') c "
        				+"on a.roleid=c.roleid) d group by d.channel,d.activityid,d.viplevel");
        		
	       		 while (bigDataResult.next()) {
	       			 	mysqlpStatement.setTimestamp(1, timestamp);
	       			 	
	       			 	mysqlpStatement.setString(2, bigDataResult.getString(1));
	       			 	// Source activitytype 1 is stored as "2", and the next query stores source
	       			 	// type 2 as "1".
	       			 	mysqlpStatement.setString(3, "2");
	       			 	mysqlpStatement.setString(4, bigDataResult.getString(2));
	       			 	// getInt returns 0 for SQL NULL, so a role whose vip level is null is
	       			 	// counted under level 0.
	       			 	mysqlpStatement.setInt(5, bigDataResult.getInt(3));
	       			 	mysqlpStatement.setInt(6, bigDataResult.getInt(4));
	       			 	mysqlpStatement.setInt(7, bigDataResult.getInt(5));

	       			 	// Each row is only queued here; nothing is sent until executeBatch after
	       			 	// the branch ends.
	       			 	mysqlpStatement.addBatch();	
           	    	}
        		
        		// Same aggregation as above, restricted to source activitytype 2.
        		bigDataResult2=bigDataStatement.executeQuery("select d.channel,d.activityid,d.viplevel,sum(d.cishu),count(distinct d.roleid) from "
        				+"(select distinct a.roleid,a.activityid,a.channel,c.viplevel,a.cishu from "
        				+"(select roleid,activityid,channel,count(logtime) cishu from activity where dt='" + dayTime + "' "
        				+"and activitytype=2 and status=2 group by roleid,activityid,channel) a "
        				+"join (select distinct roleid,viplevel from roleinfo where dt='" + dayTime +"') c "
        				+"on a.roleid=c.roleid) d group by d.channel,d.activityid,d.viplevel");
        		
   		 		while (bigDataResult2.next()) {
   		 			mysqlpStatement.setTimestamp(1, timestamp);
   	       			 	
   	       			mysqlpStatement.setString(2, bigDataResult2.getString(1));
   	       			mysqlpStatement.setString(3, "1");
   	       			mysqlpStatement.setString(4, bigDataResult2.getString(2));
   	       			mysqlpStatement.setInt(5, bigDataResult2.getInt(3));
   	       			mysqlpStatement.setInt(6, bigDataResult2.getInt(4));
   	       			mysqlpStatement.setInt(7, bigDataResult2.getInt(5));

   	       			mysqlpStatement.addBatch();
       	    	}
        		
        	}
        	else{
        		
        		// Counts completed tasks (status 4) per role, task and channel, and adds the day's
        		// vip level. It keeps only tasks that activitylist lists as subids of type '2'
        		// activities, casting subid to int to match taskid, then regroups by the owning
        		// activityid. A task matching no subid is dropped by the inner join. A task listed
        		// under two activities counts toward both.
        		bigDataResult=bigDataStatement.executeQuery("select d.channel,b.activityid,d.viplevel,sum(d.cishu),count(distinct d.roleid) from "
        				+"(select distinct a.roleid,a.taskid,a.channel,c.viplevel,a.cishu from "
        				+"(select roleid,taskid,channel,count(logtime) cishu from task where dt='" + dayTime +"' "
        				+"and status=4 group by roleid,taskid,channel) a "
        				+"join (select distinct roleid,viplevel from roleinfo where dt='" + dayTime +"') c "
        				+"on a.roleid=c.roleid) d "
        				+"join (select distinct activityid,subid from activitylist where activitytype='2') b on d.taskid=cast(b.subid as int) "
        				+"group by d.channel,b.activityid,d.viplevel");
        		
            	while (bigDataResult.next()) {
            		mysqlpStatement.setTimestamp(1, timestamp);
		 			mysqlpStatement.setString(2, bigDataResult.getString(1));
		 			// In this branch the stored activitytype equals the activitylist type the rows
		 			// were filtered by.
		 			mysqlpStatement.setString(3, "2");
		 			mysqlpStatement.setString(4, bigDataResult.getString(2));
		 			mysqlpStatement.setInt(5, bigDataResult.getInt(3));
		 			mysqlpStatement.setInt(6, bigDataResult.getInt(4));
		 			mysqlpStatement.setInt(7, bigDataResult.getInt(5));

		 			mysqlpStatement.addBatch();
            	}
            	
            	// Same shape for instances: entries with status 3 are matched to type '1'
            	// activities and stored with activitytype "1".
            	bigDataResult2=bigDataStatement.executeQuery("select d.channel,b.activityid,d.viplevel,sum(d.cishu),count(distinct d.roleid) from "
        				+"(select distinct a.roleid,a.instancetid,a.channel,c.viplevel,a.cishu from "
        				+"(select roleid,instancetid,channel,count(logtime) cishu from instance where dt='" + dayTime + "' "
        				+"and status=3 group by roleid,instancetid,channel) a "
        				+"join (select distinct roleid,viplevel from roleinfo where dt='" + dayTime +"') c "
        				+"on a.roleid=c.roleid) d "
        				+"join (select distinct activityid,subid from activitylist where activitytype='1') b on d.instancetid=cast(b.subid as int) "
        				+"group by d.channel,b.activityid,d.viplevel");
        		
   		 		while (bigDataResult2.next()) {
   		 			mysqlpStatement.setTimestamp(1, timestamp);
		 			mysqlpStatement.setString(2, bigDataResult2.getString(1));
		 			mysqlpStatement.setString(3, "1");
		 			mysqlpStatement.setString(4, bigDataResult2.getString(2));
		 			mysqlpStatement.setInt(5, bigDataResult2.getInt(3));
		 			mysqlpStatement.setInt(6, bigDataResult2.getInt(4));
		 			mysqlpStatement.setInt(7, bigDataResult2.getInt(5));

		 			mysqlpStatement.addBatch();
       	    	}
        		
	       		// Reputation entries are counted with no status filter, matched to type '3'
	       		// activities and stored as "3". Within this method, only this query writes type 3.
	       		bigDataResult3=bigDataStatement.executeQuery("select d.channel,b.activityid,d.viplevel,sum(d.cishu),count(distinct d.roleid) from "
        				+"(select distinct a.roleid,a.reputationid,a.channel,c.viplevel,a.cishu from "
        				+"(select roleid,reputationid,channel,count(logtime) cishu from reputation where dt='" + dayTime + "' "
        				+"group by roleid,reputationid,channel) a "
        				+"join (select distinct roleid,viplevel from roleinfo where dt='" + dayTime +"') c "
        				+"on a.roleid=c.roleid) d "
        				+"join (select distinct activityid,subid from activitylist where activitytype='3') b on d.reputationid=cast(b.subid as int) "
        				+"group by d.channel,b.activityid,d.viplevel");
        		
   		 		while (bigDataResult3.next()) {
   		 			mysqlpStatement.setTimestamp(1, timestamp);
		 			mysqlpStatement.setString(2, bigDataResult3.getString(1));
		 			mysqlpStatement.setString(3, "3");
		 			mysqlpStatement.setString(4, bigDataResult3.getString(2));
		 			mysqlpStatement.setInt(5, bigDataResult3.getInt(3));
		 			mysqlpStatement.setInt(6, bigDataResult3.getInt(4));
		 			mysqlpStatement.setInt(7, bigDataResult3.getInt(5));

		 			mysqlpStatement.addBatch();
       	    	}
        		
        	}
        	
        	
        	// Sends the delete and all queued inserts together, then commits on the statement's
        	// connection. An exception anywhere earlier skips both calls.
        	mysqlpStatement.executeBatch();
        	mysqlpStatement.getConnection().commit();

        	LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
        	// Runs whether the job succeeds or throws, handing the MySQL statement, the shared
        	// big-data statement and the result sets to the inherited closer.
        	closeAllConnection(mysqlpStatement, bigDataStatement, bigDataResult, bigDataResult2, bigDataResult3, bigDataResult1);
        }
        
    }

    /**
     * The job runs only with exactly two arguments: a date that DateUtil.getDay accepts and a
     * statement id. Otherwise main returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if((args.length == 2) && (DateUtil.getDay(args[0]) != null)) {
        	RoleActivityJoinNum roleActivityJoinNum = new RoleActivityJoinNum();
        	roleActivityJoinNum.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
