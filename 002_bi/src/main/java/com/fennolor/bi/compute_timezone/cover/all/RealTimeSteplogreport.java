/*
 * Counts, per five-minute slot of a day, the devices seen for the first time, and rewrites the
 * all-level rows of realtime_user_active_num for that day and timezone. Device times come from the
 * union of steplogreport and deviceactive, or from daysteplogreport in both arms when
 * computeWithRealdeviceid is set. They are reduced to each device's earliest time. Any device
 * already present in the total table between mOpenDate and the previous day is then removed by a
 * left anti-join. When adid_deviceid_num is set, devices listed in remove_deviceid_kudu are
 * removed as well. Each slot's distinct device count is stored as activenum, with livenum fixed at
 * 0.
 */
package com.fennolor.bi.compute_timezone.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 每5分钟打点状态统计
 *
 */
public class RealTimeSteplogreport extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementName, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementName, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pst = null;
        Statement stmtBigData = null;
        ResultSet rsBigData = null;

        String dayAgo = DateUtil.getFewDaysAgoString(day, -1);

        try {

            String removeDeviceid = "";
            String whereRemoveDeviceid = "";
            // The left join on remove_deviceid_kudu (devicetype 1, dt from mOpenDate) is paired
            // with the "c.deviceid is null" condition, so any device listed there since mOpenDate
            // is excluded from the count.
            if (null != adid_deviceid_num) {
                removeDeviceid = " left join remove_deviceid_kudu c on b.deviceid = c.deviceid and c.dt >= '"
                        + mOpenDate
                        + "' and c.devicetype = 1 ";
                whereRemoveDeviceid = " and c.deviceid is null ";
            }

            String steplogreport = " steplogreport ";
            String deviceactive = " deviceactive ";
            // In this mode both union arms read daysteplogreport; duplicates between the arms do
            // not change the result, because only each device's minimum time is kept.
            if (computeWithRealdeviceid) {
                steplogreport = " daysteplogreport ";
                deviceactive = " daysteplogreport ";
            }

            //logtime alias
            String logtime;
            String fiveMinute;
            String where;
            // Three ways to choose the time column and day filter: in real-device mode, logtime is
            // read with a dt plus timezone filter. In multi-timezone mode, or when time_zone is
            // not "20", eventtime is read with the widened dt range and local-day epoch bounds.
            // Otherwise logtime is read for dt = day only.
            if (computeWithRealdeviceid) {
                logtime = " logtime ";
                // floor(unix/300)*300 truncates to the start of the slot, so 10:07:45 falls in
                // "10:05:00"; this truncates, unlike the rounding used for online counts.
                fiveMinute = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
                where = " dt = '" + day + "' and timezone = " + timezone;
            } else if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                logtime = " eventtime ";
                // The epoch seconds are truncated to a slot first and the offset in hours is added
                // afterwards by hours_add.
                fiveMinute = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timezone + ") as fiveMinute ";
                where = " dt >= '" + dayAgo + "' and dt <= '" + DateUtil.getFewDaysAgoString(day, 1) + "' and eventtime >= " + TimeUtil.strToTimestamp(day + " 00:00:00", timezone) + " and eventtime <= " + TimeUtil.strToTimestamp(day + " 23:59:59", timezone) + " ";
            } else {
                logtime = " logtime ";
                fiveMinute = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
                where = " dt = '" + day + "' ";
            }

            stmtBigData = getBigDataStatement(statementName);
            String sql = "";
            // An empty active_stepcode means no stepcode filter, and history is checked against
            // totalsteplogreport. Otherwise the comma-split codes become extra clauses, and
            // history comes from totalsteplogreportstep2.
            if (active_stepcode.equals("")) {
                // The inner min keeps the time column under its own name, which is what the outer
                // fiveMinute expression reads, so each device lands in the slot of its earliest
                // record.
                sql = "select " + fiveMinute + ", count(distinct c.deviceid) from " +
                        "(select min(" + logtime + ") as " + logtime + ", b.deviceid from " +
                        "(select distinct " + logtime + ",deviceid from " + steplogreport + " where " + where +
                        " union all select distinct " + logtime + ",deviceid from " + deviceactive + " where " + where + ") as b " +
                        "left join (select distinct deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + dayAgo + "' and timezone = " + timezone +
                        " and platform = 0 and serverid = 0 and channel = '0') a on a.deviceid = b.deviceid" + removeDeviceid + " where a.deviceid is null " + whereRemoveDeviceid + " group by b.deviceid)c " +
                        "group by fiveMinute";
            } else {
                String[] active_stepcodes = active_stepcode.split(",");
                String steplogreport_where = ComputeUtil.getSteplogreportStepcode(active_stepcodes);
                String deviceactive_where = ComputeUtil.getDeviceactiveStepcode(active_stepcodes);
                // The ComputeUtil strings are appended directly after the where text, so they must
                // begin with their own connector for the SQL to stay valid.
                sql = "select " + fiveMinute + ", count(distinct c.deviceid) from " +
                        "(select min(" + logtime + ") as " + logtime + ", b.deviceid from " +
                        "(select distinct " + logtime + ",deviceid from " + steplogreport + " where " + where + steplogreport_where +
                        " union all select distinct " + logtime + ",deviceid from " + deviceactive + " where " + where + deviceactive_where + ") as b " +
                        "left join (select distinct deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + dayAgo + "' and timezone = " + timezone +
                        " and platform = 0 and serverid = 0 and channel = '0') a on a.deviceid = b.deviceid" + removeDeviceid + " where a.deviceid is null " + whereRemoveDeviceid + " group by b.deviceid)c " +
                        "group by fiveMinute";
            }
            rsBigData = stmtBigData.executeQuery(sql);

            pst = getMysqlStatement("insert into realtime_user_active_num (day, timezone, time, serverid, channelid, platformid, activenum, livenum) values (?," + timezone + ",?,'0','0','0',?,?)");

            // Queued first in the same batch, so executeBatch deletes the day's all-level rows
            // before the new ones are inserted.
            String sqlDel = "delete from realtime_user_active_num where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'";
            pst.addBatch(sqlDel);

            Timestamp dayts = new Timestamp(DateUtil.getDay(day).getTime());
            while (rsBigData.next()) {
                pst.setTimestamp(1, dayts);
                // Characters 11 to 16 of "yyyy-MM-dd HH:mm:ss" are "HH:mm", so "… 10:05:00" is
                // stored as "10:05".
                pst.setString(2, rsBigData.getString(1).substring(11, 16));
                pst.setInt(3, rsBigData.getInt(2));
                // This job only fills activenum; livenum is written as 0 for every slot.
                pst.setInt(4, 0);
                pst.addBatch();
            }

            pst.executeBatch();
            pst.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pst, stmtBigData, rsBigData);
        }

    }

    /**
     * The job runs only with exactly three arguments and a day that DateUtil.getDay accepts;
     * otherwise it does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeSteplogreport rsc = new RealTimeSteplogreport();
            rsc.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
