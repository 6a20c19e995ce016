/*
 * Computes seven-day retention: of the users created on dayBefore, the share with activity on day,
 * for one timezone at the all-zero platform, server and channel level. A cohort date before the
 * open date ends the run before any connection is made. Otherwise two counts are read from the
 * big-data store, and the ratio is written to both user_seven_left and realtime_user_seven_left.
 * Each table's batch deletes that date's existing row before inserting, so reruns replace it, and
 * all resources are released in the finally block.
 */
package com.fennolor.bi.compute_timezone.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: UserSevenLeft
 * @Description: 7日留存率
 */
public class UserSevenLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String dbId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dbId, timezone);
        checkTimezone(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlSmt = null;
        PreparedStatement mysqlSmt_realtime = null;
        @SuppressWarnings("resource")
        Statement bigStatement = null;
        ResultSet totalCreateResultSet = null;
        ResultSet loginUser = null;

        // The offset -6 makes dayBefore the cohort date; counting the creation date as the first,
        // day is the seventh date.
        String dayBefore = DateUtil.getFewDaysAgoString(day, -6);

        /********************************时间判断，如果早于开服时间直接退出*******************************/
        if (!DateUtil.isOpenedDate(dayBefore)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        /********************************时间判断，如果早于开服时间直接退出*******************************/

        try {
            bigStatement = getBigDataStatement(dbId);
            // 查询总创建用户数
            String totalCreateSql = "select count(distinct userid) from totalusercreate where dt = '" + dayBefore + "' "
                    + "and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0'";
            totalCreateResultSet = bigStatement.executeQuery(totalCreateSql);
            Integer userCreateNum = 0;
            // The count query yields one row; if none comes back, the count stays 0 and the insert
            // is skipped.
            while (totalCreateResultSet.next()) {
                userCreateNum = totalCreateResultSet.getInt(1);
            }
            // 查询之前创建并在当天登录的用户
            String loginUserSql = "select count(distinct a.userid) from (select distinct userid from totalusercreate"
                    + " where dt = '" + dayBefore + "' and timezone = " + timezone + " and platform = 0 "
                    + "and serverid = 0 and channel = '0') as a left join (select distinct userid from dayuseractive "
                    + "where dt = '" + day + "' and timezone = " + timezone + ") b on a.userid = b.userid where "
                    + "b.userid is not null";
            // Counts cohort users active on day alone; activity on the dates in between has no
            // effect here.
            loginUser = bigStatement.executeQuery(loginUserSql);
            Integer loginUserNum = 0;
            while (loginUser.next()) {
                loginUserNum = loginUser.getInt(1);
            }
            // 计算指标
            String sql = "insert into user_seven_left (day,timezone,serverid,channelid,platformid,usercreatenum,"
                    + "loginusernum,user_seven_left) values (?," + timezone + ",?,?,?,?,?,?)";
            mysqlSmt = getMysqlStatement(sql);
            mysqlSmt.addBatch("delete from user_seven_left where day = '" + dayBefore + "' and timezone = "
                    + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");

            // Unlike the next-day job, the realtime table is always written here, with no
            // ifornot_spark check.
            String sql_realtime = "insert into realtime_user_seven_left (day,timezone,serverid,channelid,"
                    + "platformid,usercreatenum,loginusernum,user_seven_left) values (?,"
                    + timezone + ",?,?,?,?,?,?)";
            mysqlSmt_realtime = getMysqlStatement(sql_realtime);
            mysqlSmt_realtime.addBatch("delete from realtime_user_seven_left where day = '" + dayBefore
                    + "' and timezone = " + timezone
                    + " and serverid = '0' and channelid = '0' and platformid = '0'");

            Timestamp timestamp = new Timestamp(DateUtil.getDay(dayBefore).getTime());
            // With zero created users only the two deletes run, so the date is left without rows
            // instead of dividing by zero.
            if (userCreateNum > 0) {
                mysqlSmt.setTimestamp(1, timestamp);
                mysqlSmt.setString(2, "0");
                mysqlSmt.setString(3, "0");
                mysqlSmt.setString(4, "0");
                mysqlSmt.setInt(5, userCreateNum);
                mysqlSmt.setInt(6, loginUserNum);
                // Example: 1000 created and 120 active on day gives 120f / 1000f = 0.12 before
                // retainFourDecimal.
                mysqlSmt.setFloat(7, ComputeUtil.retainFourDecimal(loginUserNum.floatValue() / userCreateNum
                        .floatValue()));
                mysqlSmt.addBatch();

                mysqlSmt_realtime.setTimestamp(1, timestamp);
                mysqlSmt_realtime.setString(2, "0");
                mysqlSmt_realtime.setString(3, "0");
                mysqlSmt_realtime.setString(4, "0");
                mysqlSmt_realtime.setInt(5, userCreateNum);
                mysqlSmt_realtime.setInt(6, loginUserNum);
                mysqlSmt_realtime.setFloat(7, ComputeUtil.retainFourDecimal(loginUserNum.floatValue() / userCreateNum
                        .floatValue()));
                mysqlSmt_realtime.addBatch();
            }
            // The main table is executed and committed before the realtime batch runs, so if the
            // realtime step throws, the main table's commit has already been called.
            mysqlSmt.executeBatch();
            mysqlSmt.getConnection().commit();

            mysqlSmt_realtime.executeBatch();
            mysqlSmt_realtime.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            this.closeAllConnection(mysqlSmt, mysqlSmt_realtime, bigStatement, totalCreateResultSet, loginUser);
        }
    }

    /**
     * Accepts any trimmed string that BigDecimal parses; anything else raises
     * IllegalArgumentException carrying the parse error.
     */
    private static void checkTimezone(String timezone) {
        try {
            new BigDecimal(timezone.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid timezone: " + timezone, e);
        }
    }

    /**
     * @param args 0:day; 1:statementId; 2:timezone
     */
    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a day that DateUtil.getDay can parse;
        // otherwise it returns silently.
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                UserSevenLeft userSevenLeft = new UserSevenLeft();
                userSevenLeft.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
