/*
 * Counts, for each five-minute slot of day and each channel, the devices making their first top-up
 * of the day in addcash. It then replaces the per-channel rows of realtime_addcash_device for that
 * day and timezone. The time window and bucketing SQL are chosen first from is_multi_timezone,
 * then one of two queries runs depending on ifornot_spark. With it the counts are also split by
 * tagvalue from devicetag; without it device ids may be merged through realdeviceid when
 * computeWithRealdeviceid is set. Result rows flow into one delete-then-insert batch and a single
 * commit.
 */
package com.fennolor.bi.computev2.cover.channel;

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
 * @Program: RealTimeAddCashDevice
 * @Description: 实时充值设备
 **/
public class RealTimeAddCashDevice extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Throws NumberFormatException for a non-integer timezone before it is concatenated into
        // the SQL text and the insert's values list.
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement insertMysql = null;
        Statement bigDataStatement = null;
        //hive查询结果
        ResultSet bigDataResultSet = null;
        try {
            String timeField = "";
            String fiveMinuteStr = "";
            String whereClause = "";
            if (is_multi_timezone.equals("true")) {
                // The dt partition range runs from the day before to the day after, wider than the
                // local day; the eventtime bounds below make the exact cut.
                String dtStart = DateUtil.getFewDaysAgoString(day, -1);
                String dtEnd = DateUtil.getFewDaysAgoString(day, 1);
                // Epoch bounds of day's first and last second in the given timezone, compared
                // inclusively against eventtime.
                long timestampStart = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long timestampEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timeField = " eventtime ";
                // Rounds eventtime down to a multiple of 300 seconds, e.g. 1000 becomes 900,
                // formats it, and shifts the result by timezone hours.
                fiveMinuteStr = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timezone + ") as fiveMinute ";
                whereClause = " a.dt >= '" + dtStart + "' and a.dt <= '" + dtEnd + "' and a.eventtime >= " + timestampStart + " and a.eventtime <= " + timestampEnd + " ";
            } else {
                timeField = " logtime ";
                // Same five-minute rounding applied to logtime, with no timezone shift and a
                // single dt partition.
                fiveMinuteStr = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
                whereClause = " a.dt = '" + day + "' ";
            }

            //按五分钟统计首次充值设备数
            bigDataStatement = this.getBigDataStatement(statementId);
            if (ifornot_spark.equals("1")) {
                // The inner query keeps each device's earliest time per channel and tag, so a
                // device is counted once, in the slot of its first top-up; only devicetag rows
                // dated from mOpenDate to day take part in the join.
                bigDataResultSet = bigDataStatement.executeQuery("select " + fiveMinuteStr + ", channel, " +
                        "tagvalue, count(distinct a.deviceid) from (select min(" + timeField + ") as "+timeField+", channel, b.tagvalue, deviceid " +
                        "from addcash a inner join devicetag b on a.deviceid = b.id where " + whereClause + " and b.dt >= '"+mOpenDate+"' and b.dt <= '"+day+"' group by channel, b.tagvalue, deviceid) " +
                        "a group by fiveMinute, channel, tagvalue");

                insertMysql = this.getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device) " +
                        "values (?," + timezone + ",?,'0',?,'0',?,?)");
                // Clears every row of this day and timezone with serverid and platformid '0'
                // except channelid '0'; batched ahead of the inserts so a rerun replaces rows in
                // one commit.
                insertMysql.addBatch("delete from realtime_addcash_device where day = '" + day + "' and timezone = "+ timezone + " and serverid = '0' and platformid = '0' and channelid != '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (bigDataResultSet.next()) {
                    insertMysql.setTimestamp(1, timestamp);
                    // Characters 11 to 15 of a yyyy-MM-dd HH:mm:ss value are HH:mm, e.g. a slot
                    // starting at 14:35:00 is stored as 14:35.
                    insertMysql.setString(2, bigDataResultSet.getString(1).substring(11, 16));
                    insertMysql.setString(3, bigDataResultSet.getString(2));
                    insertMysql.setString(4, bigDataResultSet.getString(3));
                    insertMysql.setInt(5, bigDataResultSet.getInt(4));
                    insertMysql.addBatch();
                }
                insertMysql.executeBatch();
                insertMysql.getConnection().commit();
            } else {
                //默认只统计deviceid
                String sql = "select " + fiveMinuteStr + ", channel, count(distinct a.deviceid) from (select min("+timeField+") as "+timeField+", channel, deviceid from addcash " +
                        "a where " + whereClause + " group by channel,deviceid) a group by fiveMinute,channel";
                //判断是否需要realdeviceid
                if (computeWithRealdeviceid) {
                    // ifnull swaps each deviceid found as nowdeviceid for its realdeviceid and
                    // keeps the original id when there is no match, so ids mapped to the same
                    // realdeviceid count as one device.
                    sql = "select " + fiveMinuteStr + ", channel, count(distinct a.deviceid) from (select min("+timeField+") as "+timeField+", channel, deviceid from (" +
                            "select ifnull(b.realdeviceid, a.deviceid) as deviceid, a.channel, a." + timeField.trim() + " from (select * from addcash a where " + whereClause + ") a left join " +
                            "(select * from realdeviceid)b on a.deviceid = b.nowdeviceid" +
                            ")a group by channel, deviceid) a group by fiveMinute, channel";
                }

                bigDataResultSet = bigDataStatement.executeQuery(sql);
                insertMysql = this.getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, addcash_device) " +
                        "values (?," + timezone + ",?,'0',?,'0',?)");
                // Same delete key as the tagged branch, so either branch replaces rows the other
                // wrote.
                insertMysql.addBatch("delete from realtime_addcash_device where day = '" + day + "' and timezone = "+ timezone + " and serverid = '0' and platformid = '0' and channelid != '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (bigDataResultSet.next()) {
                    insertMysql.setTimestamp(1, timestamp);
                    insertMysql.setString(2, bigDataResultSet.getString(1).substring(11, 16));
                    insertMysql.setString(3, bigDataResultSet.getString(2));
                    insertMysql.setInt(4, bigDataResultSet.getInt(3));
                    insertMysql.addBatch();
                }
                insertMysql.executeBatch();
                insertMysql.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes the insert statement, the big-data statement and the result set whether the
            // run finished or threw.
            this.closeAllConnection(insertMysql, bigDataStatement, bigDataResultSet);
        }

    }


    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments and a day that DateUtil.getDay parses to a non-null date;
        // otherwise it does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeAddCashDevice realTimeAddCashDevice = new RealTimeAddCashDevice();
            realTimeAddCashDevice.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
