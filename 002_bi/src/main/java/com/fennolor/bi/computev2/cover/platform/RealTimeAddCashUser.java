/*
 * Counts the distinct users whose first recharge of the day falls in each five-minute slot, per
 * platform other than '0', and replaces the platform rows of realtime_addcash_user. The time
 * column, slot expression and day filter are set first. When is_multi_timezone is "true" they
 * switch to eventtime with a local-day range. With ifornot_spark "1" users are also split by
 * tagvalue from the tag table; otherwise they are grouped by platform only. Rows stream from the
 * result set into one batch that starts with a delete and is committed once.
 */
package com.fennolor.bi.computev2.cover.platform;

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
 * 实时充值激活人数
 */
public class RealTimeAddCashUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    // USED TABLES
    // addcash
    // tag
    @Override
    public void selectAndInsertMysql(String day, String sparkid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, sparkid, timezone);
        TimeUtil time = new TimeUtil();
        PreparedStatement preparedStatementInsert = null;
        Statement statement = null;
        ResultSet set = null;
        try {
            String logTime = " logtime ";
            // Slot start floors epoch seconds to a multiple of 300, e.g. 23:59:10 falls in the
            // 23:55:00 slot.
            String newFiveMinute = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
            String subSQL = " a.dt = '" + day + "' ";

            // Scans the dt partitions on either side of day, but keeps only eventtime values
            // inside that day's local 00:00:00 to 23:59:59 for the given timezone. Slot labels are
            // shifted by timezone hours.
            if (is_multi_timezone.equals("true")) {
                String day_1 = DateUtil.getFewDaysAgoString(day, -1);
                String day1 = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                logTime = " eventtime ";
                newFiveMinute = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timezone + ") as fiveMinute ";

                // 多时区下取前后一天的dt分区，并对event时间做范围限制
                subSQL = " a.dt >= '" + day_1 + "' and a.dt <= '" + day1 + "' " +
                        "and a.eventtime >= " + startTime + " and a.eventtime <= " + endTime + " ";
            }

            statement = getBigDataStatement(sparkid);
            if(ifornot_spark.equals("1")) {
                // Earliest charge per (platform, user, tagvalue), so each user is counted once, in
                // the slot of that first charge. Platform '0' rows are skipped, and a user with
                // several tagvalues between mOpenDate and day is counted under each.
                String addcash = "select " + newFiveMinute + ", platform, tagvalue, count(distinct a.userid) " +
                        "from  (select min(" + logTime + ") as " + logTime + ", platform, b.tagvalue, userid " +
                        "from addcash a inner join tag b on a.userid = b.id where " + subSQL + " and a.platform != '0' and b.dt >= '"+mOpenDate+"' and b.dt <= '"+day+"'  group by platform, userid, b.tagvalue" +
                        ") a group by fiveMinute, platform, tagvalue";
                set = statement.executeQuery(addcash);
                preparedStatementInsert = getMysqlStatement("insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values " +
                        "(?,"+timezone+",?,'0','0',?,?,?)");
                // Queued before the inserts, this clears all platform rows of the day and timezone
                // at server and channel '0', so a rerun replaces them instead of duplicating them.
                String deleteSQL = "delete from realtime_addcash_user where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'";
                preparedStatementInsert.addBatch(deleteSQL);

                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (set.next()) {
                    preparedStatementInsert.setTimestamp(1, timestamp);
                    // Characters 11 to 15 of "yyyy-MM-dd HH:mm:ss" give the "HH:mm" label stored
                    // in time.
                    preparedStatementInsert.setString(2, set.getString(1).substring(11, 16));
                    preparedStatementInsert.setString(3, set.getString(2));
                    preparedStatementInsert.setString(4, set.getString(3));
                    preparedStatementInsert.setInt(5, set.getInt(4));
                    preparedStatementInsert.addBatch();
                }
                preparedStatementInsert.executeBatch();
                preparedStatementInsert.getConnection().commit();
            } else {
                // Untagged variant: the same first-charge rule, grouped by slot and platform only.
                String addcash = "select " + newFiveMinute + ", platform, count(distinct a.userid) from  (select min(" + logTime + ") as " + logTime + ", platform, userid from addcash a where " + subSQL + " and a.platform != '0' group by platform,userid) a group by fiveMinute,platform";
                set = statement.executeQuery(addcash);

                preparedStatementInsert = getMysqlStatement("insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,addcash_user) values (?," + timezone + ",?,'0','0',?,?)");
                String deleteSQL = "delete from realtime_addcash_user where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'";
                preparedStatementInsert.addBatch(deleteSQL);

                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (set.next()) {
                    preparedStatementInsert.setTimestamp(1, timestamp);
                    preparedStatementInsert.setString(2, set.getString(1).substring(11, 16));
                    preparedStatementInsert.setString(3, set.getString(2));
                    preparedStatementInsert.setInt(4, set.getInt(3));
                    preparedStatementInsert.addBatch();
                }
                preparedStatementInsert.executeBatch();
                preparedStatementInsert.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatementInsert, statement, set);
        }

    }

    /**
     * Command-line entry taking day, sparkid and timezone; bad input returns without writing
     * anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeAddCashUser realTimeAddCashUser = new RealTimeAddCashUser();
        realTimeAddCashUser.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
