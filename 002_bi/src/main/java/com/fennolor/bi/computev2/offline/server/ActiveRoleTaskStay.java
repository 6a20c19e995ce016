/*
 * For each server and task, counts the distinct roles whose most recent task log within one day
 * points at that task, then replaces that day's rows for the timezone in a MySQL table.
 * selectAndInsertMysql builds the date filter and runs a single self-joined query. It then sends a
 * delete followed by one insert per result row as one batch and commits. main is a command-line
 * entry taking day, config prefix and timezone.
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

public class ActiveRoleTaskStay extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String dbConfigPrefix, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dbConfigPrefix, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            String by_timezones ="";
            // Multi-timezone mode scans dt partitions from the day before to the day after and
            // keeps only eventtime inside the local day, ends inclusive. Otherwise the single dt
            // partition is used.
            if(is_multi_timezone.equals("true")){
                String yesterday = com.fennolor.bi.util.DateUtil.getFewDaysAgoString(day,-1);
                String tomorrow = com.fennolor.bi.util.DateUtil.getFewDaysAgoString(day,1);


                long starttime = TimeUtil.strToTimestamp(day+" 00:00:00" ,timezone);
                long endtime = TimeUtil.strToTimestamp(day+" 23:59:59" , timezone);

                by_timezones =" dt >= '"+yesterday+"' and dt <= '"+tomorrow+"' and eventtime >= "+starttime+" and eventtime <= "+endtime+" ";
            }else{
                by_timezones =" dt = '"+day+"' ";
            }
            statement = getBigDataStatement(dbConfigPrefix);
            // Subquery a finds each role's latest logtime in the window, and b is every task row
            // in the same window. Joining on role and logtime keeps only rows at that latest
            // moment. For example, a role logged at 10, 20 and 30 on tasks 1, 2 and 3 counts once,
            // for task 3. If two rows of one role share the latest logtime, the role is counted on
            // each of their tasks. The same filter is applied to both sides so they see the same
            // rows.
            resultSet = statement.executeQuery("select b.serverid,b.taskid,count(distinct b.roleid)" +
                    " from (select roleid,max(logtime) as logtime from task where " + by_timezones + " group by roleid) as a " +
                    "left join (select logtime,serverid,roleid,taskid from task where " + by_timezones + ") as b " +
                    "on a.roleid = b.roleid and a.logtime = b.logtime where b.logtime is not null group by b.serverid,b.taskid");

            preparedStatement = getMysqlStatement("insert into active_role_task_stay (day,timezone,serverid,taskid,rolenum) values (?,"+timezone+",?,?,?)");
            // Queued ahead of the inserts, so a rerun for the same day and timezone replaces
            // rather than duplicates rows; timezone is inserted as raw SQL text here and in the
            // values list.
            preparedStatement.addBatch("delete from active_role_task_stay where day = '" + day +
                    "' and channelid = '0' and platformid = '0' and serverid != '0'"+" and timezone="+timezone+"");

            // One timestamp, from DateUtil.getDay(day), is shared by every inserted row.
            Timestamp timestamp = new Timestamp(com.fennolor.bi.util.DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                preparedStatement.setTimestamp(1, timestamp);
                preparedStatement.setString(2, resultSet.getString(1));
                preparedStatement.setInt(3, resultSet.getInt(2));
                preparedStatement.setInt(4, resultSet.getInt(3));
                preparedStatement.addBatch();
            }

            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments whose first is accepted by DateUtil.getDay.
        if (args.length == 3 && com.fennolor.bi.util.DateUtil.getDay(args[0]) != null) {
            new ActiveRoleTaskStay().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
