/*
 * For roles created on day, totals their task rows on day per serverid, taskid and status: the
 * number of rows and the summed passtime. The totals are written to new_role_task_status_times.
 * The sequence is a time filter, one big-data query, then a batched delete of the day's
 * server-level rows followed by the inserts and an explicit commit. main runs it for one date.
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

public class NewRoleTaskStatusTimes extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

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

        try {
            String timeCondition = "";
            // In multi-timezone mode, partitions from preDay to afterDay are scanned with
            // eventtime limited to day's local 00:00:00 to 23:59:59 in timezone. Otherwise only dt
            // = day is used, for both rolecreate and task.
            if (is_multi_timezone.equals("true")) {
                String preDay = DateUtil.getFewDaysAgoString(day, -1);
                String afterDay = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timeCondition = " dt >= '" + preDay + "' and dt <= '" + afterDay + "' and eventtime >= " + startTime
                        + " and eventtime <= " + endTime + " ";
            } else {
                timeCondition = " dt = '" + day + "' ";
            }
            // 大数据数据库获取数据
            fetchFromBigDataStatement = getBigDataStatement(statementId);
            // 当日创角的角色在task表中按任务和状态统计次数和总耗时
            String sql = "select b.serverid,b.taskid,b.status,count(b.logid),sum(b.passtime) " +
                                    "from (select distinct roleid from rolecreate where "
                                            + timeCondition + ") "
                                        + "as a  left join "
                                            + "(select serverid,roleid,taskid,status,logid,passtime from task where "
                                            + timeCondition + ") as b "
                                        + " on a.roleid = b.roleid "
                                    + "where b.roleid is not null "
                                    + "group by b.serverid,b.taskid,b.status";
            // This counts rows rather than roles: count(b.logid) counts task rows with a non-null
            // logid, and sum(b.passtime) adds their passtime. For example, two rows with passtime
            // 30 and 45 give times 2 and sumpasstime 75. The distinct on rolecreate matters,
            // because a roleid listed twice there would join each task row twice and double both
            // totals.
            resultSet = fetchFromBigDataStatement.executeQuery(sql);

            // 数据插入mysql
            putIntoMysqlStatement = getMysqlStatement("insert into new_role_task_status_times (" +
                    "day,timezone,serverid,taskid,status,times,sumpasstime) values (?," + timezone + ",?,?,?,?,?)");
            // Cleared first in the batch so rerunning the day for this timezone replaces its
            // server-level rows. timezone is spliced in unquoted.
            putIntoMysqlStatement.addBatch("delete from new_role_task_status_times where day = '"+ day +"' and timezone = " + timezone +
                    " and channelid = '0' and platformid = '0' and serverid != '0' ");
            Timestamp tt = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                putIntoMysqlStatement.setTimestamp(1, tt);
                putIntoMysqlStatement.setString(2, resultSet.getString(1));
                putIntoMysqlStatement.setInt(3, resultSet.getInt(2));
                putIntoMysqlStatement.setInt(4, resultSet.getInt(3));
                putIntoMysqlStatement.setInt(5, resultSet.getInt(4));
                putIntoMysqlStatement.setInt(6, resultSet.getInt(5));
                putIntoMysqlStatement.addBatch();
            }
            // The delete and inserts execute as one batch and are committed on the MySQL
            // connection.
            putIntoMysqlStatement.executeBatch();
            putIntoMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // close all connection
            closeAllConnection(putIntoMysqlStatement, fetchFromBigDataStatement, resultSet);
        }
    }

    /**
     * Does nothing unless given exactly three arguments with a parseable date first.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            NewRoleTaskStatusTimes newRoleTaskStatusTimes = new NewRoleTaskStatusTimes();
            newRoleTaskStatusTimes.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
