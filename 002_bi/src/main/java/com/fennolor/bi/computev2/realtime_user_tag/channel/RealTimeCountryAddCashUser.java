/*
 * Counts the distinct users in realtime_addcash for one day, per channel and user tag, and upserts
 * the counts into realtime_addcash_user_tag. Each row carries the latest five-minute slot of its
 * channel as its time. selectAndInsertMysql builds a day filter and slot expression, chosen by the
 * inherited is_multi_timezone flag, and runs one read query. It then writes each result row
 * through a batched insert and commits once. main runs it from the command line.
 */
package com.fennolor.bi.computev2.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryAddCashUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_addcash_user_tag";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statement = null;
        PreparedStatement selectStatement = null;
        ResultSet myResult = null;
        try {
            String fiveMinuteStr = null;
            String whereStr = null;
            // In multi-timezone mode the logday band spans three days. The eventtime bounds from
            // strToTimestamp then keep only the local midnight to 23:59:59 of the given timezone.
            if (is_multi_timezone.equals("true")) {
                String previousDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startTimeStr = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimeStr = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // The five-minute bucket of the latest eventtime is moved by (timezone-8)*60
                // minutes. For example, timezone 9 adds 60 minutes.
                fiveMinuteStr = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
                whereStr = " a.logday >=" + previousDayStr + " and a.logday <=" + nextDayStr +
                        " and a.eventtime >=" + startTimeStr + " and a.eventtime <=" + endTimeStr + " ";
            } else {
                String dayStr = day.replaceAll("-", "");
                // The latest logtime is rounded down to a multiple of 300 seconds, so 08:14:59
                // gives 08:10:00.
                fiveMinuteStr = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                whereStr = " a.logday = " + dayStr + " ";
            }
            // The inner join to realtime_tag drops users with no tag row. Channel '0' is excluded
            // only from the counts in subquery a, so it can never match a row in the final join.
            selectStatement = getMysqlReadStatement("select b.fiveMinute, a.channelid, a.tagvalue, a.nums from " +
                    "(select b.tagvalue, a.channelid, count(distinct a.userid) as nums " +
                    "from realtime_addcash a inner join realtime_tag b on a.userid=b.userid " +
                    "where " + whereStr +
                    " and a.channelid != '0' group by b.tagvalue, a.channelid)a inner join (select channelid, " + fiveMinuteStr + " from realtime_addcash a where " +
                    whereStr + " group by channelid)b on a.channelid = b.channelid");
            myResult = selectStatement.executeQuery();

            // On a key collision only addcash_user is overwritten, so repeated runs within the day
            // replace the count rather than add a row.
            statement = getMysqlStatement(
                    "insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) " +
                            "values (?,"+timezone+",?,'0',?,'0',?,?) ON DUPLICATE KEY UPDATE addcash_user=VALUES(addcash_user)");
            // get a sql timeStamp, to insert to mysql table
            Timestamp timeStamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (myResult.next()) {
                statement.setTimestamp(1, timeStamp);
                // substring(11, 16) turns a slot such as yyyy-MM-dd 08:10:00 into 08:10.
                statement.setString(2, myResult.getString(1).substring(11, 16));
                statement.setString(3, myResult.getString(2));
                // A null tag value becomes UnknownUser.
                statement.setString(4, myResult.getString(3) == null ? "UnknownUser" : myResult.getString(3));
                statement.setInt(5, myResult.getInt(4));
                statement.addBatch();
            }
            statement.executeBatch();
            statement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(selectStatement, statement, myResult);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly day, statementId and timezone, with a day that DateUtil.getDay can read;
        // otherwise main does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryAddCashUser instance = new RealTimeCountryAddCashUser();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
