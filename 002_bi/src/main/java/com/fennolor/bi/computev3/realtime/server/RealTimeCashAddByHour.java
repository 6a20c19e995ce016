/*
 * Totals cashadd per hour of one day on each server and replaces the per-server rows of
 * realtime_cashadd_by_hour. The inherited is_multi_timezone flag decides whether the hour comes
 * from a shifted eventtime or from logtime. The grouped totals go into one batch that begins with
 * a delete, and the batch is then committed.
 */
package com.fennolor.bi.computev3.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCashAddByHour extends SQLBase {
    private static final String TABLE = "realtime_cashadd_by_hour";
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement ins = null;
        PreparedStatement sel = null;
        ResultSet res = null;
        try {
            String timeSql, eventtimeStr;
            // In this mode, rows are first limited to logday values around day and then to the
            // eventtime span of day in timeZone.
            if (is_multi_timezone.equals("true")) {
                String beginDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

                long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);

                timeSql = " logday >=" + beginDayStr + " and logday <=" + endDayStr + " and eventtime >=" + beginTimestamp + " and eventtime <=" + endTimestamp + " ";
                // The (timeZone - 8) hour shift is applied to every event before the hour is read.
                // With timeZone 5, an event at 02:40 falls into hour 23.
                eventtimeStr = " date_add(from_unixtime(eventtime),interval ((" + timeZone + "-8)*60) minute) ";
            } else {
                String dayStr = day.replaceAll("-", "");
                eventtimeStr = " logtime ";

                timeSql = " logday = " + dayStr + " ";
            }

            // substring(...,12,2) takes the two hour digits of the datetime text, and every row's
            // cashadd goes into the sum for its hour and server.
            String sql = "select substring(" + eventtimeStr + ",12,2) as hour, serverid,sum(cashadd) from realtime_addcash where " +
                    timeSql +
                    "group by hour,serverid";
            sel = getMysqlReadStatement(sql);
            res = sel.executeQuery();

            ins = getMysqlStatement("insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,cashadd) values (?," + timeZone + ",?,?,0,0,?)");
            // Queued before the inserts, so recomputing a day replaces its per-server hourly
            // totals.
            ins.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timeZone + " and channelid = 0 and platformid = 0 and serverid != 0");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (res.next()) {
                ins.setTimestamp(1, ts);
                // Hour text such as "07" is stored as the integer 7.
                ins.setInt(2, res.getInt(1));
                ins.setInt(3, res.getInt(2));
                ins.setInt(4, res.getInt(3));
                ins.addBatch();
            }
            ins.executeBatch();
            ins.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(sel, ins, res);
        }
    }

    public static void main(String[] args) throws Exception {
        // Requires exactly three arguments with a parseable day, otherwise it returns.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
