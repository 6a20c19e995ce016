/*
 * Counts roles created on preDay that have no dayroleactive row on day, grouped by server, highest
 * level and occupation, and writes the counts to new_role_school_second_loss_1_level_distribute in
 * MySQL. selectAndInsertMysql builds a time filter for the creation day and runs one aggregate
 * query through the big-data statement. It then replaces preDay's server-level rows using a single
 * batch that deletes before it inserts. main runs the job for one date.
 */
package com.fennolor.bi.computev2.offline.server;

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
 * 专属计算逻辑
 *
 */
public class NewRoleSchoolSecondLoss1LevelDistribute extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * 计算哪天的创角分布  day - beforeDay
     */
    private int beforeDay = 1;

    /**
     * 按天根据数据源完成数据插入实现
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement putIntoMysqlStatement = null;
        Statement fetchFromBigDataStatement = null;
        ResultSet resultSet = null;

        // preDay is day shifted by beforeDay through DateUtil.getFewDaysAgoString. It is the
        // creation day whose roles are examined, while the login check and the level lookup both
        // read the partitions for day.
        String preDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
        try {

            String timeCondition = "";
            // In multi-timezone mode the dt range from preOneDay to day widens the partitions
            // scanned. The eventtime bounds then keep only creations between preDay's local
            // 00:00:00 and 23:59:59 in timezone. Otherwise only the dt = preDay partition is read.
            if (is_multi_timezone.equals("true")) {
                String preOneDay = DateUtil.getFewDaysAgoString(preDay, -1);
                long startTime = TimeUtil.strToTimestamp(preDay + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(preDay + " 23:59:59", timezone);
                timeCondition = " dt >= '" + preOneDay + "' and dt <= '" + day + "' and eventtime >= " + startTime
                        + " and eventtime <= " + endTime + " ";
            } else {
                timeCondition = " dt = '" + preDay + "' ";
            }
            // 大数据数据库获取数据
            fetchFromBigDataStatement = getBigDataStatement(statementId);
            // 1 获取 preDay 创角的角色 serverid,roleid,occupation
            // 2 过滤掉 day 当日登录的角色 dayroleactive dt=day
            // 3 在过滤后的角色中判断 totalrolelevelup 表中是否有升级信息，如果有，则保留该角色升级的最大等级，否则等级为0
            String sql = "select a.serverid,"
                            + "IFNULL(b.level,0),"
                            + "IFNULL(a.occupation,0),"
                            + "count(distinct a.roleid) "
                    + "from (select distinct c.serverid,c.roleid,c.occupation from "
                            + "(select distinct serverid,roleid,occupation from rolecreate where " + timeCondition + ") as c "
                            + "left join "
                            + "(select distinct roleid from dayroleactive where dt = '" + day
                                                    + "' and timezone=" + timezone + ") as d "
                            + "on c.roleid = d.roleid  where d.roleid is null) as a "
                    + "left join "
                            + "(select roleid,max(afterlevel) as level from totalrolelevelup where dt = '"+ day
                                        + "' and timezone=" + timezone +" group by roleid) as b "
                    + "on a.roleid=b.roleid group by a.serverid,b.level,a.occupation order by b.level desc";
            // Keeps created roles whose left join to dayroleactive for day finds no row, then
            // attaches each role's largest afterlevel from totalrolelevelup for day. A role with
            // level-ups to 3 and 5 lands in the level-5 group, and a role with no level-up row
            // lands in level 0 through IFNULL.
            resultSet = fetchFromBigDataStatement.executeQuery(sql);

            // 数据插入mysql
            putIntoMysqlStatement = getMysqlStatement("insert into new_role_school_second_loss_1_level_distribute (" +
                    "day,timezone,serverid,level,occupation,user_number) values (?," + timezone + ",?,?,?,?)");
            // Queued ahead of the inserts, so executeBatch first clears this timezone's
            // server-level rows for preDay, and a rerun replaces rows instead of duplicating them.
            // timezone is spliced in unquoted here and in the insert's VALUES list.
            putIntoMysqlStatement.addBatch("delete from new_role_school_second_loss_1_level_distribute where day = '"+ preDay +"' "
                    + "and platformid = '0' and channelid = '0' and serverid != '0' and timezone="+timezone+"");

            Timestamp tt = new Timestamp(DateUtil.getDay(preDay).getTime());
            while (resultSet.next()) {
                putIntoMysqlStatement.setTimestamp(1, tt);
                putIntoMysqlStatement.setString(2, resultSet.getString(1));
                // A null level or occupation is stored as 0, matching the IFNULL default in the
                // query.
                Object level = resultSet.getObject(2);
                putIntoMysqlStatement.setInt(3, level == null ? 0 : (int)level);
                Object occupation = resultSet.getObject(3);
                putIntoMysqlStatement.setInt(4, occupation == null ? 0 : (int)occupation);
                putIntoMysqlStatement.setInt(5, resultSet.getInt(4));
                putIntoMysqlStatement.addBatch();
            }
            // The delete and all inserts run in one batch and are committed on the MySQL
            // connection. An empty result still runs the delete.
            putIntoMysqlStatement.executeBatch();
            putIntoMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // close all connection
            closeAllConnection(putIntoMysqlStatement, fetchFromBigDataStatement, resultSet);
        }
    }

    /**
     * Runs only with exactly three arguments and a first argument that DateUtil.getDay parses;
     * otherwise it returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            NewRoleSchoolSecondLoss1LevelDistribute newRoleSchoolSecondLoss1LevelDistribute = new NewRoleSchoolSecondLoss1LevelDistribute();
            newRoleSchoolSecondLoss1LevelDistribute.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
