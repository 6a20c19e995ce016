/*
 * Counts, per five-minute slot and channel, the devices whose first recharge of the day in that
 * channel falls in the slot. The counts are written to realtime_addcash_device with serverid and
 * platformid set to 0. is_multi_timezone chooses between an eventtime window in the given timezone
 * and a plain logday filter. Either branch only fills three SQL fragments, which one shared query
 * then uses. The old rows are deleted in the same batch as the inserts, and a single commit ends
 * the run.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashDevice extends SQLBase {
    private static final String TABLE = "realtime_addcash_device";
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement ins = null;
        PreparedStatement sel = null;
        ResultSet res = null;
        try {
            String timeSql, eventtimeStr, HHmmStr;
            // Here the day is cut by eventtime between the timezone's first and last second. The
            // slot is eventtime rounded down to 300 seconds and moved by (timezone - 8) * 60
            // minutes, so timezone 7 gives -60.
            if (is_multi_timezone.equals("true")) {
                String beginDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

                long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);

                timeSql = " logday >=" + beginDayStr + " and logday <=" + endDayStr + " and eventtime >=" + beginTimestamp + " and eventtime <=" + endTimestamp + " ";
                eventtimeStr = " eventtime ";

                HHmmStr = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timeZone + "-8)*60) minute) as fiveMinute ";
            } else {
                String dayStr = day.replaceAll("-", "");
                // The inner query aliases min(...) back to the same column name, so HHmmStr can
                // read that column from the subquery in either branch.
                eventtimeStr = " logtime ";

                timeSql = " logday = " + dayStr + " ";
                HHmmStr = " from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute ";
            }

            // The inner min() keeps one earliest event per device and channel, so the outer
            // distinct count puts each device in exactly one slot.
            String sql = "select " + HHmmStr + ", channelid, count(distinct c.deviceid) from (" +
                    "select min(" + eventtimeStr + ") as " + eventtimeStr + ", channelid, deviceid from realtime_addcash " +
                    "where " + timeSql + "and channelid != '0' " +
                    "group by deviceid,channelid" +
                    ")c group by fiveMinute,channelid";
            sel = getMysqlReadStatement(sql);
            res = sel.executeQuery();

            // The timezone is written into the SQL text, so only day, slot, channel and count are
            // bound for each row.
            ins = getMysqlStatement("insert into " + TABLE + " (day, timezone, time, serverid, channelid, platformid, addcash_device) values (?," + timeZone + ",?,0,?,0,?)");
            // The delete is added before any insert, so it runs first in the batch. Rerunning a
            // day replaces its rows. Rows with channelid 0 are never touched.
            ins.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timeZone + " and serverid = 0 and platformid = 0 and channelid != 0");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (res.next()) {
                ins.setTimestamp(1, ts);
                // fiveMinute comes back as a full date-time. Characters 11 to 16 hold HH:mm, so
                // "... 13:05:00" becomes 13:05.
                ins.setString(2, res.getString(1).substring(11, 16));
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
        // Returns quietly unless there are exactly three arguments and the first one parses as a
        // day.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeAddCashDevice().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
