/*
 * Counts, for one day and timezone, the distinct roles created per channel and occupation in the
 * big-data rolecreate table, and writes the counts into the MySQL table
 * new_role_occupation_statistics. selectAndInsertMysql builds a time filter and runs one grouped
 * query through getBigDataStatement. It then queues a delete plus one insert per result row on a
 * single prepared statement from getMysqlStatement, executes the batch and commits.
 * closeAllConnection runs in finally whether or not a step throws, and main is the command-line
 * entry taking day, data-source name and timezone.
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
 * 渠道注册角色职业数量统计
 *
 */
public class NewRoleOccupationStatistics extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String dsName, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dsName, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        String eventTimeStr = "";
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;

        try {
            // Multi-timezone mode is chosen only when the inherited flag equals the string "true".
            // In that mode the dt range is widened one partition on each side of day, and the
            // eventtime bounds, taken from local 00:00:00 and 23:59:59 in timeZone, trim it back
            // to exactly that local day.
            if (is_multi_timezone.equals("true")) {
                String start_day = DateUtil.getFewDaysAgoString(day, -1);
                String end_day = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
                eventTimeStr = " dt >= '" + start_day + "' and dt <= '" + end_day + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else {
                // Otherwise only the day's single dt partition is read, so timeZone only affects
                // the value written to the timezone column.
                eventTimeStr = " dt = '" + day + "' ";
            }

            bigDataStatement = getBigDataStatement(dsName);
            resultSet = bigDataStatement.executeQuery("select channel,occupation,count(distinct roleid) from rolecreate where " + eventTimeStr + " group by channel,occupation");

            // timeZone is spliced into the VALUES list unquoted, so it is written as an SQL
            // literal; the four placeholders are day, channel, occupation and the distinct count.
            mysqlStatement = getMysqlStatement("insert into new_role_occupation_statistics (day,timezone,channelid,occupationid,user_number) values (?," + timeZone + ",?,?,?)");
            // The delete is queued ahead of the inserts in the same batch, so a rerun for the same
            // day and timezone replaces the channel rows instead of doubling them. Rows with
            // channelid '0' are replaced as well.
            mysqlStatement.addBatch("delete from new_role_occupation_statistics where day = '" + day + "' and platformid = '0' and serverid = '0' and timezone=" + timeZone + "");
            // Every inserted row carries the same timestamp, built from the Date that
            // DateUtil.getDay returns for day.
            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());

            while (resultSet.next()) {
                mysqlStatement.setTimestamp(1, time);
                mysqlStatement.setString(2, resultSet.getString(1));
                // getInt returns 0 for SQL NULL, so a role with no occupation is stored under
                // occupation 0.
                mysqlStatement.setInt(3, resultSet.getInt(2));
                mysqlStatement.setInt(4, resultSet.getInt(3));
                mysqlStatement.addBatch();
            }

            // With an empty result set the batch holds only the delete, so the day's rows are
            // cleared and nothing is inserted.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }
    }

    /**
     * Runs only with exactly three arguments and a day for which DateUtil.getDay returns non-null;
     * otherwise it returns without output.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null)
                new NewRoleOccupationStatistics().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
