/*
 * Counts, for one day, the distinct devices first active in each five-minute slot on each server,
 * and replaces the per-server rows of realtime_dad. When the inherited adid_deviceid_num is set,
 * devices listed in remove_deviceid are excluded through an anti-join. The time filter and the
 * slot expression follow is_multi_timezone. The result rows, behind a delete of the old ones, go
 * out in one batch that is committed together.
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

public class RealTimeDad extends SQLBase {
    private static final String TABLE = "realtime_dad";
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement ins = null;
        PreparedStatement sel = null;
        ResultSet res = null;
        try {
            // Both stay empty when no exclusion applies, so the concatenated query reads "...)a
            // group by ..." and stays valid.
            String leftJoin = "";
            String whereLeft = "";
            // The join matches remove_deviceid rows from mOpenDate on with devicetype 1, and the
            // null test keeps only devices without any match. A device listed several times is
            // still dropped just once, and the distinct count keeps survivors from being counted
            // twice. mOpenDate is spliced in as a quoted literal.
            if (adid_deviceid_num != null) {
                leftJoin = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '" + mOpenDate + "' and c.devicetype = 1 ";
                whereLeft = " where c.deviceid is null ";
            }

            String timeSql, eventtimeStr, HHmmStr;
            // The logday range reaches into the adjacent days, and the eventtime bounds built from
            // day and timeZone keep exactly one day.
            if (is_multi_timezone.equals("true")) {
                String beginDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

                long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);

                timeSql = " logday >=" + beginDayStr + " and logday <=" + endDayStr + " and eventtime >=" + beginTimestamp + " and eventtime <=" + endTimestamp + " ";
                eventtimeStr = " eventtime ";

                // Floors eventtime to its 300-second slot and shifts it by (timeZone - 8) hours.
                // With timeZone 7, a 12:00 slot becomes 11:00.
                HHmmStr = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timeZone + "-8)*60) minute) as fiveMinute ";
            } else {
                String dayStr = day.replaceAll("-", "");
                eventtimeStr = " logtime ";

                timeSql = " logday = " + dayStr + " ";
                HHmmStr = " from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute ";
            }

            // The earliest active time per device and server is found first, and only then are
            // excluded devices removed. A device active at 08:01 and 20:45 on server 3 counts
            // once, in the 08:00 slot.
            String sql = "select " + HHmmStr + ", serverid, count(distinct a.deviceid) from (" +
                    "select min(" + eventtimeStr + ") as " + eventtimeStr + ", serverid, deviceid from realtime_activeuser " +
                    "where " + timeSql +
                    "group by deviceid,serverid" +
                    ")a " + leftJoin + whereLeft + "group by fiveMinute,serverid";
            sel = getMysqlReadStatement(sql);
            res = sel.executeQuery();

            ins = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid, platformid, dad) values (?," + timeZone + ",?,?,0,0,?)");
            // Deleting this day and timezone's server rows in the same batch makes a rerun replace
            // them.
            ins.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timeZone + " and channelid = 0 and platformid = 0 and serverid != 0");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (res.next()) {
                ins.setTimestamp(1, ts);
                // The "HH:mm" label is the substring at positions 11 to 15 of the slot datetime
                // text.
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
        // main quits quietly on the wrong argument count or when the first argument is not a valid
        // day.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeDad().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
