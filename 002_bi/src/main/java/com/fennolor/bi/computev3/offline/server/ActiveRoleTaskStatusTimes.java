/*
 * Aggregates one day's task log per server, task and status into the number of log records and the
 * summed passtime. It then replaces that day's non-zero-server rows in
 * active_role_task_status_times. The day is chosen either by a single dt partition or, in
 * multi-timezone mode, by eventtime bounds. The delete and the inserts go into one batch followed
 * by a commit.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleTaskStatusTimes extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		Integer.parseInt(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;

		try {
			// Outside multi-timezone mode, only the dt partition named by day is read, and the
			// timezone is not part of the task query.
			String where_condition = " dt = '" + day + "' ";
			if(is_multi_timezone.equals("true")){
				String firstdt = DateUtil.getFewDaysAgoString(day, -1);
				String lastdt = DateUtil.getFewDaysAgoString(day, 1);

				// 多时区时按该时区当天的起止时间戳过滤 eventtime，dt 前后各放宽一天
				long firsthourstamp = TimeUtil.strToTimestamp(day+" "+"00:00:00", timezone);
				long lasthourstamp = TimeUtil.strToTimestamp(day+" "+"23:59:59", timezone);
				// Widening dt finds events whose local date is the day even when they are stored
				// under a neighbouring partition. The eventtime bounds then trim the rows back to
				// the day itself.
				where_condition = " dt >= '" + firstdt + "' and dt <= '" + lastdt + "' and eventtime >= "+firsthourstamp+""
						+ " and eventtime <= "+lasthourstamp+" ";
			}

			bigDataStatement = getBigDataStatement(statementId);
			// count(logid) counts records, not roles, so one role finishing a task twice adds 2.
			// Null logids are not counted.
			resultSet = bigDataStatement.executeQuery("select serverid,taskid,status,count(logid),sum(passtime) from task where " + where_condition +
					" group by serverid,taskid,status");

			mysqlStatement = getMysqlStatement("insert into active_role_task_status_times (day,timezone,serverid,taskid,status,times,sumpasstime) values (?,"+timezone+",?,?,?,?,?)");

			// Queued before the inserts, so executeBatch deletes first. Rows for serverid '0' are
			// kept.
			mysqlStatement.addBatch("delete from active_role_task_status_times where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");

			Timestamp datetime = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				/**
				 * 1  serverid
				 * 2  taskid
				 * 3  status
				 * 4  times
				 * 5  sumtime
				 */
				mysqlStatement.setTimestamp(1, datetime);
				mysqlStatement.setString(2, resultSet.getString(1));
				mysqlStatement.setInt(3, resultSet.getInt(2));
				mysqlStatement.setInt(4, resultSet.getInt(3));
				mysqlStatement.setInt(5, resultSet.getInt(4));
				mysqlStatement.setInt(6, resultSet.getInt(5));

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
     * The job requires exactly three arguments with a parseable day; otherwise it returns without
     * output.
     */
    public static void main(String[] args) throws Exception {
        if(args.length!=3 || DateUtil.getDay(args[0])==null) {
            return ;
        }
        new ActiveRoleTaskStatusTimes().selectAndInsertMysql(args[0],args[1], args[2]);
    }
}
