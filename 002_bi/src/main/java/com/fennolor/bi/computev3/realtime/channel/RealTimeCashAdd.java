/*
 * Adds up the recharge amount per five-minute slot and channel for one day and timezone, and
 * stores it in realtime_cashadd with serverid and platformid set to 0. is_multi_timezone picks
 * either an eventtime window with a timezone-shifted slot or a logday filter with a logtime slot.
 * The old rows are deleted in the same batch as the new inserts, and a single commit ends the run.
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

public class RealTimeCashAdd extends SQLBase {
    private static final String TABLE = "realtime_cashadd";
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement ins = null;
        PreparedStatement sel = null;
        ResultSet res = null;
        try {
            String timeSql, HHmmStr;

            // Eventtime is kept within the local day, and the slot is floor(eventtime/300)*300
            // shifted by (timezone - 8) * 60 minutes, so 1000 goes to 900 before the shift.
            if (is_multi_timezone.equals("true")) {
                String beginDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

                long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);

                timeSql = " logday >=" + beginDayStr + " and logday <=" + endDayStr + " and eventtime >=" + beginTimestamp + " and eventtime <=" + endTimestamp + " ";
                HHmmStr = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timeZone + "-8)*60) minute) as fiveMinute ";
            } else {
                String dayStr = day.replaceAll("-", "");

                timeSql = " logday = " + dayStr + " ";
                HHmmStr = " from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute ";
            }

            // Sums every recharge row rather than distinct users, so two payments by one user in
            // the same slot both add to the total.
            String sql = "select " + HHmmStr + ", channelid, sum(cashadd) from realtime_addcash where " +
                    timeSql + "and channelid != '0' " +
                    "group by fiveMinute, channelid";
            sel = getMysqlReadStatement(sql);
            res = sel.executeQuery();

            ins = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,cashadd) values (?," + timeZone + ",?,0,?,0,?)");
            // The delete precedes every insert in the batch, so repeated runs replace the day's
            // non-zero-channel rows.
            ins.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timeZone + " and serverid = 0 and platformid = 0 and channelid != 0");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (res.next()) {
                ins.setTimestamp(1, ts);
                // Stores the HH:mm part of the slot text, for example 21:10 from "... 21:10:00".
                ins.setString(2, res.getString(1).substring(11, 16));
                ins.setInt(3, res.getInt(2));
                // The summed amount is read from the result with getInt.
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
        // Stops early unless there are exactly three arguments and the day parses.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCashAdd().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
