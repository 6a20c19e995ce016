/*
 * Counts the distinct devices whose first recharge of the day falls in each five-minute slot, per
 * platform, and replaces the platform rows of realtime_addcash_device with the result. The query
 * is assembled from three pieces: the time column, the slot expression and the day filter. All
 * three switch together when is_multi_timezone is "true". With ifornot_spark "1" devices are also
 * split by tagvalue from devicetag; otherwise computeWithRealdeviceid may first map each device to
 * its real id. Result rows are read one by one into a single insert batch that begins with a
 * delete and ends in one commit.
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
 * 实时充值激活设备数
 */
public class RealTimeAddCashDevice extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String sparkid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, sparkid, timezone);
        TimeUtil time = new TimeUtil();
        PreparedStatement preparedStatementInsert = null;
        Statement statement = null;
        ResultSet set = null;

        try {
            String logTime = " logtime ";
            // Slot start: epoch seconds floored to a multiple of 300, so a charge at 10:07:42
            // lands in the 10:05:00 slot.
            String newFiveMinute = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
            String subSQL = " a.dt = '" + day + "' ";

            // Local day for the given timezone. eventtime is bounded by the values strToTimestamp
            // gives for that day's 00:00:00 and 23:59:59, and the neighbouring dt partitions are
            // scanned too, because the local day can spill into either. hours_add shifts each slot
            // by timezone hours so its label reads in local time.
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
            if (ifornot_spark.equals("1")) {
                // The inner query keeps one row per (platform, device, tagvalue) with its earliest
                // time, so each device counts once, in the slot of its first charge. A device
                // carrying several tagvalues in devicetag between mOpenDate and day is counted
                // under each.
                String addcash = "select " + newFiveMinute + ", platform, tagvalue, count(distinct a.deviceid) " +
                        "from (select min(" + logTime + ") as " + logTime + ", platform, b.tagvalue, deviceid " +
                        "from addcash a inner join devicetag b on a.deviceid = b.id where " + subSQL + " and b.dt >= '"+mOpenDate+"' and b.dt <= '"+day+"'  group by platform, deviceid, b.tagvalue" +
                        ") a group by fiveMinute, platform, tagvalue";
                set = statement.executeQuery(addcash);
                preparedStatementInsert = getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device) values " +
                        "(?," + timezone + ",?,'0','0',?,?,?)");
                // Queued as the first batch entry. It clears every platform row (platformid not
                // '0') of this day and timezone at server and channel '0', so a rerun replaces
                // rows rather than adding to them. Both branches use the same delete.
                String deleteSQL = "delete from realtime_addcash_device where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'";
                preparedStatementInsert.addBatch(deleteSQL);

                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (set.next()) {
                    preparedStatementInsert.setTimestamp(1, timestamp);
                    // Column 1 has the form "yyyy-MM-dd HH:mm:ss", so characters 11 to 15 give the
                    // "HH:mm" slot label, e.g. "10:05".
                    preparedStatementInsert.setString(2, set.getString(1).substring(11, 16));
                    preparedStatementInsert.setString(3, set.getString(2));
                    preparedStatementInsert.setString(4, set.getString(3));
                    preparedStatementInsert.setInt(5, set.getInt(4));
                    preparedStatementInsert.addBatch();
                }
                preparedStatementInsert.executeBatch();
                preparedStatementInsert.getConnection().commit();
            } else {
                String addcash = "select " + newFiveMinute + ", platform, count(distinct a.deviceid) " +
                        "from (select min(" + logTime + ") as " + logTime + ", platform, deviceid " +
                        "from addcash a where " + subSQL + " " +
                        "group by platform, deviceid) a group by fiveMinute,platform";
                // ifnull swaps a device for its realdeviceid when the realdeviceid table lists it
                // as nowdeviceid, and keeps it otherwise, so ids mapped to one real device
                // collapse into one count. logTime.trim() gives the bare column name after "a.".
                if (computeWithRealdeviceid) {
                    addcash = "select " + newFiveMinute + ", platform, count(distinct a.deviceid) " +
                            "from (select min(" + logTime + ") as " + logTime + ", platform, deviceid "+
                            "from (select ifnull(b.realdeviceid, a.deviceid) as deviceid, a.platform, a." + logTime.trim() + " from (select * from addcash a where " + subSQL + ") a " +
                            "left join (select * from realdeviceid)b " +
                            "on a.deviceid = b.nowdeviceid)a group by platform, deviceid) a group by fiveMinute, platform";
                }
                set = statement.executeQuery(addcash);
                preparedStatementInsert = getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, addcash_device) values " +
                        "(?,"+timezone+",?,'0','0',?,?)");
                String deleteSQL = "delete from realtime_addcash_device where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'";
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
            // Closes the insert statement, query statement and result set even when a query or the
            // batch threw; any of them may still be null.
            closeAllConnection(preparedStatementInsert, statement, set);
        }

    }

    /**
     * Command-line entry taking day, sparkid and timezone. A wrong argument count or an unparsable
     * day ends the run silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeAddCashDevice realTimeAddCashDevice = new RealTimeAddCashDevice();
        realTimeAddCashDevice.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
