/*
 * Builds one day's activity join figures into role_activity_join_rate. For each channel, activity
 * and vip level it records the number of distinct participating roles (rolenum) and a plain count
 * of participation rows (joinnum). The inherited ifornot_activity flag picks the source: the
 * activity log when it is "1", otherwise task, instance and reputation logs mapped to activities
 * via activitylist. Either way three queries run, one per stored activitytype. They share one
 * Statement and are read in turn, and each row is queued as an insert behind a delete for the day,
 * so one executeBatch and commit writes everything. main runs it for a date and statement id given
 * on the command line.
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

public class RoleActivityJoinRate extends SQLBase {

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
        	
            // One day value is stamped on every row. From main, dayTime has already passed
            // DateUtil.getDay, so getTime() has a date to read.
            java.sql.Timestamp timestamp = new java.sql.Timestamp(DateUtil.getDay(dayTime).getTime());

        	// Parameter 6 is rolenum, filled from the distinct count, and parameter 7 is joinnum,
        	// filled from the plain count.
        	mysqlpStatement = getMysqlStatement("insert into role_activity_join_rate (day,channelid,activitytype,activityid,viplevel,rolenum,joinnum) values (?,?,?,?,?,?,?)");
        	// Queued first, so when the batch executes, that day's rows with platformid and
        	// serverid '0' and a non-'0' channel are removed before the inserts below apply.
        	mysqlpStatement.addBatch("delete from role_activity_join_rate where day = '" + dayTime + "' and platformid = '0' and serverid = '0' and channelid != '0' ");

        	// Every query below reuses this Statement, and a new executeQuery closes the previous
        	// ResultSet under JDBC. That is why each loop drains its rows before the next query.
        	bigDataStatement  = getBigDataStatement(statementId);
        	
        	if(ifornot_activity.equals("1")){
        		// Joins every activity-log row of source activitytype 1 for dayTime to that day's
        		// roleinfo rows having a vip level, with no status filter. Per channel, activity
        		// and vip level it counts distinct roles and joined rows. Example: role A logged 3
        		// times and role B once, each with one roleinfo row, gives 2 and 4.
        		bigDataResult1=bigDataStatement.executeQuery("select a.channel, a.activityid, b.viplevel, count(distinct a.roleid), count(a.roleid) from "
        				+"activity a join roleinfo b on a.dt='" + dayTime + "' "
        				+"and a.activitytype=1 and b.viplevel is not null and a.dt=b.dt and a.roleid=b.roleid group by a.channel, a.activityid, b.viplevel ");
        		
	       		 while (bigDataResult1.next()) {
	       			 	mysqlpStatement.setTimestamp(1, timestamp);
	       			 	mysqlpStatement.setString(2, bigDataResult1.getString(1));
	       			 	// Source activitytype 1 is stored as "2" and, below, source 2 as "1";
	       			 	// source 3 keeps "3".
	       			 	mysqlpStatement.setString(3, "2");
	       			 	mysqlpStatement.setString(4, bigDataResult1.getString(2));
	       			 	// The query already excludes null vip levels, so getInt never has to turn
	       			 	// a null level into 0 here.
	       			 	mysqlpStatement.setInt(5, bigDataResult1.getInt(3));
	       			 	mysqlpStatement.setInt(6, bigDataResult1.getInt(4));
	       			 	mysqlpStatement.setInt(7, bigDataResult1.getInt(5));

	       			 	mysqlpStatement.addBatch();	
           	    }
        		
        		// Same counts for source activitytype 2, stored as "1".
        		bigDataResult2=bigDataStatement.executeQuery("select a.channel, a.activityid, b.viplevel, count(distinct a.roleid), count(a.roleid) from "
    				+"activity a join roleinfo b on a.dt='" + dayTime + "' "
    				+"and a.activitytype=2 and b.viplevel is not null and a.dt=b.dt and a.roleid=b.roleid group by a.channel, a.activityid, b.viplevel ");
    		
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
	       			
	       		 	// Third activity-log query, for source activitytype 3, stored with
	       		 	// activitytype "3".
	       		 	bigDataResult3=bigDataStatement.executeQuery("select a.channel, a.activityid, b.viplevel, count(distinct a.roleid), count(a.roleid) from "
	    				+"activity a join roleinfo b on a.dt='" + dayTime + "' "
	    				+"and a.activitytype=3 and b.viplevel is not null and a.dt=b.dt and a.roleid=b.roleid group by a.channel, a.activityid, b.viplevel ");
	    		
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
        		
        	}else{
        		
        		// Takes the day's distinct (role, task, channel) triples with no status filter and
        		// attaches non-null vip levels. It keeps tasks that are subids of type '2'
        		// activities and groups by the owning activity. Because d is already distinct,
        		// count(roleid) counts matched role-task pairs. Example: role A doing tasks 101
        		// and 102, both subids of one activity, gives rolenum 1 and joinnum 2.
        		bigDataResult1=bigDataStatement.executeQuery("select d.channel,b.activityid,d.viplevel,count(distinct d.roleid),count(roleid) from "
        				+"(select distinct a.roleid,a.taskid,a.channel,c.viplevel from "
        				+"(select distinct roleid,taskid,channel from task where dt='" + dayTime + "') a "
        				+"join (select distinct roleid,viplevel from roleinfo where dt='" + dayTime + "' and viplevel is not null ) c "
        				+"on a.roleid=c.roleid) d "
        				+"join (select distinct activityid,subid from activitylist where activitytype='2') b on d.taskid=cast(b.subid as int) "
        				+"group by d.channel,b.activityid,d.viplevel");
        		
            	while (bigDataResult1.next()) {
            		mysqlpStatement.setTimestamp(1, timestamp);
		 			mysqlpStatement.setString(2, bigDataResult1.getString(1));
		 			mysqlpStatement.setString(3, "2");
		 			mysqlpStatement.setString(4, bigDataResult1.getString(2));
		 			mysqlpStatement.setInt(5, bigDataResult1.getInt(3));
		 			mysqlpStatement.setInt(6, bigDataResult1.getInt(4));
		 			mysqlpStatement.setInt(7, bigDataResult1.getInt(5));

		 			mysqlpStatement.addBatch();
            	}
            	
            	// Instance version: distinct role-instance pairs are matched to type '1'
            	// activities and stored as "1".
            	bigDataResult2=bigDataStatement.executeQuery("select d.channel,b.activityid,d.viplevel,count(distinct d.roleid),count(roleid) from "
        				+"(select distinct a.roleid,a.instancetid,a.channel,c.viplevel from "
        				+"(select distinct roleid,instancetid,channel from instance where dt='" + dayTime + "') a "
        				+"join (select distinct roleid,viplevel from roleinfo where dt='" + dayTime + "' and viplevel is not null ) c "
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
        		
	       		// Reputation version: distinct role-reputation pairs are matched to type '3'
	       		// activities and stored as "3".
	       		bigDataResult3=bigDataStatement.executeQuery("select d.channel,b.activityid,d.viplevel,count(distinct d.roleid),count(roleid) from "
        				+"(select distinct a.roleid,a.reputationid,a.channel,c.viplevel from "
        				+"(select distinct roleid,reputationid,channel from reputation where dt='" + dayTime + "') a "
        				+"join (select distinct roleid,viplevel from roleinfo where dt='" + dayTime + "' and viplevel is not null ) c "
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

        	// Sends the delete and every queued insert in one batch, then commits on the
        	// statement's connection. If anything above throws, both calls are skipped.
        	mysqlpStatement.executeBatch();
        	mysqlpStatement.getConnection().commit();

        	LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
        	// Runs on success or failure, passing every statement and result set to the inherited
        	// closer.
        	closeAllConnection(mysqlpStatement,bigDataStatement, bigDataResult,bigDataResult1,bigDataResult2,bigDataResult3);
        }
        
    }

    /**
     * Acts only on exactly two arguments, a date accepted by DateUtil.getDay and a statement id;
     * otherwise it returns silently.
     */
    public static void main(String[] args) throws Exception {
        if((args.length == 2) && (DateUtil.getDay(args[0]) != null)) {
        	RoleActivityJoinRate roleActivityJoinRate = new RoleActivityJoinRate();
        	roleActivityJoinRate.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
