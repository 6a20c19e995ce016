/*
 * Counts the task log rows and sums their passtime per platform, task id and status for one local
 * day in the given timezone. It replaces that day's platform rows in
 * active_role_task_status_times. The shape matches the other daily jobs: compute bounds, query the
 * big-data store, queue a delete ahead of one insert per result row, execute the batch, commit,
 * and close everything in finally. main is a thin argument check around selectAndInsertMysql.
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

/**任务活跃 结果 = 任务id，任务状态 的 频次
 */
public class ActiveRoleTaskStatusTimes extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement mysqlStatement = null;

        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        // Offsets -1 and 1 give a dt range around day that limits partition reads. The
        // timezone-aware eventtime bounds then keep only events inside day's local 00:00:00 to
        // 23:59:59.
        String startDay = DateUtil.getFewDaysAgoString(day, -1);
        String endDay = DateUtil.getFewDaysAgoString(day, 1);
        long startTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
        try {
            //大数据连接
            bigDataStatement = getBigDataStatement(statementId);

			/*select platform,taskid,status,count(logid),sum(passtime)
			from task where dt >= '{startdt}' and dt<='{enddt}' and eventtime >= {starttime} and eventtime <= {endtime}
			group by platform,taskid,status*/
            StringBuilder sql = new StringBuilder();
            // count(logid) counts log rows, not roles, so one role logging the same task status
            // three times adds 3 to times. Its three passtime values are added into the sum.
            // Example: passtimes 10, 20 and 30 give times 3 and sumpasstime 60.
            sql.
                    append("select platform,taskid,status,count(logid),sum(passtime) from ").
                    append("task").
                    append(" where dt >= '").append(startDay).append("' and dt<='").append(endDay).append("'").
                    append(" and eventtime >=").append(startTime).
                    append(" and eventtime<=").append(endTime).
                    append(" group by platform,taskid,status");
            resultSet = bigDataStatement.executeQuery(sql.toString());

            //mysql语句
            String mysqlSql = "insert into active_role_task_status_times (day,timezone,platformid,taskid,status,times,sumpasstime) "
                    + "values (?,"+timezone+",?,?,?,?,?)";

            // timezone is placed in the insert and delete text as is. The delete runs first within
            // the batch and drops the day's rows with serverid and channelid '0' and platformid
            // not '0', so rerunning a day does not duplicate it.
            mysqlStatement = getMysqlStatement(mysqlSql);
            StringBuilder deleteSql = new StringBuilder();
            deleteSql.append("delete from active_role_task_status_times").append(" where day = '").append(day+"'")
                     .append(" and serverid = '0' and channelid = '0' and platformid != '0' and timezone=").append(timezone+"");
            mysqlStatement.addBatch(deleteSql.toString());
            //mysql插入操作
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            // The placeholders take the day timestamp, then platform, taskid, status, log count
            // and passtime sum in the query's column order. With no result rows only the delete
            // takes effect.
            while (resultSet.next()) {
                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2, resultSet.getString(1));
                mysqlStatement.setInt(3, resultSet.getInt(2));
                mysqlStatement.setInt(4, resultSet.getInt(3));
                mysqlStatement.setInt(5, resultSet.getInt(4));
                mysqlStatement.setInt(6, resultSet.getInt(5));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}",timer.getTimeAndReset());

        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }

    }


    /**
     * Requires exactly day, statementId and timezone, and a day that DateUtil.getDay resolves to
     * non-null. Otherwise it returns without work.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                new ActiveRoleTaskStatusTimes().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
