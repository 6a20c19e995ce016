/*
 * Counts the distinct roles per platform, task id and task status among task events of one local
 * day in the given timezone. It writes the counts into active_role_task_status_rolenum in place of
 * that day's earlier platform rows. The method computes the partition and event-time bounds, runs
 * one big-data query and queues a delete plus one insert per result row. It then executes the
 * batch and commits. Resources are released in finally whatever happens.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**任务活跃 结果 = 任务id，任务状态 的 角色数
 */
public class ActiveRoleTaskStatusRoleNum extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement mysqlStatement = null;

        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        // The dt bounds (offsets -1 and 1 from day) only narrow the partitions scanned. eventtime,
        // compared against day's 00:00:00 and 23:59:59 in the given timezone, selects the actual
        // local day.
        String startDay = DateUtil.getFewDaysAgoString(day, -1);
        String endDay = DateUtil.getFewDaysAgoString(day, 1);
        long startTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
        try {
            //大数据连接
            bigDataStatement = getBigDataStatement(statementId);

			/*select platform,taskid,status,count(distinct roleid)
			from task where dt >= '{startdt}' and dt<='{enddt}' and eventtime >= {starttime} and eventtime <= {endtime}
			group by platform,taskid,status*/
            StringBuilder sql = new StringBuilder();
            // count(distinct roleid) counts a role once per platform/task/status group. A role
            // that reports several statuses for one task is counted under each status. Example:
            // role 8 with statuses 1 and 2 on task 50 adds 1 to both groups.
            sql.
                    append("select platform,taskid,status,count(distinct roleid) from ").
                    append("task").
                    append(" where dt >= '").append(startDay).append("' and dt<='").append(endDay).append("'").
                    append(" and eventtime >=").append(startTime).
                    append(" and eventtime<=").append(endTime).
                    append(" group by platform,taskid,status");
            resultSet = bigDataStatement.executeQuery(sql.toString());

            //mysql语句
            String mysqlSql = "insert into active_role_task_status_rolenum (day,timezone,platformid,taskid,status,rolenum) "
                    + "values (?,"+timezone+",?,?,?,?)";

            // The insert inlines timezone as text. The delete is the first batch entry and removes
            // the day's rows with serverid and channelid '0' and platformid not '0' for that
            // timezone.
            mysqlStatement = getMysqlStatement(mysqlSql);
            StringBuilder deleteSql = new StringBuilder();
            deleteSql.append("delete from active_role_task_status_rolenum").append(" where day = '").append(day+"'")
                     .append(" and serverid = '0' and channelid = '0' and platformid != '0' and timezone=").append(timezone+"");
            mysqlStatement.addBatch(deleteSql.toString());
            //mysql插入操作
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            // The placeholders take the shared day timestamp, then platform, taskid, status and
            // role count in query order. An empty result leaves the table without rows for the
            // day.
            while (resultSet.next()) {
                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2, resultSet.getString(1));
                mysqlStatement.setInt(3, resultSet.getInt(2));
                mysqlStatement.setInt(4, resultSet.getInt(3));
                mysqlStatement.setInt(5, resultSet.getInt(4));
                mysqlStatement.addBatch();
            }
            // Executing the batch runs the delete and then the inserts. The commit on the
            // connection then makes them permanent.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}",timer.getTimeAndReset());

        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }

    }


    /**
     * Does nothing unless given exactly three arguments and a day that DateUtil.getDay resolves to
     * non-null.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                new ActiveRoleTaskStatusRoleNum().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
