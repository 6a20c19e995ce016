/*
 * Counts, for day, how often roles took part in activities and how many distinct roles did so,
 * split by activity and VIP level. Three queries of the same shape (task, instance and reputation
 * records) run on the big-data statement. Each counts records per role and sub-id, attaches the
 * role's viplevel from roleinfo, and maps sub-ids to activities through activitylist filtered by
 * activity type. Every result row is added to one MySQL batch whose first entry deletes the day's
 * existing rows for the timezone, and the batch is executed and committed once at the end.
 */
package com.fennolor.bi.computev2.offline.all;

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
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}",day,statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStmt = null;
        Statement vSchemaStatement = null;
        ResultSet taskRst = null;
        ResultSet instanceRst = null;
        ResultSet reputationRst = null;
        try {

            String sql1 = "";
            if (is_multi_timezone.equals("true")) { //需要计算不同时区时
                String dayDel = DateUtil.getFewDaysAgoString(day, -1);
                String dayAdd = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // For multiple timezones the eventtime range fixes the local day, while dt covers
                // the neighbouring days so records in an adjacent partition still count.
                sql1 += " dt >= '" + dayDel + "' and dt <= '" + dayAdd + "' " +
                    "and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else { //不需要计算不同时区
                // Single-timezone mode filters only on the dt partition.
                sql1 += " dt = '" + day + "' ";
            }

            // Every row written below carries this date as its day value.
            Timestamp date = new Timestamp(DateUtil.getDay(day).getTime());
            String insert_sql = "insert into role_activity_join_num (day,timezone,activitytype,activityid,viplevel,times,rolenum) values (?," + timezone + ",?,?,?,?,?)";
            mysqlStmt = getMysqlStatement(insert_sql);
            // The delete is queued before any insert, so rerunning the job for the same day and
            // timezone replaces the earlier rows.
            mysqlStmt.addBatch("delete from role_activity_join_num where day = '" + day + "' and timezone=" + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");

            // One builder is reused for all three queries; each is cleared with setLength(0)
            // before being rebuilt.
            StringBuilder sql = new StringBuilder();

            //task
            vSchemaStatement = getBigDataStatement(statementId);
            sql.setLength(0);
            // Output columns map to activityid, viplevel, times (total participations) and rolenum
            // (distinct roles) in the insert.
            sql.append("select b.activityid,d.viplevel,sum(d.cishu),count(distinct d.roleid) ");
            sql.append("from ");
            sql.append(" ");
            sql.append("(select distinct a.roleid,a.taskid,c.viplevel,a.cishu ");
            sql.append("from "); 
            sql.append(" ");
            // Counts each role's qualifying task records per taskid; this per-role count feeds the
            // times sum.
            sql.append("(select roleid,taskid,count(logtime) cishu from task where ");
            sql.append(sql1);
            // Only task records with status 4 are counted.
            sql.append(" and status=4 group by roleid,taskid) a "); 
            sql.append(" ");
            sql.append("join "); 
            sql.append(" ");
            // roleinfo for day and this timezone supplies viplevel; roles missing from it drop out
            // of the inner join.
            sql.append("(select distinct roleid,viplevel from roleinfo where dt='");
            sql.append(day);
            sql.append("' and timezone = ");
            sql.append(timezone);
            sql.append(") c ");
            sql.append(" ");
            sql.append("on a.roleid=c.roleid) d ");
            sql.append(" ");
            sql.append("join "); 
            sql.append(" ");
            // Activity type '2' entries in activitylist list the task ids belonging to each
            // activity.
            sql.append("(select distinct activityid,subid from activitylist where activitytype='2') b ");
            sql.append(" ");
			// subid is cast to int to compare with the numeric taskid.
			sql.append("on d.taskid=cast(b.subid as int) ");
            sql.append(" ");
			// Example: roles A and B at viplevel 2 finished task 7 three times and once, and
			// activity 50 lists subid 7, giving activity 50, viplevel 2, times 4, rolenum 2.
			sql.append("group by b.activityid,d.viplevel");
			
            taskRst = vSchemaStatement.executeQuery(sql.toString());
            while (taskRst.next()) {
                mysqlStmt.setTimestamp(1, date);
                // The activity type written matches the '2' used to filter activitylist for tasks.
                mysqlStmt.setString(2, "2");
                mysqlStmt.setString(3, taskRst.getString(1));
                mysqlStmt.setInt(4, taskRst.getInt(2));
                mysqlStmt.setInt(5, taskRst.getInt(3));
                mysqlStmt.setInt(6, taskRst.getInt(4));
                mysqlStmt.addBatch();
            }

            //instance
            sql.setLength(0);
            sql.append("select b.activityid,d.viplevel,sum(d.cishu),count(distinct d.roleid) ");
            sql.append("from ");
            sql.append(" ");
            sql.append("(select distinct a.roleid,a.instancetid,c.viplevel,a.cishu ");
            sql.append("from "); 
            sql.append(" ");
            // Instance records are counted per role and instancetid the same way as tasks above.
            sql.append("(select roleid,instancetid,count(logtime) cishu from instance where ");
            sql.append(sql1);
            // Only instance records with status 3 are counted.
            sql.append(" and status=3 group by roleid,instancetid) a "); 
            sql.append(" ");
            sql.append("join "); 
            sql.append(" ");
            sql.append("(select distinct roleid,viplevel from roleinfo where dt='");
            sql.append(day);
            sql.append("' and timezone = ");
            sql.append(timezone);
            sql.append(") c ");
            sql.append(" ");
            sql.append("on a.roleid=c.roleid) d ");
            sql.append(" ");
            sql.append("join "); 
            sql.append(" ");
            // Activity type '1' maps instance ids to activities.
            sql.append("(select distinct activityid,subid from activitylist where activitytype='1') b ");
            sql.append(" ");
			sql.append("on d.instancetid=cast(b.subid as int) ");
            sql.append(" ");
			sql.append("group by b.activityid,d.viplevel");
            instanceRst = vSchemaStatement.executeQuery(sql.toString());
            while (instanceRst.next()) {
                mysqlStmt.setTimestamp(1, date);
                // Rows from the instance query are stored with activity type "1".
                mysqlStmt.setString(2, "1");
                mysqlStmt.setString(3, instanceRst.getString(1));
                mysqlStmt.setInt(4, instanceRst.getInt(2));
                mysqlStmt.setInt(5, instanceRst.getInt(3));
                mysqlStmt.setInt(6, instanceRst.getInt(4));
                mysqlStmt.addBatch();
            }

            //reputation
            sql.setLength(0);
            sql.append("select b.activityid,d.viplevel,sum(d.cishu),count(distinct d.roleid) ");
            sql.append("from ");
            sql.append(" ");
            sql.append("(select distinct a.roleid,a.reputationid,c.viplevel,a.cishu ");
            sql.append("from "); 
            sql.append(" ");
            // Reputation records are counted per role and reputationid with no status filter,
            // unlike tasks and instances.
            sql.append("(select roleid,reputationid,count(logtime) cishu from reputation where ");
            sql.append(sql1);
            sql.append(" group by roleid,reputationid) a "); 
            sql.append(" ");
            sql.append("join "); 
            sql.append(" ");
            sql.append("(select distinct roleid,viplevel from roleinfo where dt='");
            sql.append(day);
            sql.append("' and timezone = ");
            sql.append(timezone);
            sql.append(") c ");
            sql.append(" ");
            sql.append("on a.roleid=c.roleid) d ");
            sql.append(" ");
            sql.append("join "); 
            sql.append(" ");
            // Activity type '3' maps reputation ids to activities.
            sql.append("(select distinct activityid,subid from activitylist where activitytype='3') b ");
            sql.append(" ");
			sql.append("on d.reputationid=cast(b.subid as int) ");
            sql.append(" ");
			sql.append("group by b.activityid,d.viplevel");
			
            reputationRst = vSchemaStatement.executeQuery(sql.toString());
            while (reputationRst.next()) {
                mysqlStmt.setTimestamp(1, date);
                // Rows from the reputation query are stored with activity type "3".
                mysqlStmt.setString(2, "3");
                mysqlStmt.setString(3, reputationRst.getString(1));
                mysqlStmt.setInt(4, reputationRst.getInt(2));
                mysqlStmt.setInt(5, reputationRst.getInt(3));
                mysqlStmt.setInt(6, reputationRst.getInt(4));
                mysqlStmt.addBatch();
            }


            // The delete and the inserts from all three queries execute in one batch and are
            // committed together.
            mysqlStmt.executeBatch();
            mysqlStmt.getConnection().commit();
            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
	    closeAllConnection(mysqlStmt, vSchemaStatement, taskRst, instanceRst, reputationRst);
		}
    }

    public static void main(String[] args) throws Exception {
        // Runs only with day, statement id and timezone and a parseable day; otherwise it returns
        // silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RoleActivityJoinNum().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
