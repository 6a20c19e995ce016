/*
 * Counts, for one day, the devices whose first recharge falls in each five-minute slot per server,
 * reading addcash through a big-data statement and writing the counts to the MySQL table
 * realtime_addcash_device. Inherited settings shape the query. is_multi_timezone chooses between
 * epoch eventtime trimmed to the local day and logtime filtered by partition. ifornot_spark adds a
 * tag join, and computeWithRealdeviceid maps device ids first. The day's old rows for the timezone
 * are removed in the same batch that holds the new inserts, so a rerun replaces them, and one
 * commit ends the work.
 */
package com.fennolor.bi.computev2.cover.server;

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
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        Statement smt = null;
        ResultSet rs = null;
        try {
            String timePrefix;
            String fiveMinuteColumn;
            String whereClause;
            // The dt range runs from one day before to one day after day, because a local day can
            // cross partition boundaries. The eventtime bounds then cut the rows back to that
            // day's 00:00:00 to 23:59:59 in the given timezone.
            if (is_multi_timezone.equals("true")) {

                String startDay7 = DateUtil.getFewDaysAgoString(day, -1);
                String endDay = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                timePrefix = " eventtime ";
                whereClause = " a.dt >= '" + startDay7 + "' and a.dt <= '" + endDay + "' and a.eventtime >= " + startTime + " and a.eventtime <= " + endTime + " ";

                // floor(eventtime/300)*300 rounds epoch seconds down to a five-minute boundary, so
                // 1000 becomes 900. hours_add then shifts the result by timezone hours, so
                // timezone must be text that SQL reads as a number.
                fiveMinuteColumn = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timezone + ") as fiveMinute ";

            } else {
                timePrefix = " logtime ";
                // Applies the same five-minute rounding to logtime, with no timezone shift.
                fiveMinuteColumn = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";

                whereClause = " a.dt = '" + day + "' ";
            }

            smt = getBigDataStatement(statementId);

            if (ifornot_spark.equals("1")) { // spark底层
                // The inner query keeps each device's earliest time per server and tag, so a
                // device that recharges at 10:02 and again at 10:17 lands only in the 10:00 slot.
                // The outer count therefore gives first-time devices per slot. Tag rows are joined
                // from mOpenDate through day.
                String sql = "select " + fiveMinuteColumn + ", serverid, tagvalue, count(distinct a.deviceid) from (select min(" + timePrefix + ") as " + timePrefix +", serverid, deviceid, b.tagvalue from addcash a inner join devicetag b on a.deviceid = b.id where " + whereClause + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' group by serverid,deviceid,b.tagvalue) a group by fiveMinute,serverid,tagvalue";
                rs = smt.executeQuery(sql);
                ps = getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device) values (?," + timezone + ",?,?,'0','0',?,?)");
            } else {
                String sql = "select " + fiveMinuteColumn + ", serverid, count(distinct a.deviceid) from (select min(" + timePrefix + ") as " + timePrefix +", serverid, deviceid from addcash a where " + whereClause + " group by serverid,deviceid) a group by fiveMinute,serverid";

                // Replaces each deviceid with its realdeviceid where the left join finds a
                // nowdeviceid match, so two ids mapped to one real device count once. ifnull keeps
                // the original id when there is no match.
                if(computeWithRealdeviceid) {
                    sql = "select " + fiveMinuteColumn + ", serverid, count(distinct a.deviceid) from (select min("+timePrefix+") as "+timePrefix+", serverid, deviceid from (select ifnull(b.realdeviceid, a.deviceid) as deviceid, a.serverid, a." + timePrefix.trim() + " as " + timePrefix + " from (select * from addcash a where "+ whereClause +") a left join (select * from realdeviceid)b on a.deviceid = b.nowdeviceid)a group by serverid, deviceid) a group by fiveMinute, serverid";
                }
                rs = smt.executeQuery(sql);
                ps = getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, addcash_device) values (?," + timezone + ",?,?,'0','0',?)");
            }

            // Queued ahead of the inserts, so the batch first clears this day's and timezone's
            // per-server rows; rows with serverid '0' are left alone.
            ps.addBatch("delete from realtime_addcash_device where day = '" + day + "' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0'");
            Timestamp timestampDay = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                ps.setTimestamp(1, timestampDay); // 日期
                // Characters 11 to 15 of a 'yyyy-MM-dd HH:mm:ss' slot are HH:mm, so '... 10:05:00'
                // is stored as '10:05'.
                ps.setString(2, rs.getString(1).substring(11, 16));
                ps.setString(3, rs.getString(2));
                // Column positions depend on the branch: with the tag join, column 3 is tagvalue
                // and column 4 the count; otherwise column 3 is the count.
                if (ifornot_spark.equals("1")) {
                    ps.setString(4, rs.getString(3));
                    ps.setInt(5, rs.getInt(4));
                } else {
                    ps.setInt(4, rs.getInt(3)); // 充值设备数
                }
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs whether the work succeeded or threw, and any of the three may still be null if
            // an earlier step failed.
            closeAllConnection(ps, smt, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly day, statementId and timezone, and only if DateUtil.getDay does
        // not return null for day; otherwise it exits without doing anything.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeAddCashDevice().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
