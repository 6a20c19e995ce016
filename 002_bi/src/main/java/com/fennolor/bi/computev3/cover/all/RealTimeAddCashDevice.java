/*
 * Counts, for one day and timezone, how many distinct devices made their first add-cash record in
 * each five-minute slot, and writes those counts to realtime_addcash_device. The inherited
 * is_multi_timezone flag chooses the time column, the bucket expression and the filter. One
 * aggregate query runs on the statement from getBigDataStatement. Its rows are then replayed into
 * a batch on the statement from getMysqlStatement, and that batch first deletes the day's totals
 * rows. The inherited ifornot_spark flag chooses between a per-tag query joined to devicetag and
 * an untagged one.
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

public class RealTimeAddCashDevice extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dateStr, String connName, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dateStr, connName, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        String timeName;
        String fiveMinute;
        String where;
        PreparedStatement statementMysql = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            if (is_multi_timezone.equals("true")) {
                // The partition range runs from the day before to the day after because a local
                // day in timeZone can span two dt partitions. The eventtime bounds below then cut
                // the range back to the local day.
                String dateStr_pre = DateUtil.getFewDaysAgoString(dateStr, -1);
                String dateStr_next = DateUtil.getFewDaysAgoString(dateStr, 1);
                long startTime = TimeUtil.strToTimestamp(dateStr + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(dateStr + " 23:59:59", timeZone);
                timeName = " eventtime ";
                // floor(eventtime/300)*300 rounds down to a multiple of 300, so 1000 becomes 900.
                // hours_add then shifts the formatted bucket by timeZone hours.
                fiveMinute = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timeZone + ") as fiveMinute ";
                where = " a.dt >= '" + dateStr_pre + "' and a.dt <= '" + dateStr_next + "' and a.eventtime >= " + startTime + " and a.eventtime <= " + endTime + " ";
            } else {
                timeName = " logtime ";
                // Logtime gets the same 300-second rounding with no shift, because dt alone
                // selects the day in this branch.
                fiveMinute = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
                where = " a.dt = '" + dateStr + "' ";
            }
            statement = getBigDataStatement(connName);
            if (ifornot_spark.equals("1")) {
                // The inner query keeps each device's earliest time per tag value, so a device
                // counts only in the slot of its first record. A device with two tag values counts
                // once under each.
                resultSet = statement.executeQuery("select " + fiveMinute + ", tagvalue, count(distinct a.deviceid) from (select min(" + timeName + ") as " + timeName + ", deviceid, b.tagvalue from addcash a inner join devicetag b on a.deviceid = b.id where " + where + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + dateStr + "' group by deviceid, b.tagvalue) a group by fiveMinute, tagvalue");
                statementMysql = getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device) values (?," + timeZone + ",?,0,0,0,?,?)");
                // This delete is queued ahead of the row inserts, so the batch clears this day's
                // rows with zero serverid, channelid and platformid before refilling them. A rerun
                // therefore replaces those rows rather than duplicating them, and rows with other
                // ids stay untouched.
                statementMysql.addBatch("delete from realtime_addcash_device where day = '" + dateStr + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid = 0");
                // Midnight of the day, stored as the same day value on every inserted row.
                Timestamp ts = new Timestamp(DateUtil.getDay(dateStr).getTime());
                while (resultSet.next()) {
                    statementMysql.setTimestamp(1, ts);

                    // Characters 11 to 15 of a yyyy-MM-dd HH:mm:ss value are HH:mm, so a bucket
                    // ending in 13:05:00 is stored as 13:05. A null or shorter value throws.
                    statementMysql.setString(2, resultSet.getString(1).substring(11, 16));

                    statementMysql.setString(3, resultSet.getString(2));

                    statementMysql.setInt(4, resultSet.getInt(3));
                    statementMysql.addBatch();
                }
                // Nothing is written until the whole batch runs, and the commit then ends the work
                // as one unit.
                statementMysql.executeBatch();
                statementMysql.getConnection().commit();
            } else {
                // The untagged query takes each device's minimum time alone, so each device is
                // counted in exactly one slot.
                resultSet = statement.executeQuery("select " + fiveMinute + ", count(distinct a.deviceid) from (select min(" + timeName + ") as " + timeName + ", deviceid from addcash a where " + where + "  group by deviceid) a group by fiveMinute");

                statementMysql = getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, addcash_device) values (?," + timeZone + ",?,0,0,0,?)");
                statementMysql.addBatch("delete from realtime_addcash_device where day = '" + dateStr + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid = 0");
                Timestamp ts = new Timestamp(DateUtil.getDay(dateStr).getTime());
                while (resultSet.next()) {
                    statementMysql.setTimestamp(1, ts);

                    statementMysql.setString(2, resultSet.getString(1).substring(11, 16));

                    statementMysql.setInt(3, resultSet.getInt(2));
                    statementMysql.addBatch();
                }
                statementMysql.executeBatch();
                statementMysql.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

        } finally {
            // Both statements and the result set go to closeAllConnection even when a query or the
            // batch throws.
            closeAllConnection(statementMysql, statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Anything other than three arguments with a parseable date makes main return without
        // touching any table.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String cls = args[0];//日期
            String key = args[1];//大数据的key
            String timezone = args[2];//时区
            new RealTimeAddCashDevice().selectAndInsertMysql(cls, key, timezone);
        }
    }
}
