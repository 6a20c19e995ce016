/*
 * Counts distinct users with any add-cash record in each hour of one day and timezone, and writes
 * them to realtime_addcash_user_by_hour. Unlike the five-minute jobs, it does not reduce users to
 * their first record. A user active in several hours is therefore counted in each, and the hourly
 * figures can sum to more than the day's distinct users. The flow is otherwise the same: build a
 * time expression and filter, run one query, then delete and batch-insert the totals rows and
 * commit.
 */
package com.fennolor.bi.computev3.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUserByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dateStr, String connName, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dateStr, connName, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statementMysql = null;
        Statement statement = null;
        ResultSet result = null;
        try {
            String timeName;
            String where;
            if (is_multi_timezone.equals("true")) {
                // Neighbouring partition dates are scanned because the local day can straddle
                // them. The eventtime bounds then keep only records inside the local day.
                String dateStr_pre = DateUtil.getFewDaysAgoString(dateStr, -1);
                String dateStr_next = DateUtil.getFewDaysAgoString(dateStr, 1);
                long startTime = TimeUtil.strToTimestamp(dateStr + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(dateStr + " 23:59:59", timeZone);
                // Eventtime is converted to a local yyyy-MM-dd HH:mm:ss string shifted by timeZone
                // hours, so the hour can be cut out of it like a logtime value.
                timeName = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timeZone + ") as String) ";
                where = " a.dt >= '" + dateStr_pre + "' and a.dt <= '" + dateStr_next + "' and a.eventtime >= " + startTime + " and a.eventtime <= " + endTime + " ";
            } else {
                // In single-timezone mode, logtime is used directly and the partition is just dt.
                timeName = " logtime ";
                where = " a.dt = '" + dateStr + "' ";
            }

            statement = getBigDataStatement(connName);
            if (ifornot_spark.equals("1")) {
                // SQL substring is 1-based, so positions 12 and 13 of yyyy-MM-dd HH:mm:ss give the
                // hour; 14:30:00 yields 14. Each user is counted once per hour and tag value.
                result = statement.executeQuery("select substring(" + timeName + ",12,2) as hour, b.tagvalue, count(distinct userid) from addcash a inner join tag b on a.userid = b.id where " + where + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + dateStr + "'  group by hour, b.tagvalue");

                statementMysql = getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values (?," + timeZone + ",?,0,0,0,?,?)");
                // The delete is queued first so the batch clears this day's zero-id rows before
                // the new hourly rows arrive, and reruns stay idempotent.
                statementMysql.addBatch("delete from realtime_addcash_user_by_hour where day = '" + dateStr + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid = 0");
                Timestamp ts = new Timestamp(DateUtil.getDay(dateStr).getTime());
                while (result.next()) {
                    statementMysql.setTimestamp(1, ts);

                    // The two-digit hour text is read as an int, so 07 is stored as 7.
                    statementMysql.setInt(2, result.getInt(1));
                    statementMysql.setString(3, result.getString(2));
                    statementMysql.setInt(4, result.getInt(3));
                    statementMysql.addBatch();
                }
                statementMysql.executeBatch();
                statementMysql.getConnection().commit();
            } else {
                // This untagged query has no tag join and produces one row per hour that has any
                // add-cash record. Hours without records get no row at all.
                result = statement.executeQuery("select substring(" + timeName + ",12,2) as hour, count(distinct userid) from addcash a where " + where + " group by hour");

                statementMysql = getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,addcash_user) values (?," + timeZone + ",?,0,0,0,?)");
                statementMysql.addBatch("delete from realtime_addcash_user_by_hour where day = '" + dateStr + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid = 0");
                Timestamp ts = new Timestamp(DateUtil.getDay(dateStr).getTime());
                while (result.next()) {
                    statementMysql.setTimestamp(1, ts);

                    statementMysql.setInt(2, result.getInt(1));
                    statementMysql.setInt(3, result.getInt(2));
                    statementMysql.addBatch();
                }
                statementMysql.executeBatch();
                statementMysql.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Resources are handed to closeAllConnection in the finally block whether or not the
            // insert committed.
            closeAllConnection(statementMysql, statement, result);
        }
    }

    public static void main(String[] args) throws Exception {
        // The job needs exactly three arguments and a parseable date; otherwise it exits quietly.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String cls = args[0];//日期
            String key = args[1];//大数据的key
            String timezone = args[2];//时区
            new RealTimeAddCashUserByHour().selectAndInsertMysql(cls, key, timezone);
        }
    }
}
