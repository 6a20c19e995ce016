/*
 * Counts, per channel, task and status, how many distinct roles created on day have task records
 * in the same time window, and writes the counts to new_role_task_status_rolenum. One event-time
 * filter selects both the rolecreate and the task rows. Results replace the day's non-zero-channel
 * rows for the timezone in one batch that is committed at the end, and resources are closed in
 * finally.
 */
package com.fennolor.bi.computev2.offline.channel;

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
 * 新玩家任务状态
 *
 */
public class NewRoleTaskStatusRoleNum extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String dsName, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dsName, timeZone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;

        String eventTimeStr = "";
        try {
            // Multi-timezone mode reads partitions from the day before to the day after and keeps
            // only events between local 00:00:00 and 23:59:59 of day in timeZone; otherwise only
            // partition dt = day is read.
            if (is_multi_timezone.equals("true")) {
                String start_day = DateUtil.getFewDaysAgoString(day, -1);
                String end_day = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
                eventTimeStr = " dt >= '" + start_day + "' and dt <= '" + end_day + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else {
                eventTimeStr = " dt = '" + day + "' ";
            }

            bigDataStatement = getBigDataStatement(dsName);
            // The left join plus b.roleid is not null acts as an inner join: only new roles with
            // at least one task row count, and the channel comes from the task row. Example: r1
            // with task 5 at status 1 and status 2 adds one to (c,5,1) and one to (c,5,2).
            String sql = "select b.channel,b.taskid,b.status,count(distinct b.roleid) from " +
                    "(select distinct roleid from rolecreate where " + eventTimeStr + ") as a  " +
                    "left join (select channel,taskid,status,roleid from task where " + eventTimeStr + ") as b  " +
                    "on a.roleid = b.roleid where b.roleid is not null group by b.channel,b.taskid,b.status";
            resultSet = bigDataStatement.executeQuery(sql);
            mysqlStatement = getMysqlStatement("insert into new_role_task_status_rolenum (day,timezone,channelid,taskid,status,rolenum) values (?," + timeZone + ",?,?,?,?)");
            // Only non-zero channels for this day and timezone are cleared before the inserts run
            // in the same batch.
            mysqlStatement.addBatch("delete from new_role_task_status_rolenum where day = '" + day + "' and timezone = " + timeZone + " and platformid = '0' and serverid = '0' and channelid != '0' ");
            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                mysqlStatement.setTimestamp(1, time);
                mysqlStatement.setString(2, resultSet.getString(1));
                // getInt maps a NULL taskid, status or count to 0.
                mysqlStatement.setInt(3, resultSet.getInt(2));
                mysqlStatement.setInt(4, resultSet.getInt(3));
                mysqlStatement.setInt(5, resultSet.getInt(4));
                mysqlStatement.addBatch();
            }

            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }
    }

    /**
     * Runs only with exactly three arguments and a day for which DateUtil.getDay returns non-null.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null)
                new NewRoleTaskStatusRoleNum().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
