/*
 * Counts, per hour and platform, devices that paid in realtime_addcash on curDay and have no
 * totalmaccreate row with an earlier createday in the same timezone. The counts are rewritten into
 * realtime_new_device_addcash_device_by_hour. Each device is counted once, in the hour of its
 * earliest payment, under the platform of that payment. RealTimeComputeUtil turns the query result
 * into a map keyed by hour and platform. The day's platform-level rows are then deleted and the
 * map is inserted as one committed batch.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewDeviceAddCashDeviceByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_new_device_addcash_device_by_hour";

    @Override
    @SuppressWarnings("Duplicates")
    public void selectAndInsertMysql(String curDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", curDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // Normalized first because the timezone is concatenated into the hour shift, the join and
        // both write statements.
        timezone = sqlNumber(timezone);

        PreparedStatement pstm_mysql = null;
        PreparedStatement pstmsource = null;
        ResultSet rs = null;
        try {

            String group_col_time;
            String group_col_2;
            String group_col_3;
            if (is_multi_timezone.equals("true")) {
                String cat_first_logday = DateUtil.getFewDaysAgoString(curDay, -1).replaceAll("-", "");
                String cat_next_logday = DateUtil.getFewDaysAgoString(curDay, 1).replaceAll("-", "");
                long catstartTime_global = TimeUtil.strToTimestamp(curDay + " 00:00:00", timezone);
                long catendTime_global = TimeUtil.strToTimestamp(curDay + " 23:59:59", timezone);
                // Multi-timezone rows are ordered and bucketed by eventtime, and the hour is
                // eventtime rendered as a datetime and shifted by (timezone - 8) hours. left(...,
                // 13) keeps the yyyy-MM-dd HH part.
                group_col_time = " eventtime ";
                group_col_2 = " left(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezone + "-8)*60) minute),13) as hour ";
                group_col_3 = " logday >=" + cat_first_logday + " and logday <=" + cat_next_logday + " and eventtime >=" + catstartTime_global + " and eventtime <=" + catendTime_global + " ";
            } else {
                String catday = curDay.replaceAll("-", "");
                // Single-timezone rows use logtime directly, cut to its first 13 characters for
                // the hour.
                group_col_time = " logtime ";
                group_col_2 = " left(a.logtime,13) as hour ";
                group_col_3 = " logday = " + catday + " ";
            }

            // The inner select aliases min(time column) back to the same name, so the hour
            // expression's a.eventtime or a.logtime resolves to the device's earliest payment
            // time.
            String sql_addcash = "select " + group_col_2 + ", a.platform, count(distinct a.deviceid) from (select substring_index(group_concat(distinct platform order by " + group_col_time + "),',',1) as platform ,deviceid, min(" + group_col_time + ") as " + group_col_time + " from realtime_addcash where " + group_col_3 + " group by deviceid) a left join totalmaccreate b on a.deviceid = b.deviceid and b.createday < '" + curDay + "' and b.timezone = " + timezone + " where b.deviceid is null group by hour, a.platform";
            pstmsource = getMysqlReadStatement(sql_addcash);

            rs = pstmsource.executeQuery();
            // paying new devices, counted per hour and platform

            Map<HourAndIdBean, Integer> map_huorlyleft = RealTimeComputeUtil.getNewUserAddcashUserMapByHour(rs, curDay);

            String sql_insert = "insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,new_device_addcash_device) values (?," + timezone + ",?,'0','0',?,?)";
            pstm_mysql = getMysqlStatement(sql_insert);
            // Unlike the hourly delete in the new-device job, this clears every hour of the day,
            // because the query recomputes the whole day.
            String sql_del = "delete from " + TABLE + " where day = '" + curDay + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'";

            pstm_mysql.execute(sql_del);

            Timestamp daytime = new Timestamp(DateUtil.getDay(curDay).getTime());

            for (Map.Entry<HourAndIdBean, Integer> iter_newdeviceAddcash : map_huorlyleft.entrySet()) {
                HourAndIdBean mapStringToLogin = iter_newdeviceAddcash.getKey();
                Integer scale = iter_newdeviceAddcash.getValue();
                pstm_mysql.setTimestamp(1, daytime);
                // The hour goes in as an int and the platform id as a string, both taken from the
                // map key.
                pstm_mysql.setInt(2, mapStringToLogin.getHour());
                pstm_mysql.setString(3, mapStringToLogin.getId());
                pstm_mysql.setInt(4, scale);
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
        // Needs exactly three arguments and a day that getDay parses. Otherwise it does nothing.
        if ((args.length == 3) && (DateUtil.getDay(args[0]) != null)) {
            new RealTimeNewDeviceAddCashDeviceByHour().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
