/*
 * Counts new devices per platform in five-minute buckets for curDay and rewrites them into
 * realtime_new_device. It can also write per-platform day totals to the new_device table. A device
 * is new when totalmaccreate has no row for it with an earlier createday in the same timezone. By
 * default devices come from realtime_activeuser, each under the platform of its earliest event.
 * When realtime_compute_byHour is "true" they come from totalmaccreate rows logged inside the
 * window from ComputeUtil. The bucket rows are deleted, re-inserted and committed first, and only
 * after that does insertOfflineTable write the totals when realtimeDataInsertOffline is set.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewDevice extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_new_device";

    @Override
    @SuppressWarnings("Duplicates")
    public void selectAndInsertMysql(String curDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", curDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // Normalized first because the timezone is spliced into the bucket expression and every
        // SQL string below.
        timezone = sqlNumber(timezone);

        PreparedStatement pstm_mysql = null;
        PreparedStatement pstmsource = null;
        ResultSet rs = null;
        String pre_sql = "";
        String add_sql = "";
        // Floors eventtime to a 300-second boundary, then shifts it by (timezone - 8) hours. For
        // example, eventtime 1000 floors to 900. Timezone 8 adds no shift, and timezone 0
        // subtracts 480 minutes.
        String subGroup_hour = " date_add(from_unixtime(floor(a.eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
        try {

            // When adid_deviceid_num is set, devices in remove_deviceid (devicetype 1, day on or
            // after mOpenDate) are excluded through this extra join and its is-null condition.
            if (adid_deviceid_num != null) {
                pre_sql = " left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '" + mOpenDate + "' and d.devicetype = 1 ";
                add_sql = " and d.deviceid is null ";
            }

            String group_col;
            // Multi-timezone data widens logday to the neighbouring days and bounds eventtime to
            // curDay in the given timezone. Otherwise logday is matched with dashes stripped from
            // curDay.
            if (is_multi_timezone.equals("true")) {
                String cat_first_logday = DateUtil.getFewDaysAgoString(curDay, -1).replaceAll("-", "");
                String cat_next_logday = DateUtil.getFewDaysAgoString(curDay, 1).replaceAll("-", "");
                long catstartTime_global = TimeUtil.strToTimestamp(curDay + " 00:00:00", timezone);
                long catendTime_global = TimeUtil.strToTimestamp(curDay + " 23:59:59", timezone);
                group_col = " logday >=" + cat_first_logday + " and logday <=" + cat_next_logday + " and eventtime >=" + catstartTime_global + " and eventtime <=" + catendTime_global + " ";
            } else {
                String catday = curDay.replaceAll("-", "");
                group_col = " logday = " + catday + " ";
            }

            // The inner select keeps one row per device. group_concat orders its distinct
            // platforms by eventtime and substring_index takes the first, so each device has its
            // earliest platform and its minimum eventtime. That puts each new device in exactly
            // one bucket.
            String sqlout = "select " + subGroup_hour + ", a.platform, count(distinct a.deviceid) from (select substring_index(group_concat(distinct platform order by eventtime),',',1) as platform, deviceid, min(eventtime) as eventtime from realtime_activeuser where " + group_col + " group by deviceid) a left join totalmaccreate b on a.deviceid = b.deviceid and b.createday < '" + curDay + "' and b.timezone = " + timezone + pre_sql + " where b.deviceid is null " + add_sql + " group by fiveMinute, a.platform";
            String logTimeSelectSql = "";
            // Hourly mode replaces the query with totalmaccreate rows for curDay whose logtime
            // lies inside the computed window, bucketed to five minutes.
            if ("true".equals(realtime_compute_byHour)) {
                String login_where = ComputeUtil.computeLogtime(curDay, timezone);
                // computeLogtime returns the start and end separated by "|".
                String startTime = login_where.split("\\|")[0];
                String endTime = login_where.split("\\|")[1];

                sqlout = "select from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute, platform, count(distinct deviceid) from totalmaccreate where createday = '" + curDay + "' and timezone = " + timezone + " and logtime >= '" + startTime + "' and logtime <= '" + endTime + "' group by fiveMinute, platform";
                // Takes the hour of the window start. For a start shaped yyyy-MM-dd 14:25:00 this
                // gives "14", and the delete below then only clears times from "14:00" on, keeping
                // earlier buckets.
                String time = startTime.split(" ")[1];
                String defaultHour = time.split(":")[0];
                logTimeSelectSql = " and time >='" + defaultHour + ":00'";
            }

            pstmsource = getMysqlReadStatement(sqlout);

            rs = pstmsource.executeQuery();

            String sql_insert = "insert into " + TABLE + " (day, timezone, time, serverid, channelid, platformid, new_device) values (?," + timezone + ",?,'0','0',?,?)";
            pstm_mysql = getMysqlStatement(sql_insert);


            // logTimeSelectSql is empty outside hourly mode, so the whole day's platform-level
            // rows are cleared there.
            String sql_del = "delete from " + TABLE + " where day = '" + curDay + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'" + logTimeSelectSql;
            pstm_mysql.execute(sql_del);
            Timestamp daytime = new Timestamp(DateUtil.getDay(curDay).getTime());

            Map<String, Integer> offlineMap = new HashMap<>();
            String platform;
            int newDeviceNum;
            while (rs.next()) {
                platform = rs.getString(2);
                newDeviceNum = rs.getInt(3);
                pstm_mysql.setTimestamp(1, daytime);
                // For a bucket shaped yyyy-MM-dd HH:mm:ss, characters 11 to 15 give HH:mm.
                pstm_mysql.setString(2, rs.getString(1).substring(11, 16));
                pstm_mysql.setString(3, platform);
                pstm_mysql.setInt(4, newDeviceNum);
                pstm_mysql.addBatch();
                if (realtimeDataInsertOffline) {
                    // Adds each bucket's count to the platform's running total, starting from 0
                    // the first time a platform is seen.
                    offlineMap.put(platform, offlineMap.computeIfAbsent(platform, (key) -> 0) + newDeviceNum);
                }
            }


            pstm_mysql.executeBatch();
            pstm_mysql.getConnection().commit();
            // Runs only after the realtime batch is committed, so a failure here leaves the
            // realtime rows in place.
            if (realtimeDataInsertOffline) {
                if ("true".equals(realtime_compute_byHour)) {
                    // The window holds only part of the day, so the daily totals are read for the whole day.
                    offlineMap = dailyCreatedByPlatform(curDay, timezone);
                }
                insertOfflineTable(curDay, timezone, offlineMap);
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmsource, pstm_mysql, rs);
        }
    }

    /**
     * Rewrites the day's platform-level totals in new_device, with tagvalue set to the empty
     * string. The delete is queued as the first batch entry, so it executes before the inserts in
     * the same executeBatch. With an empty map only the delete runs. sqlNumber is applied again,
     * which leaves an already normalized value unchanged.
     */
    public void insertOfflineTable(String day, String timezone, Map<String, Integer> result) throws Exception {
        PreparedStatement mysql_statement = null;
        timezone = sqlNumber(timezone);
        try {
            String insert_sql = "insert into new_device (day,timezone,tagvalue,platformid,new_device) values (?," + timezone + ",?,?,?)";
            mysql_statement = getMysqlStatement(insert_sql);
            String del_sql = "delete from new_device where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone=" + timezone;
            mysql_statement.addBatch(del_sql);
            Timestamp dateTime = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<String, Integer> resultEntry : result.entrySet()) {
                mysql_statement.setTimestamp(1, dateTime);
                mysql_statement.setString(2, "");
                mysql_statement.setString(3, resultEntry.getKey());
                mysql_statement.setInt(4, resultEntry.getValue());
                mysql_statement.addBatch();
            }
            mysql_statement.executeBatch();
            mysql_statement.getConnection().commit();
        } finally {
            closeAllConnection(mysql_statement);
        }

    }

    /**
     * Reads the count of distinct devices created on curDay per platform from totalmaccreate for
     * the whole day. The timezone is bound as a string parameter here rather than concatenated. A
     * platform repeated in the result keeps the last count read.
     */
    private Map<String, Integer> dailyCreatedByPlatform(String curDay, String timezone) throws Exception {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Map<String, Integer> totals = new HashMap<>();
        try {
            pstm = getMysqlReadStatement("select platform, count(distinct deviceid) from totalmaccreate where createday = ? and timezone = ? group by platform");
            pstm.setString(1, curDay);
            pstm.setString(2, timezone);
            rs = pstm.executeQuery();
            while (rs.next()) {
                totals.put(rs.getString(1), rs.getInt(2));
            }
        } finally {
            closeAllConnection(pstm, null, rs);
        }
        return totals;
    }

    private static String sqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Needs exactly three arguments and a parsable day. Otherwise it returns without doing
     * anything.
     */
    public static void main(String[] args) throws Exception {
        if ((args.length == 3) && (DateUtil.getDay(args[0]) != null)) {
            new RealTimeNewDevice().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
