/*
 * Counts task log rows and sums their passtime for each server, task and status over one day, then
 * replaces that day's rows for the given timezone in a MySQL summary table. selectAndInsertMysql
 * builds a date filter and runs one grouped query through the big-data statement. It copies each
 * result row into a prepared insert batch that begins with a delete, executes the batch and
 * commits. main runs it from the command line with day, config prefix and timezone.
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

public class ActiveRoleTaskStatusTimes extends SQLBase {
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
            // In multi-timezone mode the dt range is widened by one day on each side while the
            // eventtime bounds cut the local day exactly, from 00:00:00 to 23:59:59 inclusive.
            // That way rows whose dt partition is a day off the local date are still reached.
            // Otherwise the single dt partition is the whole filter.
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
            // Result columns are read by position below: serverid as a string, then taskid,
            // status, row count and passtime sum as ints.
            resultSet = statement.executeQuery("select serverid,taskid,status,count(logid),sum(passtime) from task " +
                    "where " + by_timezones + " group by serverid,taskid,status");

            preparedStatement = getMysqlStatement("insert into active_role_task_status_times (day,timezone,serverid," +
                    "taskid,status,times,sumpasstime) values (?,"+timezone+",?,?,?,?,?)");
            // The delete is the first entry in the batch, so executeBatch clears an earlier run's
            // rows for this day and timezone before the new inserts. Timezone is spliced in
            // unquoted here and in the insert, so it must already be valid SQL literal text.
            preparedStatement.addBatch("delete from active_role_task_status_times where day = '" + day +
                    "' and channelid = '0' and platformid = '0' and serverid != '0'"+" and timezone="+timezone+"");

            // Every inserted row carries the same day value, built from the Date that
            // DateUtil.getDay returns for day.
            Timestamp timestamp = new Timestamp(com.fennolor.bi.util.DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                preparedStatement.setTimestamp(1, timestamp);
                preparedStatement.setString(2, resultSet.getString(1));
                preparedStatement.setInt(3, resultSet.getInt(2));
                preparedStatement.setInt(4, resultSet.getInt(3));
                preparedStatement.setInt(5, resultSet.getInt(4));
                preparedStatement.setInt(6, resultSet.getInt(5));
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
        // main does nothing unless there are exactly three arguments and DateUtil.getDay returns
        // non-null for the first one.
        if (args.length == 3 && com.fennolor.bi.util.DateUtil.getDay(args[0]) != null) {
            new ActiveRoleTaskStatusTimes().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
