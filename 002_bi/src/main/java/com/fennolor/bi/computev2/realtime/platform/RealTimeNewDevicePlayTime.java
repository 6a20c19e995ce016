/*
 * Counts, per platform, new devices on curDay whose summed playtime in realtime_rolelogout over
 * the same window exceeds 60 * 60, and rewrites them into realtime_new_device_playtime. New
 * devices are found as in the new-device job. Each device takes its earliest platform from
 * realtime_activeuser, must have no earlier totalmaccreate row in the timezone, and is optionally
 * excluded when listed in remove_deviceid. The result is one day-level row per platform with an
 * empty time column, written after deleting the day's platform-level rows.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewDevicePlayTime extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_new_device_playtime";

    @Override
    @SuppressWarnings("Duplicates")
    public void selectAndInsertMysql(String curDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", curDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // Normalized before use because the timezone is concatenated into the join and the write
        // statements.
        timezone = sqlNumber(timezone);

        PreparedStatement pstm_mysql = null;
        PreparedStatement pstmsource = null;
        ResultSet rs = null;

        String pre_sql = "";
        String add_sql = "";
        try {

            // Device exclusion via remove_deviceid applies only when adid_deviceid_num is set.
            // Both fragments stay empty otherwise.
            if (adid_deviceid_num != null) {
                pre_sql = " left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '" + mOpenDate + "' and d.devicetype = 1 ";
                add_sql = " and d.deviceid is null ";
            }
            String group_col;

            // The same window string is used for both realtime_activeuser and realtime_rolelogout.
            // Its unqualified logday and eventtime columns resolve inside each subquery.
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

            // The middle select distinct collapses the new devices to unique (platform, device)
            // pairs. The inner join then keeps those whose summed playtime for the window is above
            // 60 * 60.
            String sql_playtime = "select a.platform,count(distinct a.deviceid) from (select distinct a.platform, a.deviceid from (select substring_index(group_concat(distinct platform order by eventtime),',',1) as platform, deviceid, min(eventtime) as eventtime from realtime_activeuser where " + group_col + " group by deviceid)a left join totalmaccreate b on a.deviceid = b.deviceid and b.createday < '" + curDay + "' and b.timezone = " + timezone + pre_sql + " where b.deviceid is null " + add_sql + ")a inner join (select deviceid from realtime_rolelogout a where " + group_col + " group by deviceid having sum(playtime) > 60 * 60)b on a.deviceid = b.deviceid group by a.platform";
            pstmsource = getMysqlReadStatement(sql_playtime);

            rs = pstmsource.executeQuery();

            String sql_insert = "insert into " + TABLE + " (day, timezone, time, serverid, channelid, platformid, new_device) values (?," + timezone + ",?,'0','0',?,?)";
            pstm_mysql = getMysqlStatement(sql_insert);


            String sql_del = "delete from " + TABLE + " where day = '" + curDay + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'";
            pstm_mysql.execute(sql_del);
            Timestamp daytime = new Timestamp(DateUtil.getDay(curDay).getTime());

            while (rs.next()) {
                pstm_mysql.setTimestamp(1, daytime);
                // The time column is left empty because these are whole-day totals, not buckets.
                pstm_mysql.setString(2, "");
                pstm_mysql.setString(3, rs.getString(1));
                pstm_mysql.setInt(4, rs.getInt(2));
                pstm_mysql.addBatch();
            }


            pstm_mysql.executeBatch();
            pstm_mysql.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmsource, pstm_mysql, rs);
        }
    }

    private static String sqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        if ((args.length == 3) && (DateUtil.getDay(args[0]) != null)) {
            // Needs exactly three arguments and a parsable day. Otherwise it returns without
            // running.
            new RealTimeNewDevicePlayTime().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
