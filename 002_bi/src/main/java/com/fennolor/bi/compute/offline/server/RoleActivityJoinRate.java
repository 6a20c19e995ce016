/*
 * Counts, for one day, the distinct roles and the join records for each server, activity and VIP
 * level in three activity categories, and writes them into role_activity_join_rate.
 * selectAndInsertMysql first queues a delete of that day's per-server rows. It then runs three
 * grouped queries on the big-data statement, using one of two query sets chosen by the inherited
 * ifornot_activity flag, and binds every result row into one prepared insert batch. The batch is
 * executed and committed once at the end. main is a command-line entry that takes the day and a
 * statement id.
 */
package com.fennolor.bi.compute.offline.server;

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
    public void selectAndInsertMysql(String day, String impalaName) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, impalaName);
        TimeUtil timer = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        ResultSet resultActivity = null;
        ResultSet resultInstance = null;
        ResultSet resultReputation = null;
        try{
            // Every inserted row carries this same day value, which is also the value the delete
            // below matches.
            Timestamp currentDay = new Timestamp(DateUtil.getDay(day).getTime());

            // Parameters are day, serverid, activitytype, activityid, viplevel, rolenum, joinnum.
            // Each loop sets all seven before addBatch, because a batch entry captures whatever
            // values are bound at that moment.
            mysqlStatement = getMysqlStatement("insert into role_activity_join_rate (day,serverid,activitytype,activityid,viplevel,rolenum,joinnum) values " +
                    "(?,?,?,?,?,?,?)");

            // Because the delete is queued as the first batch entry, it runs before the inserts in
            // the same executeBatch, so a rerun for a day replaces its per-server rows instead of
            // adding to them. Rows with serverid '0' are kept.
            mysqlStatement.addBatch("delete from role_activity_join_rate where day = '" + day+
                    "' and channelid = '0' and platformid = '0' and serverid != '0' ");
            bigDataStatement = getBigDataStatement(impalaName);

            //获取各个活动的总体完成情况
            if (ifornot_activity.equals("1")){
                // count(distinct roleid) becomes rolenum and count(roleid) becomes joinnum, so a
                // role with three rows for one activity adds 1 and 3. Roles whose viplevel is null
                // are excluded by the join condition.
                resultActivity = bigDataStatement.executeQuery("select a.serverid, a.activityid, b.viplevel, count(distinct a.roleid), " +
                        "count(a.roleid) from activity a join roleinfo b on a.dt='" + day + "' and a.activitytype=1 " +
                        "and b.viplevel is not null and a.dt=b.dt and a.roleid=b.roleid group by a.serverid, a.activityid, b.viplevel ");
                while(resultActivity.next()){
                    mysqlStatement.setTimestamp(1, currentDay);
                    mysqlStatement.setString(2, resultActivity.getString(1));
                    // Source activitytype 1 is stored as "2". The instance query below stores type
                    // 2 as "1", and type 3 keeps "3".
                    mysqlStatement.setString(3, "2");
                    mysqlStatement.setString(4, resultActivity.getString(2));
                    mysqlStatement.setInt(5, resultActivity.getInt(3));
                    mysqlStatement.setInt(6, resultActivity.getInt(4));
                    mysqlStatement.setInt(7, resultActivity.getInt(5));
                    mysqlStatement.addBatch();
                }

                //获取各个副本的总体完成情况
                resultInstance = bigDataStatement.executeQuery("select a.serverid, a.activityid, b.viplevel, count(distinct a.roleid), " +
                        "count(a.roleid) from activity a join roleinfo b on a.dt='" + day + "' and a.activitytype=2 " +
                        "and b.viplevel is not null and a.dt=b.dt and a.roleid=b.roleid group by a.serverid, a.activityid, b.viplevel ");
                while(resultInstance.next()){
                    mysqlStatement.setTimestamp(1, currentDay);
                    mysqlStatement.setString(2, resultInstance.getString(1));
                    mysqlStatement.setString(3, "1");
                    mysqlStatement.setString(4, resultInstance.getString(2));
                    mysqlStatement.setInt(5, resultInstance.getInt(3));
                    mysqlStatement.setInt(6, resultInstance.getInt(4));
                    mysqlStatement.setInt(7, resultInstance.getInt(5));
                    mysqlStatement.addBatch();
                }

                //获取各个声望任务的总体完成情况
                resultReputation = bigDataStatement.executeQuery("select a.serverid, a.activityid, b.viplevel, count(distinct a.roleid), " +
                        "count(a.roleid) from activity a join roleinfo b on a.dt='" + day + "' and a.activitytype=3 " +
                        "and b.viplevel is not null and a.dt=b.dt and a.roleid=b.roleid group by a.serverid, a.activityid, b.viplevel ");
                while(resultReputation.next()){
                    mysqlStatement.setTimestamp(1, currentDay);
                    mysqlStatement.setString(2, resultReputation.getString(1));
                    mysqlStatement.setString(3, "3");
                    mysqlStatement.setString(4, resultReputation.getString(2));
                    mysqlStatement.setInt(5, resultReputation.getInt(3));
                    mysqlStatement.setInt(6, resultReputation.getInt(4));
                    mysqlStatement.setInt(7, resultReputation.getInt(5));
                    mysqlStatement.addBatch();
                }
            }
            else{
                //获取各个任务的总体完成率
                resultActivity = bigDataStatement.executeQuery("select d.serverid,b.activityid,d.viplevel,count(distinct d.roleid),count(roleid)" +
						" from (select distinct a.roleid,a.taskid,a.serverid,c.viplevel" +
						" from (select distinct roleid,taskid,serverid from task where dt='"+day+"') a" +
						" join (select distinct roleid,viplevel from roleinfo where dt='"+day+"' and viplevel is not null ) c on a.roleid=c.roleid)" +
						" d join (select distinct activityid,subid from activitylist where activitytype='2') b on d.taskid=cast(b.subid as int)" +
						" group by d.serverid,b.activityid,d.viplevel");
                while(resultActivity.next()){
                    mysqlStatement.setTimestamp(1, currentDay);
                    mysqlStatement.setString(2, resultActivity.getString(1));
                    // In this branch the stored activitytype equals the activitylist type used in
                    // the query: '2' for tasks, '1' for instances, '3' for reputation.
                    mysqlStatement.setString(3, "2");
                    mysqlStatement.setString(4, resultActivity.getString(2));
                    mysqlStatement.setInt(5, resultActivity.getInt(3));
                    mysqlStatement.setInt(6, resultActivity.getInt(4));
                    mysqlStatement.setInt(7, resultActivity.getInt(5));
                    mysqlStatement.addBatch();
                }

                //获取各个副本的总体完成率
                resultInstance = bigDataStatement.executeQuery("select d.serverid,b.activityid,d.viplevel,count(distinct d.roleid),count(roleid)" +
						" from (select distinct a.roleid,a.instancetid,a.serverid,c.viplevel" +
						" from (select distinct roleid,instancetid,serverid from instance where dt='"+day+"') a" +
						" join (select distinct roleid,viplevel from roleinfo where dt='"+day+"' and viplevel is not null ) c on a.roleid=c.roleid)" +
						" d join (select distinct activityid,subid from activitylist where activitytype='1') b on d.instancetid=cast(b.subid as int)" +
						" group by d.serverid,b.activityid,d.viplevel");
                while(resultInstance.next()){
                    mysqlStatement.setTimestamp(1, currentDay);
                    mysqlStatement.setString(2, resultInstance.getString(1));
                    mysqlStatement.setString(3, "1");
                    mysqlStatement.setString(4, resultInstance.getString(2));
                    mysqlStatement.setInt(5, resultInstance.getInt(3));
                    mysqlStatement.setInt(6, resultInstance.getInt(4));
                    mysqlStatement.setInt(7, resultInstance.getInt(5));
                    mysqlStatement.addBatch();
                }

                //获取各个声望任务的总体完成率
                resultReputation = bigDataStatement.executeQuery("select d.serverid,b.activityid,d.viplevel,count(distinct d.roleid),count(roleid)" +
						" from (select distinct a.roleid,a.reputationid,a.serverid,c.viplevel" +
						" from (select distinct roleid,reputationid,serverid from reputation where dt='"+day+"') a" +
						" join (select distinct roleid,viplevel from roleinfo where dt='"+day+"' and viplevel is not null ) c on a.roleid=c.roleid)" +
						" d join (select distinct activityid,subid from activitylist where activitytype='3') b on d.reputationid=cast(b.subid as int)" +
						" group by d.serverid,b.activityid,d.viplevel");
                while(resultReputation.next()){
                    mysqlStatement.setTimestamp(1, currentDay);
                    mysqlStatement.setString(2, resultReputation.getString(1));
                    mysqlStatement.setString(3, "3");
                    mysqlStatement.setString(4, resultReputation.getString(2));
                    mysqlStatement.setInt(5, resultReputation.getInt(3));
                    mysqlStatement.setInt(6, resultReputation.getInt(4));
                    mysqlStatement.setInt(7, resultReputation.getInt(5));
                    mysqlStatement.addBatch();
                }
            }

            // The delete and all inserts are sent together here and then committed on the
            // statement's connection. If an earlier query throws, nothing is sent.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        }
        finally {
            // Runs after both success and failure. Some arguments are still null if the exception
            // came before they were assigned.
            closeAllConnection(mysqlStatement,bigDataStatement,resultSet,resultActivity,
                    resultInstance, resultReputation);


        }
    }

    public static void main(String[] args) throws Exception {
        // Unless there are exactly two arguments and the first parses as a day, main returns
        // without doing anything or printing a message.
        if(args.length == 2 && DateUtil.getDay(args[0]) != null){
            RoleActivityJoinRate control = new RoleActivityJoinRate();
            control.selectAndInsertMysql(args[0], args[1]);
        }
    }

}
