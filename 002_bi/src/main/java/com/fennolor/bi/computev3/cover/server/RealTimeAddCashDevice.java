/*
 * Counts, per five-minute slot of one day and per server, how many devices made their first
 * addcash of the day in that slot, and writes the counts to realtime_addcash_device.
 * selectAndInsertMysql chooses the time column, bucketing expression and partition filter
 * according to is_multi_timezone. It then runs one of two queries according to ifornot_spark; with
 * "1" the counts are also split by the device's tagvalue from devicetag. In both branches a delete
 * of the day's server rows is queued ahead of the inserts, the batch is executed and committed,
 * and resources are closed in finally.
 */
package com.fennolor.bi.computev3.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *充值设备统计
**/
public class RealTimeAddCashDevice extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        validateArguments(day, timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String timeColumn = " logtime ";
            // Rounds logtime down to a multiple of 300 seconds, e.g. 13:07:42 becomes 13:05:00.
            String fiveMinuteSQL = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
            String dtCondition = " a.dt = '" + day + "' ";

            // In multi-timezone mode the filter scans the dt partitions one day on either side of
            // day. It keeps rows whose eventtime lies between the bounds TimeUtil.strToTimestamp
            // gives for the day's first and last second in timezone, and the slot is built from
            // eventtime shifted by timezone hours.
            if(is_multi_timezone.equals("true")) {
                String yesterday = DateUtil.getFewDaysAgoString(day, -1);
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
                long start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                timeColumn = " eventtime ";
                fiveMinuteSQL = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timezone + ") as fiveMinute ";
                dtCondition = " a.dt >= '" + yesterday + "' and a.dt <= '" + tomorrow + "' and a.eventtime >= " + start + " and a.eventtime <= " + end + " ";
            }

            stmt = getBigDataStatement(statementId);
            if (ifornot_spark.equals("1")){
                // The inner query keeps each device's earliest time per server and tagvalue, so a
                // device counts once, in the slot of its first addcash. A device with two
                // tagvalues counts under each, and devices with no devicetag row between mOpenDate
                // and day are dropped by the inner join.
                rs = stmt.executeQuery("select " +fiveMinuteSQL+ ", serverid, tagvalue, count(distinct a.deviceid) from (select min("+timeColumn+") as "+timeColumn+", serverid, deviceid, b.tagvalue from addcash a inner join devicetag b on a.deviceid = b.id where " + dtCondition + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' group by serverid,deviceid,b.tagvalue) a group by fiveMinute,serverid,tagvalue");

                ps = getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device) values "
                                            + "(?," + timezone + ",?,?,0,0,?,?)");

                // Queued first so that the batch clears the day's per-server rows (serverid != 0)
                // before inserting, which makes a rerun replace rather than duplicate.
                ps.addBatch("delete from realtime_addcash_device where " + "day = '" + day + "' and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0");

                Timestamp created = new Timestamp(DateUtil.getDay(day).getTime());
                while (rs.next()) {
                    ps.setTimestamp(1, created);
                    // Characters 11–15 of the "yyyy-MM-dd HH:mm:ss" slot are its HH:mm part, e.g.
                    // "13:05".
                    ps.setString(2, rs.getString(1).substring(11, 16));
                    ps.setInt(3, rs.getInt(2));
                    ps.setString(4, rs.getString(3));
                    ps.setInt(5, rs.getInt(4));
                    ps.addBatch();
                }
                ps.executeBatch();
                ps.getConnection().commit();
            }else {
                // Same first-time-per-device logic without the tag join, grouped only by slot and
                // server.
                rs = stmt.executeQuery("select "+fiveMinuteSQL+", serverid, count(distinct a.deviceid) from (select min("+timeColumn+") as "+timeColumn+", serverid, deviceid from addcash a where " + dtCondition + " group by serverid,deviceid) a group by fiveMinute,serverid");

                ps = getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, addcash_device) values "
                        + "(?," + timezone + ",?,?,0,0,?)");

                ps.addBatch("delete from realtime_addcash_device where " + "day = '" + day + "' and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0");

                Timestamp created = new Timestamp(DateUtil.getDay(day).getTime());
                while (rs.next()) {
                    ps.setTimestamp(1, created);
                    ps.setString(2, rs.getString(1).substring(11, 16));
                    ps.setInt(3, rs.getInt(2));
                    ps.setInt(4, rs.getInt(3));
                    ps.addBatch();
                }
                ps.executeBatch();
                ps.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(ps, stmt, rs);
        }
    }

    /**
     * Throws if day is not ISO yyyy-MM-dd or timezone is not numeric, before either is spliced
     * into SQL.
     */
    private static void validateArguments(String day, String timezone) {
        LocalDate.parse(day);
        new BigDecimal(timezone);
    }

    public static void main(String[] args) throws Exception{
       // Runs only with exactly three arguments (day, statementId, timezone) and a day that
       // DateUtil.getDay accepts.
       if (args.length == 3 && DateUtil.getDay(args[0]) != null) {

            RealTimeAddCashDevice object = new RealTimeAddCashDevice();
            object.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
