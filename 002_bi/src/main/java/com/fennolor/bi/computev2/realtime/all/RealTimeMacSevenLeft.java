/*
 * Computes seven-day device retention for the cohort of devices created six days before day, in
 * timezone. The denominator counts that cohort; the numerator counts its devices that are active
 * in realtime_activeuser on day. ComputeUtil.country30Left() chooses between pre-aggregated
 * tagtotalmaccreate rows and totalmaccreate restricted to first-time creations. The result is
 * written as the all-"0" server, channel and platform row of realtime_mac_seven_left under the
 * cohort day. The old row for that key is deleted first, and both changes are committed on the
 * same connection.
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
 * 描述：Mac7日存留，
 * 是否注册
 * 是否重复创建账号
 * 算法：前6天注册的设备  当天登录该设备存在
 * 涉及表：realtime_activeuser，totalmaccreate
 * 计算粒度：按照天,时区
 */

public class RealTimeMacSevenLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_mac_seven_left";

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
        // With offset -6, day is the seventh day counting the creation day as the first. dayTmp is
        // computed before day may lose its dashes, so it stays in yyyy-MM-dd form.
        String dayTmp = DateUtil.getFewDaysAgoString(day, -6);//  这里取得是前6天

        try {
            //参数格式转换
            //多时区计算
            String dayInfo = "";
            Object[] dayParams;
            // In multi-timezone mode, the logday range around day catches rows stored under
            // neighbouring logdays. The eventtime bounds then keep only the local whole day of day
            // in timezone.
            if (is_multi_timezone.equals("true")) {
                String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long logday = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long eventtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                dayInfo = " a.logday >= ? and a.logday <= ? and a.eventtime >= ? and a.eventtime <= ? ";
                dayParams = new Object[]{startDay, endDay, logday, eventtime};
            } else {
                // The stripped form is used only in the logday filter; the cohort queries and the
                // delete use dayTmp.
                day = day.replaceAll("-", "");
                dayInfo = " a.logday = ? ";
                dayParams = new Object[]{day};
            }

            ComputeUtil computeUtil = new ComputeUtil();

            //获取dayTmp那天注册过的设备
            if (computeUtil.country30Left()) {
                // The cohort is counted from aggregate rows whose platform, serverid and channel
                // are all 0.
                mysqlSelectRegMacPstmt = getMysqlReadStatement("select count(distinct deviceid) from tagtotalmaccreate where createDay = ? and timezone = ? and platform = 0 and serverid = 0 and channel = '0'");
                mysqlSelectRegMacPstmt.setString(1, dayTmp);
                mysqlSelectRegMacPstmt.setString(2, timezone);
            } else {
                // A device qualifies only if dayTmp is its earliest creation in this timezone; any
                // earlier row in b excludes it. Bind order: timezone and dayTmp for the join, then
                // dayTmp and timezone for the WHERE.
                mysqlSelectRegMacPstmt = getMysqlReadStatement("select count(distinct t.deviceid) from totalmaccreate t " +
                        "left join totalmaccreate b on t.deviceid = b.deviceid and b.timezone = ? and b.createDay < ? " +
                        "where t.createDay = ? and t.timezone = ? and b.deviceid is null");
                mysqlSelectRegMacPstmt.setString(1, timezone);
                mysqlSelectRegMacPstmt.setString(2, dayTmp);
                mysqlSelectRegMacPstmt.setString(3, dayTmp);
                mysqlSelectRegMacPstmt.setString(4, timezone);
            }
            //获取dayTmp那天注册过的设备个数
            mysqlSelectRegMacRs = mysqlSelectRegMacPstmt.executeQuery();
            Integer macCreateNum = 0;//dayTmp 那天有多少个注册设备用来作为七日存留率的计算 分母
            while (mysqlSelectRegMacRs.next()) {
                macCreateNum = mysqlSelectRegMacRs.getInt(1);
            }

            //获取dayTmp 那天注册过的并且在day那天登录的设备  个数  作为分子
            if (computeUtil.country30Left()) {
                // The cohort subquery takes placeholders 1 and 2, and dayInfo's values follow from
                // index 3. A device is counted once, however many active rows it has on day.
                mysqlSelectUniqueActiveUserPstmt = getMysqlReadStatement("select count(distinct a.deviceid) " +
                        "from (select distinct deviceid from tagtotalmaccreate where createDay = ? and timezone = ? and platform = 0 and serverid = 0 and channel = '0')a " +
                        "inner join (select distinct deviceid from realtime_activeuser a force index(activeuser_mac_index) where " + dayInfo + ")b on a.deviceid = b.deviceid");
                mysqlSelectUniqueActiveUserPstmt.setString(1, dayTmp);
                mysqlSelectUniqueActiveUserPstmt.setString(2, timezone);
                bindParams(mysqlSelectUniqueActiveUserPstmt, 3, dayParams);
            } else {
                // Active rows must join a dayTmp creation in b and have no earlier creation in c,
                // the same rule the denominator applies. Four join parameters precede dayInfo, so
                // binding starts at 5.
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
            // Left at 0 if the query returns nothing; the single count row replaces it.
            while (mysqlSelectUniqueActiveUserRs.next()) {
                macLoginNum = mysqlSelectUniqueActiveUserRs.getInt(1);
            }
            //插入mysql语句信息
            mysqlInsertPstmt = getMysqlStatement("insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_seven_left) values (?,?,?,?,?,?,?,?)");
            String deleteSql = "delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'";
            //根据当天日期以及频道+平台服+服,分组 ,先删除所有
            try (PreparedStatement mysqlDeletePstmt = mysqlInsertPstmt.getConnection().prepareStatement(deleteSql)) {
                // The row is keyed on dayTmp, not day, so running for day N rewrites the retention
                // row for day N-6.
                mysqlDeletePstmt.setString(1, dayTmp);
                mysqlDeletePstmt.setString(2, timezone);
                mysqlDeletePstmt.executeUpdate();
            }
            // The day column holds the cohort day, so it matches the delete key.
            mysqlInsertPstmt.setTimestamp(1, new Timestamp(DateUtil.getDay(dayTmp).getTime()));
            mysqlInsertPstmt.setString(2, timezone);
            mysqlInsertPstmt.setString(3, "0");
            mysqlInsertPstmt.setString(4, "0");
            mysqlInsertPstmt.setString(5, "0");
            mysqlInsertPstmt.setInt(6, macCreateNum);
            mysqlInsertPstmt.setInt(7, macLoginNum);
            // Guarding the zero denominator keeps NaN out of mac_seven_left.
            if (macCreateNum == 0) {
                //如果分母为0  设置为0
                mysqlInsertPstmt.setFloat(8, 0f);
            } else {
                // For example, 18 returning devices out of 240 created gives 0.075, stored as
                // 0.075.
                mysqlInsertPstmt.setFloat(8, ComputeUtil.retainFourDecimal((float) macLoginNum / macCreateNum));
            }
            mysqlInsertPstmt.addBatch();
            mysqlInsertPstmt.executeBatch();
            mysqlInsertPstmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs on both success and failure; the delete statement is closed by its own
            // try-with-resources.
            closeAllConnection(mysqlInsertPstmt, mysqlSelectRegMacPstmt, mysqlSelectUniqueActiveUserPstmt, mysqlSelectRegMacRs, mysqlSelectUniqueActiveUserRs);
        }
    }

    /**
     * Uses setObject for each value, so the strings and longs in dayParams keep their Java types
     * when bound from startIndex upward.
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
        // Acts only when given exactly three arguments and a first argument that DateUtil.getDay
        // accepts.
        if(args.length == 3 && DateUtil.getDay(args[0])!=null) {
            RealTimeMacSevenLeft secondLeft = new RealTimeMacSevenLeft();
            secondLeft.selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }
}
