/*
 * Computes, for characters created on one day, how their logins spread over that day and the six
 * days after it, and stores the result in user_seven_login_percent. For each of seven active days
 * it joins the creation table with that day's active users and counts, in one map, how often each
 * server/user/tag bean comes back. ComputeUtil folds those counts into UserDayLoginPercentBean
 * values, whose two- and three-login counts and tag value fill each row. The rows go into one
 * batch that first deletes the earlier rows for the same creation day and timezone, and the batch
 * is then committed.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLoginPercentBean;
import com.fennolor.bi.model.UserLoginPercentBean;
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

public class UserSevenLoginPercent extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Offset in days back from day to the creation day. With day as D, createDay is D-6 and the
     * loop covers D-6 through D, seven active days.
     */
    private int beforeDay = 6;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        // Rejects a null or non-numeric timezone up front, before it is spliced unquoted into the
        // query and insert text.
        requireNumericTimezone(timezone);

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet;

        String createDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
        Map<UserLoginPercentBean, Integer> baseMap = new HashMap<>();

        try {
            bigDataStatement = getBigDataStatement(statementId);
            // i runs from 6 down to 0, so the first pass uses createDay itself as the active day.
            for (int i = beforeDay; i >= 0; i--) {
                String activeDay = DateUtil.getFewDaysAgoString(day, -i);
                resultSet = bigDataStatement.executeQuery("select distinct uc.serverid,uc.userid,uc.tagvalue from totalusercreate uc , (select distinct serverid,userid from dayuseractive where dt = '" + activeDay + "' and timezone = " + timezone + ") ul where uc.dt = '" + createDay + "' and uc.timezone = " + timezone + " and uc.userid = ul.userid and uc.serverid = ul.serverid and uc.platform = 0 and uc.serverid != 0 and uc.channel = '0'");
                while (resultSet.next()) {
                    UserLoginPercentBean userLoginPercentBean = new UserLoginPercentBean(resultSet.getString(1), resultSet.getString(2), resultSet.getString(3));
                    Integer loginNum = baseMap.get(userLoginPercentBean);
                    // A key seen again on a later pass is raised by one and a first sighting
                    // stores 1, so the value counts the passes on which an equal bean was
                    // returned.
                    baseMap.put(userLoginPercentBean, null == loginNum ? 1 : loginNum + 1);
                }
                resultSet.close();
            }

            Map<String, UserDayLoginPercentBean> userLoginPercentBeanMap = ComputeUtil.computeUserDayLoginPercent(baseMap);

            // timezone is written into the VALUES text, which leaves six placeholders: day, tag
            // value, server id, two-login count, three-login count and ratio.
            mysqlStatement = getMysqlStatement("insert into user_seven_login_percent (day,timezone,tagvalue,serverid,two_login_times,three_login_times,user_seven_login_percent) values (?," + timezone + ",?,?,?,?,?)");
            // The delete is queued ahead of the inserts in the same batch, so a rerun for the same
            // creation day and timezone replaces the earlier rows instead of adding to them.
            mysqlStatement.addBatch("delete from user_seven_login_percent where day = '" + createDay + "' and timezone = " + timezone + " and platformid = '0' and channelid = '0' and serverid != '0'");

            // Rows are stamped with the creation day, not the run day, which matches the delete
            // above.
            Timestamp mysqlDay = new Timestamp(DateUtil.getDay(createDay).getTime());
            for (Map.Entry<String, UserDayLoginPercentBean> map : userLoginPercentBeanMap.entrySet()) {
                UserDayLoginPercentBean userDayLoginPercentBean = map.getValue();
                Integer twoLoginTimes = userDayLoginPercentBean.getTwoLoginTimes();
                Integer threeLoginTimes = userDayLoginPercentBean.getThreeLoginTimes();

                mysqlStatement.setTimestamp(1, mysqlDay);
                mysqlStatement.setString(2, userDayLoginPercentBean.getTagvalue());
                mysqlStatement.setString(3, userDayLoginPercentBean.getId());
                mysqlStatement.setInt(4, twoLoginTimes);
                mysqlStatement.setInt(5, threeLoginTimes);

                // 防止为0的情况
                if (twoLoginTimes == 0 || threeLoginTimes == 0) {
                    mysqlStatement.setFloat(6, 0);
                } else {
                    // Example: 10 three-login and 40 two-login users give 10 / 40 = 0.25.
                    mysqlStatement.setFloat(6, (float) threeLoginTimes / twoLoginTimes);
                }
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Commits on the statement's connection after the whole batch has run. If anything
            // throws, the finally block still closes both statements.
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement);
        }
    }

    private static void requireNumericTimezone(String timezone) {
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("invalid timezone: " + timezone, e);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a first argument that DateUtil parses as a
        // day; otherwise it does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserSevenLoginPercent().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
