/*
 * Measures how often users created on dayBefore come back over a seven-date window, for one
 * timezone at the all-zero platform, server and channel level. For each date in the window it
 * queries which cohort users had activity and tallies, per user, the number of active dates.
 * ComputeUtil turns that tally into a bean with two-times and three-times counts. Their ratio
 * replaces the row for the cohort date in user_seven_login_percent.
 */
package com.fennolor.bi.compute_timezone.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLoginPercentBean;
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
 * @ClassName: UserSevenLoginPercent
 * @Description: 七日登陆次数分布
 */
public class UserSevenLoginPercent extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * 6 makes the window seven dates, offsets -6 through 0, starting on the creation date itself.
     */
    private int beforeDay = 6;

    @Override
    public void selectAndInsertMysql(String day, String dbId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dbId, timezone);
        checkTimezone(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlSmt = null;
        @SuppressWarnings("resource")
        Statement bigStatement = null;

        String dayBefore = DateUtil.getFewDaysAgoString(day, -beforeDay);

        // 初始化用户登录次数hashmap
        Map<String, Integer> userLoginTimesMap = new HashMap<String, Integer>();

        try {
            bigStatement = getBigDataStatement(dbId);

            // Starts at i = beforeDay, so day1 first equals dayBefore and creation-day activity
            // counts toward the tally.
            for (int i = beforeDay; i >= 0; i--) {
                String day1 = DateUtil.getFewDaysAgoString(day, -i);
                // 登录用户信息
                String loginUserSql = "select distinct a.userid from (select distinct userid from totalusercreate where"
                        + " dt = '" + dayBefore + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 "
                        + "and channel = '0') as a left join " + "(select distinct userid from dayuseractive where dt "
                        + "= '" + day1 + "' " + "and timezone = " + timezone + ") b on a.userid = " + "b.userid where b"
                        + ".userid is not null";
                ResultSet loginUser = bigStatement.executeQuery(loginUserSql);
                while (loginUser.next()) {
                    // 更新活跃用户信息
                    String userID = loginUser.getString(1);
                    Integer userLoginTimes = userLoginTimesMap.get(userID);
                    // Each query returns distinct ids, so a user gains at most one per date.
                    // Example: a user active on the creation date, the third date and day ends
                    // with 3.
                    userLoginTimesMap.put(userID, null == userLoginTimes ? 1 : ++userLoginTimes);
                }
                loginUser.close();
            }

            // 计算指标
            UserDayLoginPercentBean userDayLoginPercentByAll = ComputeUtil.computeUserDayLoginPercentByAll
                    (userLoginTimesMap);
            String sql = "insert into user_seven_login_percent (day,timezone,serverid,channelid,platformid,"
                    + "two_login_times,three_login_times,user_seven_login_percent) values (?," + timezone + ",?,?," +
                    "?,?,?,?)";
            mysqlSmt = getMysqlStatement(sql);
            mysqlSmt.addBatch("delete from user_seven_login_percent where day = '" + dayBefore + "' and " +
                    "timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(dayBefore).getTime());
            // When the two-times count is 0 nothing is inserted and only the delete runs.
            if (userDayLoginPercentByAll.getTwoLoginTimes() > 0) {
                Integer twoLoginTimes = userDayLoginPercentByAll.getTwoLoginTimes();
                Integer threeLoginTimes = userDayLoginPercentByAll.getThreeLoginTimes();
                mysqlSmt.setTimestamp(1, timestamp);
                mysqlSmt.setString(2, "0");
                mysqlSmt.setString(3, "0");
                mysqlSmt.setString(4, "0");
                mysqlSmt.setInt(5, twoLoginTimes);
                mysqlSmt.setInt(6, threeLoginTimes);
                if (twoLoginTimes != 0 && threeLoginTimes != 0) {
                    // Example: 40 two-times users and 10 three-times users store 10f / 40f = 0.25;
                    // unlike the other jobs, this ratio is not passed through retainFourDecimal.
                    mysqlSmt.setFloat(7, (float) threeLoginTimes / (float) twoLoginTimes);
                } else {
                    // A zero three-times count stores 0.
                    mysqlSmt.setFloat(7, 0);
                }
                mysqlSmt.addBatch();
            }
            mysqlSmt.executeBatch();
            mysqlSmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            this.closeAllConnection(mysqlSmt, bigStatement);
        }
    }

    /**
     * Rejects a non-numeric timezone before it is used in any SQL string.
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
        // Does nothing unless given exactly day, database id and timezone, with a parseable day.
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                UserSevenLoginPercent userSevenLoginPercent = new UserSevenLoginPercent();
                userSevenLoginPercent.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
