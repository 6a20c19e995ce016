/*
 * Counts, for one dt day, how many times roles completed activity content and how many distinct
 * roles did so, per server, activity and VIP level, and stores the counts in
 * role_activity_join_num. Tasks, instances and reputation are handled by three queries of the same
 * shape, each tagged with its activity type. Every query joins its log to roleinfo for the VIP
 * level and to activitylist by subid. Rows from all three feed one insert batch, which starts with
 * a delete of the day and is committed once.
 */
package com.fennolor.bi.compute_timezone.offline.server;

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
 * 活动参与人次
 */
public class RoleActivityJoinNum extends SQLBase {

    private final static Logger   LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String strDate, String statementId) throws Exception {

        LOGGER.info("start, day={}, statementId={}", strDate, statementId);

        TimeUtil util = new TimeUtil();
        PreparedStatement pstmtInsert = null;
        Statement stmtSelect = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        ResultSet rs4 = null;

        try {
            Timestamp time = new Timestamp(DateUtil.getDay(strDate).getTime());
            // times receives the summed completion count and rolenum the distinct roles, both per
            // server, activity and VIP level.
            pstmtInsert = getMysqlStatement("insert into role_activity_join_num (day,serverid,activitytype,activityid,viplevel,times,rolenum) "
                                    + "values (?,?,?,?,?,?,?)");
            // Queued before every insert, so executeBatch clears the day's per-server rows first
            // and a rerun does not duplicate them.
            pstmtInsert.addBatch("delete from role_activity_join_num where day = '" + strDate + "' "
                                            + "and channelid = '0' and platformid = '0' and serverid != '0' ");

            stmtSelect = getBigDataStatement(statementId);
                //任务：activitytype为2；
                String sql1 = "select d.serverid,b.activityid,d.viplevel,sum(d.cishu),count(distinct d.roleid) "
                                + "from (select distinct a.roleid,a.taskid,a.serverid,c.viplevel,a.cishu "
                            + "from (select roleid,taskid,serverid,count(logtime) cishu "
                                    + "from task where dt='"+ strDate +"' and status=4 group by roleid,taskid,serverid) a "
                            + "join (select distinct roleid,viplevel from roleinfo "
                                    + "where dt='"+ strDate +"') c on a.roleid=c.roleid) d "
                            + "join (select distinct activityid,subid from activitylist where activitytype='2') b "
                                    + "on d.taskid=cast(b.subid as int) group by d.serverid,b.activityid,d.viplevel";
                // A task counts only with status=4, and cishu is the number of such rows per role,
                // task and server. Joining roleinfo adds the VIP level, so a role listed with two
                // VIP levels on the day counts under each. For example, role R finishing task 7
                // twice and role Q once on one server gives times 3 and rolenum 2 for the activity
                // whose subid is 7.
                rs1 = stmtSelect.executeQuery(sql1);
                while (rs1.next()) {
                    pstmtInsert.setTimestamp(1, time);
                    pstmtInsert.setString(2,    rs1.getString(1));
                    // The activity type is bound as a string; instances use "1" and reputation
                    // "3".
                    pstmtInsert.setString(3,    "2");
                    pstmtInsert.setString(4,    rs1.getString(2));
                    pstmtInsert.setInt(5,       rs1.getInt(3));
                    pstmtInsert.setInt(6,       rs1.getInt(4));
                    pstmtInsert.setInt(7,       rs1.getInt(5));
                    pstmtInsert.addBatch();
                }

            //副本：activitytype为1；
            String sql2 = "select d.serverid,b.activityid,d.viplevel,sum(d.cishu),count(distinct d.roleid) "
                    + "from (select distinct a.roleid,a.instancetid,a.serverid,c.viplevel,a.cishu "
                    + "from (select roleid,instancetid,serverid,count(logtime) cishu "
                    + "from instance where dt='"+ strDate +"' and status=3 "
                    + "group by roleid,instancetid,serverid) a "
                    + "join (select distinct roleid,viplevel from roleinfo "
                    + "where dt='"+ strDate +"') c on a.roleid=c.roleid) d "
                    + "join (select distinct activityid,subid from activitylist where activitytype='1') b "
                    + "on d.instancetid=cast(b.subid as int) group by d.serverid,b.activityid,d.viplevel";
            // Instances count only with status=3, matched by instancetid to activitylist subids of
            // type 1.
            rs2 = stmtSelect.executeQuery(sql2);
            while (rs2.next()) {
                pstmtInsert.setTimestamp(1, time);
                pstmtInsert.setString(2,        rs2.getString(1));
                pstmtInsert.setString(3,        "1");
                pstmtInsert.setString(4,        rs2.getString(2));
                pstmtInsert.setInt(5,           rs2.getInt(3));
                pstmtInsert.setInt(6,           rs2.getInt(4));
                pstmtInsert.setInt(7,           rs2.getInt(5));
                pstmtInsert.addBatch();
            }
            //声望：activitytype为3；
            String sql3 = "select d.serverid,b.activityid,d.viplevel,sum(d.cishu),count(distinct d.roleid) "
                    + "from (select distinct a.roleid,a.reputationid,a.serverid,c.viplevel,a.cishu "
                    + "from (select roleid,reputationid,serverid,count(logtime) cishu from reputation "
                    + "where dt='"+ strDate +"' group by roleid,reputationid,serverid) a "
                    + "join (select distinct roleid,viplevel from roleinfo "
                    + "where dt='"+ strDate +"') c on a.roleid=c.roleid) d "
                    + "join (select distinct activityid,subid from activitylist where activitytype='3') b "
                    + "on d.reputationid=cast(b.subid as int) group by d.serverid,b.activityid,d.viplevel";
            // Reputation has no status filter, so every reputation row of the day adds to cishu;
            // rows are matched by reputationid to subids of type 3.
            rs3 = stmtSelect.executeQuery(sql3);
            while (rs3.next()) {
                pstmtInsert.setTimestamp(1, time);
                pstmtInsert.setString(2,        rs3.getString(1));
                pstmtInsert.setString(3,        "3");
                pstmtInsert.setString(4,        rs3.getString(2));
                pstmtInsert.setInt(5,           rs3.getInt(3));
                pstmtInsert.setInt(6,           rs3.getInt(4));
                pstmtInsert.setInt(7,           rs3.getInt(5));
                pstmtInsert.addBatch();
            }

            // Runs the delete and then all three groups of inserts in the order they were added.
            pstmtInsert.executeBatch();
            pstmtInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", util.getTimeAndReset());
        } finally {
            closeAllConnection(pstmtInsert, stmtSelect, rs1, rs2, rs3, rs4);
        }

    }


    /**
     * @params new String[] {day, statmentId}
     * **/
    public static void main(String[] args) throws Exception {
        // Expects only day and statementId; any other argument count, or a null from getDay,
        // returns without computing.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new RoleActivityJoinNum().selectAndInsertMysql(args[0], args[1]);
        }
    }

}
