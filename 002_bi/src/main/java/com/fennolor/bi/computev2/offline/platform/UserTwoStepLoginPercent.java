/*
 * Measures login persistence for users created thirteen days before the run day, per platform and
 * tag value. Their active days in the first week are counted, and ComputeUtil derives a second map
 * from those counts. That map's users then have their second-week active days added. ComputeUtil
 * folds the result into beans holding first- and second-week numbers, which are stored with their
 * ratio in user_two_step_login_percent. Both weeks use the same join of totalusercreate with one
 * day's dayuseractive users, with one query per day on a single Statement.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserLoginBean;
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
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserTwoStepLoginPercent extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * valueDay is the run day minus 13. Days 13 to 7 before the run day form the first week, which
     * includes the creation day itself, and days 6 to 0 form the second.
     */
    private int beforeDay = 13;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement insertStatement = null;
        Statement statement = null;
        String valueDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
        // Records, for each platform/user/tag triple, on how many first-week days it appeared
        // active.
        Map<UserLoginPercentBean, Integer> userLoginMap = new HashMap<>();
        try {
            timezone = toNumericLiteral(timezone);
            statement = getBigDataStatement(statementId);

            // For run day D, i runs 13 down to 7, covering D-13 (the creation day) through D-7,
            // seven queries in all.
            for (int i = beforeDay; i >= 7; i--) {
                String curDay = DateUtil.getFewDaysAgoString(day, -i);
                String sql = "select distinct uc.platform,uc.userid,uc.tagvalue from totalusercreate uc , "
                        + "(select distinct userid from dayuseractive where dt = '" + curDay + "'"
                        + " and timezone = " + timezone + ") ul where uc.userid = ul.userid and uc.dt = '"
                        + valueDay + "' and uc.timezone = " + timezone + " and uc.platform != 0"
                        + " and uc.serverid = 0 and uc.channel = '0'";
                // Each ResultSet is closed before the loop issues the next query on the same
                // Statement.
                ResultSet rs1 = statement.executeQuery(sql);
                while (rs1.next()) {
                    UserLoginPercentBean bean = new UserLoginPercentBean(rs1.getString(1), rs1.getString(2), rs1.getString(3));
                    Integer times = userLoginMap.get(bean);
                    // The first active day stores 1 and each later one adds 1, so a triple active
                    // on all seven days ends at 7.
                    if (null == times) {
                        userLoginMap.put(bean, 1);
                    } else {
                        userLoginMap.put(bean, times + 1);
                    }
                }
                rs1.close();
            }
            Map<UserLoginPercentBean, Integer> threeTimesMap = ComputeUtil.computeUserLoginThreeTimesBySCP(userLoginMap);

            // Second week: D-6 through D, again seven days.
            for (int i = 6; i >= 0; i--) {
                String curDay = DateUtil.getFewDaysAgoString(day, -i);
                String sql = "select distinct uc.platform, uc.userid, uc.tagvalue from totalusercreate uc , "
                        + "(select distinct userid from dayuseractive where dt = '" + curDay + "'"
                        + " and timezone = " + timezone + ") ul where uc.userid = ul.userid and uc.dt = '"
                        + valueDay + "' and uc.timezone = " + timezone + " and uc.platform != 0"
                        + " and uc.serverid = 0 and uc.channel = '0'";
                ResultSet rs2 = statement.executeQuery(sql);
                while (rs2.next()) {
                    UserLoginPercentBean bean = new UserLoginPercentBean(rs2.getString(1), rs2.getString(2), rs2.getString(3));
                    Integer times = threeTimesMap.get(bean);
                    // Only keys already present with a non-negative count are incremented, once
                    // per active day. Triples missing from threeTimesMap are ignored, so no new
                    // keys are added.
                    if (null != times && times >= 0) {
                        threeTimesMap.put(bean, times + 1);
                    }
                }
                rs2.close();
            }
            Map twoStepResultMap = ComputeUtil.computeUserTwoStepLoginPercent(threeTimesMap);

            insertStatement = getMysqlStatement("insert into user_two_step_login_percent "
                    + "(day,timezone,tagvalue,platformid,first_week_three_login_num,second_week_one_login_num,login_percent) values "
                    + "(?," + timezone + ",?,?,?,?,?)");

            String deleteSql = "delete from user_two_step_login_percent where day = '" + valueDay + "'"
                    + " and timezone = " + timezone + " and serverid = '0' and channelid = '0'"
                    + " and platformid != '0'";
            // Unlike the inserts, the delete is not batched. It targets this creation day and
            // timezone with platformid != '0'.
            insertStatement.execute(deleteSql);

            // Rows carry the creation day valueDay as their day.
            Timestamp ts = new Timestamp(DateUtil.getDay(valueDay).getTime());
            for (Map.Entry entry : (Set<Map.Entry>) twoStepResultMap.entrySet()) {
                UserLoginBean bean = (UserLoginBean) entry.getValue();
                Integer firstWeekThreeTimes = bean.getFirstLoginTimes();
                Integer secondWeekOneTimes = bean.getSecondLoginTimes();
                insertStatement.setTimestamp(1, ts);
                insertStatement.setString(2, bean.getTagvalue());
                insertStatement.setString(3, bean.getId());
                insertStatement.setInt(4, firstWeekThreeTimes);
                insertStatement.setInt(5, secondWeekOneTimes);
                // A zero on either side stores 0, which also avoids dividing by zero. Otherwise
                // the ratio is second over first, e.g. 10 second-week over 40 first-week gives
                // 0.25.
                if (firstWeekThreeTimes == 0 || secondWeekOneTimes == 0) {
                    insertStatement.setFloat(6, 0);
                } else {
                    insertStatement.setFloat(6, secondWeekOneTimes.floatValue() / firstWeekThreeTimes);
                }
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertStatement, statement);
        }
    }

    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a day that getDay can parse; otherwise it
        // does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserTwoStepLoginPercent().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
