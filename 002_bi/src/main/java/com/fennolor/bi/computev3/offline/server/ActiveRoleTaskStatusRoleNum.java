/*
 * Counts distinct roles per server, task and status from one day's task log, then replaces that
 * day's non-zero-server rows in active_role_task_status_rolenum. In multi-timezone mode the day is
 * selected by eventtime bounds over a dt range widened around the day. Otherwise it is selected by
 * the single dt partition.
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

public class ActiveRoleTaskStatusRoleNum extends SQLBase {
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
			// The task query has no timezone column filter. In this default mode the timezone
			// therefore affects only the rows written.
			String where_condition = " dt = '" + day + "' ";
			if(is_multi_timezone.equals("true")){
				String firstdt = DateUtil.getFewDaysAgoString(day, -1);
				String lastdt = DateUtil.getFewDaysAgoString(day, 1);

				// 多时区时按该时区当天的起止时间戳过滤 eventtime，dt 前后各放宽一天
				long firsthourstamp = TimeUtil.strToTimestamp(day+" "+"00:00:00", timezone);
				long lasthourstamp = TimeUtil.strToTimestamp(day+" "+"23:59:59", timezone);
				// Both bounds are inclusive, covering 00:00:00 through 23:59:59 of the day in the
				// given timezone.
				where_condition = " dt >= '" + firstdt + "' and dt <= '" + lastdt + "' and eventtime >= "+firsthourstamp+""
						+ " and eventtime <= "+lasthourstamp+" ";
			}

			bigDataStatement = getBigDataStatement(statementId);
			// A role that appears in several statuses of a task is counted once in each status
			// group.
			resultSet = bigDataStatement.executeQuery("select serverid,taskid,status,count(distinct roleid) from task where " + where_condition +
					" group by serverid,taskid,status");

			mysqlStatement = getMysqlStatement("insert into active_role_task_status_rolenum (day,timezone,serverid,taskid,status,rolenum) values (?,"+timezone+",?,?,?,?)");

			// This delete runs before the inserts in the same batch, and the one commit below
			// applies both.
			mysqlStatement.addBatch("delete from active_role_task_status_rolenum where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");

			Timestamp datetime = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				/**
				 * 1  serverid
				 * 2  taskid
				 * 3  status
				 * 4  rolenum
				 */
				mysqlStatement.setTimestamp(1, datetime);
				mysqlStatement.setString(2, resultSet.getString(1));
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
     * The job requires exactly three arguments with a parseable day; otherwise it returns
     * silently.
     */
    public static void main(String[] args) throws Exception {
        if(args.length!=3 || DateUtil.getDay(args[0])==null) {
            return ;
        }
        new ActiveRoleTaskStatusRoleNum().selectAndInsertMysql(args[0],args[1], args[2]);
    }
}
