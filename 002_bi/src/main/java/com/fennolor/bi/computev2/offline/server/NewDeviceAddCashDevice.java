/*
 * Finds which of one day's new devices, from totalmaccreate for the timezone, also appear in that
 * day's addcash rows on the same server. For each tag value and server it counts those devices and
 * sums their cashadd, writing the results to new_device_addcash_device. When
 * computeWithRealdeviceid is set, addcash device ids are first mapped through the realdeviceid
 * table before matching. The rows are then batched behind a delete of the same day and timezone,
 * executed and committed. main forwards day, statement id and timezone.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统计某天新增设备中各标签、各服务器下的 addcash 设备数以及 cashadd 总和
 */
public class NewDeviceAddCashDevice extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The timezone is inlined as a bare number in several SQL strings, so only an optional
        // sign, digits and an optional decimal part are accepted. For example, "8" and "-3.5"
        // pass, while null or "GMT" throw before any query.
        if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("timezone must be numeric: " + timezone);
        }
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPs = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            String timeSql = "";
            // The filter is written against alias ac, since both query shapes below name the
            // addcash rows ac. In multi-timezone mode, dt offsets -1 to +1 are scanned and
            // eventtime keeps 00:00:00 to 23:59:59 of day in the timezone.
            if (is_multi_timezone.equals("true")) {
                String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
                String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
                long eventtime_start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long eventtime_end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timeSql = " ac.dt >= '" + dayBefore + "' and ac.dt <= '" + dayAfter + "' and ac.eventtime >= " + eventtime_start + " and ac.eventtime <= " + eventtime_end + " ";
            } else {
                timeSql = " ac.dt = '" + day + "' ";
            }
            statement = getBigDataStatement(statementId);
            // The join requires both deviceid and serverid to match. A device created on one
            // server that adds cash only on another is not counted, and cashadd is summed over
            // every matching addcash row.
            String sql = "select uc.tagvalue,ac.serverid,count(distinct ac.deviceid), sum(ac.cashadd) from addcash ac , (select tagvalue,serverid,deviceid from totalmaccreate where dt = '"
                    + day + "' and timezone ="+timezone+" and platform = 0 and serverid != 0 and channel = '0') uc where uc.deviceid = ac.deviceid and uc.serverid = ac.serverid and " + timeSql + " group by uc.tagvalue, ac.serverid";
            // The inner select keeps the alias ac so that timeSql's ac. prefixes still resolve.
            // The left join keeps addcash rows with no mapping, and ifnull then leaves their
            // deviceid as it was. A row whose deviceid equals a nowdeviceid is credited to that
            // mapping's realdeviceid.
            if(computeWithRealdeviceid) {

                sql = "select uc.tagvalue,uc.serverid,count(distinct ac.deviceid), sum(ac.cashadd) from " +
                        "(select ifnull(b.realdeviceid, a.deviceid) as deviceid, a.cashadd, a.serverid from " +
                        "(select * from addcash ac where " + timeSql + ") a " +
                        "left join (select * from realdeviceid)b " +
                        "on a.deviceid = b.nowdeviceid) ac, " +
                        "(select tagvalue,serverid,deviceid from totalmaccreate where dt = '" +
                        day + "' and timezone =" + timezone + " and platform = 0 and serverid != 0 and channel = '0') uc " +
                        "where uc.deviceid = ac.deviceid and uc.serverid = ac.serverid group by uc.tagvalue, uc.serverid";
            }
            rs = statement.executeQuery(sql);
            mysqlPs = getMysqlStatement("insert into new_device_addcash_device (day,timezone,tagvalue,serverid,new_device_addcash_device, new_device_cashadd) values (" +
                    "?," + timezone + ",?,?,?,?)");
            // Queued before the inserts, so recomputing this day and timezone replaces the earlier
            // non-zero-server rows.
            mysqlPs.addBatch("delete from new_device_addcash_device where day = '" + day + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0' ");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                mysqlPs.setTimestamp(1, ts);
                // tagvalue and serverid are bound as text, the distinct device count as an int and
                // the cashadd sum as a long.
                mysqlPs.setString(2, rs.getString(1));
                mysqlPs.setString(3, rs.getString(2));
                mysqlPs.setInt(4, rs.getInt(3));
                mysqlPs.setLong(5, rs.getLong(4));
                mysqlPs.addBatch();
            }

            // The batch, headed by the delete, runs and is committed through the insert
            // statement's connection. finally closes everything either way.
            mysqlPs.executeBatch();
            Connection connection = mysqlPs.getConnection();
            connection.commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPs, statement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Returns without work unless there are three arguments and the first parses as a day.
        if(args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new NewDeviceAddCashDevice().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
