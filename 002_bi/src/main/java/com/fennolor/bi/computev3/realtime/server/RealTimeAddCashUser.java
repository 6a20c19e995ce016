/*
 * Counts, for one day, the distinct users whose first recharge on a server lands in each
 * five-minute slot, and replaces the per-server rows of realtime_addcash_user. The inherited
 * is_multi_timezone flag picks between eventtime-based and logtime-based filtering. The grouped
 * result is then written through one batch that starts with a delete, and that batch is committed
 * together.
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

public class RealTimeAddCashUser extends SQLBase {
    private static final String TABLE = "realtime_addcash_user";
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
            // The logday range covers the day on each side of day, and the eventtime bounds
            // derived from day and timeZone keep only that day's events.
            if (is_multi_timezone.equals("true")) {
                String beginDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

                long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);

                timeSql = " logday >=" + beginDayStr + " and logday <=" + endDayStr + " and eventtime >=" + beginTimestamp + " and eventtime <=" + endTimestamp + " ";
                eventtimeStr = " eventtime ";

                // Each eventtime is floored to its 300-second slot and moved by (timeZone - 8)
                // hours. For example, timeZone 0 moves a 16:10 slot back to 08:10.
                HHmmStr = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timeZone + "-8)*60) minute) as fiveMinute ";
            } else {
                String dayStr = day.replaceAll("-", "");
                eventtimeStr = " logtime ";

                timeSql = " logday = " + dayStr + " ";
                HHmmStr = " from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute ";
            }

            // Grouping by userid and serverid first keeps one earliest time per user per server. A
            // user paying three times on server 2 therefore adds 1 only to the slot of the first
            // payment.
            String sql = "select " + HHmmStr + ", serverid, count(distinct c.userid) from (" +
                    "select min(" + eventtimeStr + ") as " + eventtimeStr + ", serverid, userid from realtime_addcash " +
                    "where " + timeSql +
                    "group by userid,serverid" +
                    ")c group by fiveMinute,serverid";
            sel = getMysqlReadStatement(sql);
            res = sel.executeQuery();

            ins = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,addcash_user) values (?," + timeZone + ",?,?,0,0,?)");
            // Clears this day and timezone's server-level rows (channelid 0, platformid 0,
            // serverid != 0) in the same batch, so reruns overwrite rather than accumulate.
            ins.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timeZone + " and channelid = 0 and platformid = 0 and serverid != 0");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (res.next()) {
                ins.setTimestamp(1, ts);
                // substring(11, 16) cuts the "HH:mm" part out of the slot's datetime text.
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
        // Any other argument count, or an unparseable day, ends the run without output.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeAddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
