/*
 * Computes the seven-day loss rate for users created on dayBefore in one timezone at the all-zero
 * platform, server and channel level. It loads the cohort into a set and removes every user found
 * in dayuseractive on any of the seven following dates. The remaining size, divided by the cohort
 * count, replaces the date's row in user_seven_loss. The cohort count and the cohort set come from
 * the same filter on totalusercreate.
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
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: UserSevenLoss
 * @Description: 7日流失用户
 */
public class UserSevenLoss extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * 7 puts the cohort at offset -7 and the checked dates at offsets -6 through 0, so activity on
     * the creation day itself never counts as a return.
     */
    private int beforeDay = 7;

    @Override
    public void selectAndInsertMysql(String day, String dbId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dbId, timezone);
        checkTimezone(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlSmt = null;
        @SuppressWarnings("resource")
        Statement bigStatement = null;
        ResultSet totalCreateResultSet = null;
        ResultSet loginUser = null;

        String dayBefore = DateUtil.getFewDaysAgoString(day, -beforeDay);

        try {
            bigStatement = getBigDataStatement(dbId);
            // 查询总创建用户数
            String totalCreateSql = "select count(distinct userid) from totalusercreate where dt = '" + dayBefore + "' "
                    + "and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0'";
            totalCreateResultSet = bigStatement.executeQuery(totalCreateSql);
            Integer userCreateNum = 0;
            while (totalCreateResultSet.next()) {
                // The count query yields one row; if none comes back, the count stays 0 and the
                // insert is skipped.
                userCreateNum = totalCreateResultSet.getInt(1);
            }
            // 查询当天创建的所有用户
            String loginUserSql = "select distinct userid from totalusercreate where dt = '" + dayBefore + "' "
                    + "and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0'";
            loginUser = bigStatement.executeQuery(loginUserSql);
            // 初始化流失用户集合
            Set<String> userLossSet = new HashSet<String>();
            while (loginUser.next()) {
                userLossSet.add(loginUser.getString(1));
            }

            // 筛选真正流失的用户
            for (int i = beforeDay - 1; i >= 0; i--) {
                String day1 = DateUtil.getFewDaysAgoString(day, -i);
                // 登录用户信息
                String loginUserSql1 = "select distinct a.userid from (select distinct userid from totalusercreate where"
                        + " dt = '" + dayBefore + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 "
                        + "and channel = '0') as a left join " + "(select distinct userid from dayuseractive where dt "
                        + "= '" + day1 + "' " + "and timezone = " + timezone + ") b on a.userid = " + "b.userid where b"
                        + ".userid is not null";
                ResultSet loginUser1 = bigStatement.executeQuery(loginUserSql1);
                while (loginUser1.next()) {
                    // 删除活跃用户数据
                    userLossSet.remove(loginUser1.getString(1));
                }
                // Each day's result set is closed here because closeAllConnection receives only
                // the first two.
                loginUser1.close();
            }

            // What remains is the set of cohort users seen on none of the seven dates.
            Integer unloginUserNum = userLossSet.size();

            // 计算指标
            String sql = "insert into user_seven_loss (day,timezone,serverid,channelid,platformid,usercreatenum,"
                    + "unloginusernum,user_seven_loss) values (?," + timezone + ",?,?,?,?,?,?)";
            mysqlSmt = getMysqlStatement(sql);
            mysqlSmt.addBatch("delete from user_seven_loss where day = '" + dayBefore + "' and timezone = "
                    + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(dayBefore).getTime());
            // With zero created users only the delete runs, so the date keeps no row instead of
            // dividing by zero.
            if (userCreateNum > 0) {
                mysqlSmt.setTimestamp(1, timestamp);
                mysqlSmt.setString(2, "0");
                mysqlSmt.setString(3, "0");
                mysqlSmt.setString(4, "0");
                mysqlSmt.setInt(5, userCreateNum);
                mysqlSmt.setInt(6, unloginUserNum);
                // Example: 500 created and 40 never seen gives 40f / 500f = 0.08 before
                // retainFourDecimal.
                mysqlSmt.setFloat(7, ComputeUtil.retainFourDecimal(unloginUserNum.floatValue() / userCreateNum
                        .floatValue()));
                mysqlSmt.addBatch();
            }
            mysqlSmt.executeBatch();
            mysqlSmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            this.closeAllConnection(mysqlSmt, bigStatement, totalCreateResultSet, loginUser);
        }
    }

    /**
     * Rejects a non-numeric timezone, wrapping the parse error in IllegalArgumentException.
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
        // Runs only with exactly three arguments and a day that DateUtil.getDay can parse.
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                UserSevenLoss userSevenLoss = new UserSevenLoss();
                userSevenLoss.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
