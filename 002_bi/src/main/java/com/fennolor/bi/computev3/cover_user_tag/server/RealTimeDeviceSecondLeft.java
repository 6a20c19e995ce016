/*
 * Computes next-day device retention for each server and device tag: the devices created on the
 * day before day, and how many of them were active on day on the same server. Two big-data queries
 * on one statement feed ComputeUtil, which builds one bean per server and tag holding both counts
 * and the rate. The beans are batched into realtime_device_second_left_tag under the creation day,
 * after that day's server rows are deleted, and the batch is committed. The day must round-trip
 * through DateUtil before any SQL is built.
 */
package com.fennolor.bi.computev3.cover_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes next-day device retention per server and tag, stored under the creation day (day -
 * 1).
 */
public class RealTimeDeviceSecondLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // This rejects a timezone that is not a decimal number, since it goes unquoted into every
        // statement.
        timezone = requireNumeric(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPst = null;
        Statement stmt = null;
        ResultSet rs_day = null;
        ResultSet rs_day_login = null;
        // step1 获得目标日期(day的前一天)的新增设备数,初始化map
        String targetDay = DateUtil.getFewDaysAgoString(day, -1);
        // The day must be exactly the formatted form of a date before it is used in SQL.
        if (!day.equals(DateUtil.getFewDaysAgoString(targetDay, 1))) {
            // If shifting day back one day and forward again does not give the same string, the
            // run ends here, before any statement is opened.
            throw new IllegalArgumentException("invalid day: " + day);
        }
        try {
            stmt = getBigDataStatement(statementId);
            // Only server rows are included (serverid != 0), with channel '0' and platform 0 as
            // the totals.
            rs_day = stmt.executeQuery(
                    "select serverid, tagvalue, count(distinct deviceid) from totalmaccreate where dt = '" + targetDay +"' and timezone = " + timezone +
                            " and platform = 0 and serverid != 0 " + "and channel = '0' group by serverid,tagvalue");
            Map<String, UserDayLeftBean> resultMap = new HashMap<>();
            // rs_day must be consumed here, since the next executeQuery on the same Statement
            // closes it under JDBC rules.
            ComputeUtil.computeLeftUserCreateNumById(rs_day, resultMap);
            // step2 目标日期新增设备在day当天的登录设备数 count(distinct deviceid)
            rs_day_login = stmt.executeQuery(
                    "select a.serverid, a.tagvalue," +
                            " count(distinct a.deviceid) from (" +
                            "select distinct serverid, tagvalue, deviceid from totalmaccreate " +
                            "where dt = '" + targetDay + "' and timezone = " + timezone + " and platform = 0 and serverid != 0" + " and channel = '0') as a " +
                            "inner join (select distinct serverid, deviceid from dayuseractive " + "where dt = '" + day + "' and timezone = " + timezone + ") as b " +
                            "on a.deviceid = b.deviceid and a.serverid = b.serverid group by a.serverid, a.tagvalue");
            // This adds each server and tag's active count to the beans from step 1; because the
            // join is on serverid as well as deviceid, activity on another server does not count.
            ComputeUtil.computeLeftLoginUserNumById(rs_day_login, resultMap);
            // step3： 把结果写入mysql
            mysqlPst = getMysqlStatement(
                    "insert into realtime_device_second_left_tag (day, timezone, serverid, channelid, platformid, tagvalue, devicecreatenum," +
                    " logindevicenum, device_left_rate) " + "values (?," + timezone + ",?,0,0,?,?,?,?)");
            // The delete is keyed on targetDay to match the inserted day, and limited to server
            // rows.
            mysqlPst.execute("delete from realtime_device_second_left_tag where day = '" + targetDay + "' and timezone = " + timezone +
                    " and platformid = 0 and channelid = 0 and serverid != 0");
            // Rows are dated with the creation day, so a run for day rewrites the rows for the day
            // before it.
            Timestamp dayT = new Timestamp(DateUtil.getDay(targetDay).getTime());
            // HashMap iteration order is unspecified and affects only the order of the batch.
            for(Map.Entry<String, UserDayLeftBean> entry : resultMap.entrySet()){
                UserDayLeftBean bean = entry.getValue();
                // The bean id carries the server and the tag, which are recovered below.
                String id = bean.getId();
                // The id is split at its first "_" only: the server, then the whole tag.
                String server = id.split("_", 2)[0];
                String tagValue = id.split("_", 2)[1];
                mysqlPst.setTimestamp(1, dayT);
                mysqlPst.setString(2, server);
                mysqlPst.setString(3, tagValue);
                mysqlPst.setInt(4, bean.getUserCreateNum());
                mysqlPst.setInt(5, bean.getLoginUserNum());
                // The rate is taken from the bean as ComputeUtil stored it; nothing is rounded
                // here.
                mysqlPst.setFloat(6, bean.getDayLeft());
                mysqlPst.addBatch();
            }
            mysqlPst.executeBatch();
            mysqlPst.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Both result sets and both statements are closed, whether the run succeeded or threw.
            closeAllConnection(mysqlPst,stmt,rs_day,rs_day_login);
        }
    }

    /**
     * Constructing a BigDecimal throws NumberFormatException on non-numeric text such as "UTC";
     * "-3.5" passes and is returned as given.
     */
    private static String requireNumeric(String value) {
        new BigDecimal(value);
        return value;
    }

    /**
     * It needs exactly three arguments and a day that DateUtil.getDay accepts; otherwise nothing
     * runs.
     */
    public static void main(String[] args) throws Exception{
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeDeviceSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
