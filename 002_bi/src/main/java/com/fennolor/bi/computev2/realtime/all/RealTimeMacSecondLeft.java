/*
 * Computes next-day device retention for the cohort of devices created on the day before day, in
 * timezone. The denominator is the size of that cohort; the numerator is how many of its devices
 * appear in realtime_activeuser on day. When ComputeUtil.country30Left() holds, the cohort comes
 * from the aggregate rows of tagtotalmaccreate. Otherwise it comes from totalmaccreate, keeping
 * only devices with no earlier creation in that timezone. Both counts and their ratio are written
 * as the all-"0" server, channel and platform row keyed on the cohort day. Any existing row for
 * that key is deleted first, and both changes are committed on one connection.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算版本号：v2
 * 描述：Mac2日(次日)存留，
 * 是否注册
 * 是否重复创建账号
 * 算法：当天登录设备O  次日登录该设备存在
 * 涉及表：realtime_activeuser，totalmaccreate
 * 计算粒度：按照天,时区
 */

public class RealTimeMacSecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    private static final String TABLE = "realtime_mac_second_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                new Object[]{day, statementId, timezone});
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlInsertPstmt = null;
        PreparedStatement mysqlSelectRegMacPstmt = null;
        PreparedStatement mysqlSelectUniqueActiveUserPstmt = null;
        ResultSet mysqlSelectRegMacRs = null;
        ResultSet mysqlSelectUniqueActiveUserRs = null;
        //这两次统计取的都是前一天的创角和登录
        String dayTmp = DateUtil.getFewDaysAgoString(day, -1);

        try {
            //参数格式转换
            //多时区计算
            String dayInfo = "";
            Object[] dayParams;
            // Multi-timezone mode keeps the dashed day for strToTimestamp. It filters by a logday
            // range around day, then by eventtime bounds for the local whole day.
            if (is_multi_timezone.equals("true")) {
                String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long logday = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long eventtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                dayInfo = " a.logday >= ? and a.logday <= ? and a.eventtime >= ? and a.eventtime <= ? ";
                dayParams = new Object[]{startDay, endDay, logday, eventtime};
            } else {
                // day is rewritten only after dayTmp was derived from the dashed value. dayTmp
                // therefore keeps the yyyy-MM-dd form that createDay, the delete and
                // DateUtil.getDay receive.
                day = day.replaceAll("-", "");
                dayInfo = " a.logday = ? ";
                dayParams = new Object[]{day};
            }
            //关联两个结果集  通过deviceid  统计出关联结果集的个数
            ComputeUtil computeUtil = new ComputeUtil();
            if (computeUtil.country30Left()) {
                // This path counts the cohort from pre-aggregated rows whose platform, serverid
                // and channel are all 0.
                mysqlSelectRegMacPstmt = getMysqlReadStatement("select count(distinct deviceid) from tagtotalmaccreate where createDay = ? and timezone = ? and platform = 0 and serverid = 0 and channel = '0'");
                mysqlSelectRegMacPstmt.setString(1, dayTmp);
                mysqlSelectRegMacPstmt.setString(2, timezone);
            } else {
                // The self-join keeps a device created on dayTmp only when it has no creation row
                // with an earlier createDay in the same timezone. A re-created device is therefore
                // counted only on its first creation day. The binding order is timezone and dayTmp
                // for the join, then dayTmp and timezone for the WHERE.
                mysqlSelectRegMacPstmt = getMysqlReadStatement("select count(distinct t.deviceid) from totalmaccreate t " +
                        "left join totalmaccreate b on t.deviceid = b.deviceid and b.timezone = ? and b.createDay < ? " +
                        "where t.createDay = ? and t.timezone = ? and b.deviceid is null");
                mysqlSelectRegMacPstmt.setString(1, timezone);
                mysqlSelectRegMacPstmt.setString(2, dayTmp);
                mysqlSelectRegMacPstmt.setString(3, dayTmp);
                mysqlSelectRegMacPstmt.setString(4, timezone);
            }
            mysqlSelectRegMacRs = mysqlSelectRegMacPstmt.executeQuery();
            // Stays 0 if no row comes back; the single count row overwrites it.
            Integer macCreateNum = 0;
            while (mysqlSelectRegMacRs.next()) {
                macCreateNum = mysqlSelectRegMacRs.getInt(1);
            }
            //两个结果集关联  deviceid
            if (computeUtil.country30Left()) {
                // Intersects the cohort device set with the devices active under dayInfo. The two
                // cohort parameters take indexes 1 and 2, so dayParams start at 3.
                mysqlSelectUniqueActiveUserPstmt = getMysqlReadStatement("select count(distinct a.deviceid) " +
                        "from (select distinct deviceid from tagtotalmaccreate where createDay = ? and timezone = ? and platform = 0 and serverid = 0 and channel = '0')a " +
                        "inner join (select distinct deviceid from realtime_activeuser a force index(activeuser_mac_index) where " + dayInfo + ")b on a.deviceid = b.deviceid");
                mysqlSelectUniqueActiveUserPstmt.setString(1, dayTmp);
                mysqlSelectUniqueActiveUserPstmt.setString(2, timezone);
                bindParams(mysqlSelectUniqueActiveUserPstmt, 3, dayParams);
            } else {
                // Starting from active rows, b must match a creation on dayTmp and c must find no
                // earlier creation. This applies the same first-creation rule as the denominator.
                // The join parameters fill 1 to 4, so dayParams start at 5.
                mysqlSelectUniqueActiveUserPstmt = getMysqlReadStatement("select count(distinct a.deviceid) from realtime_activeuser a force index(activeuser_mac_index) " +
                        " left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? and b.timezone = ? left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? and c.timezone = ?" +
                        " where " + dayInfo + " and b.deviceid is not null and c.deviceid is null");
                mysqlSelectUniqueActiveUserPstmt.setString(1, dayTmp);
                mysqlSelectUniqueActiveUserPstmt.setString(2, timezone);
                mysqlSelectUniqueActiveUserPstmt.setString(3, dayTmp);
                mysqlSelectUniqueActiveUserPstmt.setString(4, timezone);
                bindParams(mysqlSelectUniqueActiveUserPstmt, 5, dayParams);
            }
            mysqlSelectUniqueActiveUserRs = mysqlSelectUniqueActiveUserPstmt.executeQuery();
            Integer macLoginNum = 0;
            while (mysqlSelectUniqueActiveUserRs.next()) {
                macLoginNum = mysqlSelectUniqueActiveUserRs.getInt(1);
            }
            //插入mysql语句信息
            mysqlInsertPstmt = getMysqlStatement("insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_second_left) values (?,?,?,?,?,?,?,?)");
            // The delete is keyed on dayTmp, the cohort day. A run for day N therefore rewrites
            // the row for day N-1.
            String deleteSql = "delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'";
            //根据当天日期以及频道+平台服+服,分组 ,先删除所有
            try (PreparedStatement mysqlDeletePstmt = mysqlInsertPstmt.getConnection().prepareStatement(deleteSql)) {
                mysqlDeletePstmt.setString(1, dayTmp);
                mysqlDeletePstmt.setString(2, timezone);
                mysqlDeletePstmt.executeUpdate();
            }
            // The stored day is the cohort day, matching the delete key.
            mysqlInsertPstmt.setTimestamp(1, new Timestamp(DateUtil.getDay(dayTmp).getTime()));
            mysqlInsertPstmt.setString(2, timezone);
            mysqlInsertPstmt.setString(3, "0");
            mysqlInsertPstmt.setString(4, "0");
            mysqlInsertPstmt.setString(5, "0");
            mysqlInsertPstmt.setInt(6, macCreateNum);
            mysqlInsertPstmt.setInt(7, macLoginNum);
            // Without this guard the float division would store NaN for 0/0.
            if (macCreateNum == 0) {
                //如果分母为0  设置为0
                mysqlInsertPstmt.setFloat(8, 0f);
            }else{
                // For example, 37 active of 120 created gives 0.308333…, kept as 0.3083 to four
                // decimals.
                mysqlInsertPstmt.setFloat(8, ComputeUtil.retainFourDecimal((float)macLoginNum/(float)macCreateNum));
            }
            mysqlInsertPstmt.addBatch();
            mysqlInsertPstmt.executeBatch();
            mysqlInsertPstmt.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs even when a query throws. The delete statement is closed separately by its
            // try-with-resources.
            closeAllConnection(mysqlInsertPstmt, mysqlSelectRegMacPstmt,mysqlSelectUniqueActiveUserPstmt, mysqlSelectRegMacRs,mysqlSelectUniqueActiveUserRs);
        }
    }

    /**
     * Binds params in order from startIndex. The count and order of params must match the
     * placeholders in dayInfo.
     */
    private static void bindParams(PreparedStatement pstmt, int startIndex, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            pstmt.setObject(startIndex + i, params[i]);
        }
    }

    /**
     * 计算版本号：v2
     */
    public static void main(String[] args) throws Exception {
        // Requires exactly three arguments with a parseable first day; otherwise it does nothing.
        if(args.length == 3 && DateUtil.getDay(args[0])!=null) {
            RealTimeMacSecondLeft secondLeft = new RealTimeMacSecondLeft();
            secondLeft.selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }
}
