/*
 * Builds one day's activity participation figures per platform, activity and VIP level. It queries
 * the big-data store three times, once per activity type, and joins each result with that day's
 * roleinfo to get each role's VIP level. Each result row becomes a batched MySQL insert, placed
 * after a delete of that day's platform-level rows. The inherited ifornot_activity flag picks the
 * source: with "1" the activity log is read directly; otherwise task, instance and reputation logs
 * are mapped to activity ids through activitylist. One big-data statement serves all three
 * queries, and one executeBatch plus commit writes the lot.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 活动参与率
 */
public class RoleActivityJoinRate extends SQLBase {
	
	/**
	 * The logger is named "calculate" rather than taken from the class, so these jobs share one
	 * log category.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


    /**
     * day must be a string DateUtil.getDay can parse, because its result is used below without a
     * null check. jobId picks the big-data statement. Every grouped row is inserted as (day,
     * platform, activity type, activity id, VIP level, distinct roles, total rows).
     */
    @Override
    public void selectAndInsertMysql(String day, String jobId) throws Exception {
    	LOGGER.info("start, day={}, statementId={}", day, jobId);
    	
    	// Created here so that the closing log line reports the time taken by the whole job.
    	TimeUtil timeUtil = new TimeUtil();
    	
    	PreparedStatement preparedStatementMysql   = null;
        Statement statementBigdata                 = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        ResultSet resultSet2 = null;
        ResultSet resultSet3 = null;

        try{
	        // Every inserted row carries the start of day as its day column, converted from the
	        // parsed date.
	        Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
	        //插入mysql
	        preparedStatementMysql = getMysqlStatement("insert into role_activity_join_rate (day,platformid,activitytype,activityid,viplevel,rolenum,joinnum) values (?,?,?,?,?,?,?)");
	        // The delete is queued ahead of the inserts, so rerunning a day replaces its rows. It
	        // only touches rows with platformid other than '0' and serverid and channelid equal to
	        // '0'.
	        preparedStatementMysql.addBatch("delete from role_activity_join_rate where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid != '0'");
	        //查询大数据方法
	        statementBigdata = getBigDataStatement(jobId);
	        // A flag equal to "1" reads the activity table, where each row already carries its
	        // activity id. Any other value derives activity ids by matching log ids against
	        // activitylist subids.
	        if (ifornot_activity.equals("1")) {
	        	//平台 活动类型 活动id vip等级 角色数 参与数
	        	resultSet1 = statementBigdata.executeQuery("select " +
                        "a.platform, a.activityid, b.viplevel, count(distinct a.roleid), count(a.roleid) " +
                        "from activity a join roleinfo b on a.dt='" + day + "' and a.activitytype=1 and b.viplevel is not null and a.dt=b.dt and a.roleid=b.roleid group by a.platform, a.activityid, b.viplevel ");
	        	// Column 4 is count(distinct roleid) and column 5 is count(roleid). For example, a
	        	// VIP 2 role logged three times in activity 7 adds 1 to rolenum and 3 to joinnum.
	        	while(resultSet1.next()){
		        	//设置值    
		            preparedStatementMysql.setTimestamp(1, timestamp);
		            preparedStatementMysql.setString(2, resultSet1.getString(1));
		            preparedStatementMysql.setString(3, "2");
		            preparedStatementMysql.setString(4, resultSet1.getString(2));
		            preparedStatementMysql.setInt(5, resultSet1.getInt(3));
		            preparedStatementMysql.setInt(6, resultSet1.getInt(4));
		            preparedStatementMysql.setInt(7, resultSet1.getInt(5));
		            preparedStatementMysql.addBatch();
		        }   
	        	// Under JDBC, running a new query on the same Statement closes its open ResultSet.
	        	// resultSet1 must therefore be fully read before this line runs.
	        	resultSet2 = statementBigdata.executeQuery("select " +
                        "a.platform, a.activityid, b.viplevel, count(distinct a.roleid), count(a.roleid) " +
                        "from activity a join roleinfo b on a.dt='" + day + "' and a.activitytype=2 and b.viplevel is not null and a.dt=b.dt and a.roleid=b.roleid group by a.platform, a.activityid, b.viplevel ");
	        	while(resultSet2.next()){
		        	//设置值    
		            preparedStatementMysql.setTimestamp(1, timestamp);
		            preparedStatementMysql.setString(2, resultSet2.getString(1));
		            preparedStatementMysql.setString(3, "1");
		            preparedStatementMysql.setString(4, resultSet2.getString(2));
		            preparedStatementMysql.setInt(5, resultSet2.getInt(3));
		            preparedStatementMysql.setInt(6, resultSet2.getInt(4));
		            preparedStatementMysql.setInt(7, resultSet2.getInt(5));
		            preparedStatementMysql.addBatch();
		        }   
	        	// Activity type 3 rows are stored with type "3".
	        	resultSet3 = statementBigdata.executeQuery("select " +
                        "a.platform, a.activityid, b.viplevel, count(distinct a.roleid), count(a.roleid) " +
                        "from activity a join roleinfo b on a.dt='" + day + "' and a.activitytype=3 and b.viplevel is not null and a.dt=b.dt and a.roleid=b.roleid group by a.platform, a.activityid, b.viplevel ");
	        	while(resultSet3.next()){
		        	//设置值    
		            preparedStatementMysql.setTimestamp(1, timestamp);
		            preparedStatementMysql.setString(2, resultSet3.getString(1));
		            preparedStatementMysql.setString(3, "3");
		            preparedStatementMysql.setString(4, resultSet3.getString(2));
		            preparedStatementMysql.setInt(5, resultSet3.getInt(3));
		            preparedStatementMysql.setInt(6, resultSet3.getInt(4));
		            preparedStatementMysql.setInt(7, resultSet3.getInt(5));
		            preparedStatementMysql.addBatch();
		        }   
			} else {
				//平台 活动类型 活动id vip等级 角色数 参与数
				resultSet1 = statementBigdata.executeQuery("select " +
		                "d.platform,b.activityid,d.viplevel,count(distinct d.roleid),count(roleid) " +
		                "from " +
		                    "(select distinct a.roleid,a.taskid,a.platform,c.viplevel from (select distinct roleid,taskid,platform from task where dt='" + day + "') a " +
		                        "join " +
		                    "(select distinct roleid,viplevel from roleinfo where dt='" + day + "' and viplevel is not null ) c " +
		                    "on a.roleid=c.roleid) d " +
		                "join " +
		                "(select distinct activityid,subid from activitylist where activitytype='2') b on d.taskid=cast(b.subid as int) " +
		            "group by d.platform,b.activityid,d.viplevel");
		        // Subquery d is distinct by role, task, platform and VIP level, so joinnum counts
		        // distinct tasks per role within the activity. A role finishing two tasks of one
		        // activity adds 1 to rolenum and 2 to joinnum. A role listed with two VIP levels
		        // that day is counted in both groups.
		        while(resultSet1.next()){
		        	//设置值    
		            preparedStatementMysql.setTimestamp(1, timestamp);
		            preparedStatementMysql.setString(2, resultSet1.getString(1));
		            preparedStatementMysql.setString(3, "2");
		            preparedStatementMysql.setString(4, resultSet1.getString(2));
		            preparedStatementMysql.setInt(5, resultSet1.getInt(3));
		            preparedStatementMysql.setInt(6, resultSet1.getInt(4));
		            preparedStatementMysql.setInt(7, resultSet1.getInt(5));
		            preparedStatementMysql.addBatch();
		        }
		        // Instance ids are matched against activitylist entries of type '1', and the rows
		        // are stored with type "1".
		        resultSet2 = statementBigdata.executeQuery("select " +
		                "d.platform,b.activityid,d.viplevel,count(distinct d.roleid),count(roleid) " +
		                "from " +
		                    "(select distinct a.roleid,a.instancetid,a.platform,c.viplevel from (select distinct roleid,instancetid,platform from instance where dt='" + day + "') a " +
		                        "join " +
		                    "(select distinct roleid,viplevel from roleinfo where dt='" + day + "' and viplevel is not null ) c " +
		                    "on a.roleid=c.roleid) d " +
		                "join " +
		                "(select distinct activityid,subid from activitylist where activitytype='1') b on d.instancetid=cast(b.subid as int) " +
		                "group by d.platform,b.activityid,d.viplevel");
		        while(resultSet2.next()){
		        	//设置值    
		            preparedStatementMysql.setTimestamp(1, timestamp);
		            preparedStatementMysql.setString(2, resultSet2.getString(1));
		            preparedStatementMysql.setString(3, "1");
		            preparedStatementMysql.setString(4, resultSet2.getString(2));
		            preparedStatementMysql.setInt(5, resultSet2.getInt(3));
		            preparedStatementMysql.setInt(6, resultSet2.getInt(4));
		            preparedStatementMysql.setInt(7, resultSet2.getInt(5));
		            preparedStatementMysql.addBatch();
		        }
		        // Reputation ids are matched against activitylist entries of type '3', and the
		        // rows are stored with type "3".
		        resultSet3 = statementBigdata.executeQuery("select " +
		                "d.platform,b.activityid,d.viplevel,count(distinct d.roleid),count(roleid) " +
		                "from " +
		                    "(select distinct a.roleid,a.reputationid,a.platform,c.viplevel from (select distinct roleid,reputationid,platform from reputation where dt='" + day + "') a " +
		                        "join " +
		                    "(select distinct roleid,viplevel from roleinfo where dt='" + day + "' and viplevel is not null ) c on a.roleid=c.roleid) d " +
		                "join " +
		                "(select distinct activityid,subid from activitylist where activitytype='3') b on d.reputationid=cast(b.subid as int) " +
		            "group by d.platform,b.activityid,d.viplevel");
		        while(resultSet3.next()){
		        	//设置值    
		            preparedStatementMysql.setTimestamp(1, timestamp);
		            preparedStatementMysql.setString(2, resultSet3.getString(1));
		            preparedStatementMysql.setString(3, "3");
		            preparedStatementMysql.setString(4, resultSet3.getString(2));
		            preparedStatementMysql.setInt(5, resultSet3.getInt(3));
		            preparedStatementMysql.setInt(6, resultSet3.getInt(4));
		            preparedStatementMysql.setInt(7, resultSet3.getInt(5));
		            preparedStatementMysql.addBatch();
		        }
			}
	
	        // The batch goes out in the order it was queued: the delete, then every insert. If any
	        // query above throws, none of it is sent.
	        preparedStatementMysql.executeBatch();
	
	        //提交
	        preparedStatementMysql.getConnection().commit();
	        
	        // Logged only on success; on an exception the finally block still runs, but this line
	        // does not.
	        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
        	 //统一关闭连接
            closeAllConnection(preparedStatementMysql, statementBigdata, resultSet, resultSet1, resultSet2, resultSet3);
        }
    }

    /**
     * Expects exactly two arguments: a date getDay can parse, then the statement id. Any other
     * input returns without doing anything.
     */
    public static void main(String[] argv) throws Exception {
        //1 日期  2 statementId
        if(argv.length == 2 && DateUtil.getDay(argv[0]) != null){
            new RoleActivityJoinRate().selectAndInsertMysql(argv[0], argv[1]);
        }
    }
}
