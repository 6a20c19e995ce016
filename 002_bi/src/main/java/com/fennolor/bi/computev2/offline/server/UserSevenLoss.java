/*
 * Finds, per server, how many characters created seven days before the given day never logged in
 * on any of the following seven days, and stores those counts in user_seven_loss. A first query
 * counts distinct creators per server, and ComputeUtil puts those counts into a map. A second
 * query loads every created (server, user) pair into a set, and seven active-day queries strip out
 * anyone found active. ComputeUtil then adds the remaining per-server counts to the same map. Its
 * entries become the rows of one batch that first deletes the day's earlier rows and is then
 * committed.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLossBean;
import com.fennolor.bi.model.UserLossBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSevenLoss extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * With day as D, createDay is D-7 and the removal loop checks D-6 through D, so activity on
     * the creation day itself never removes a user.
     */
    private int beforeDay = 7;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        requireNumericTimezone(timezone);

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet1 = null;
        ResultSet resultSet2 = null;

        String createDay = DateUtil.getFewDaysAgoString(day, -beforeDay);

        try {
            bigDataStatement = getBigDataStatement(statementId);
            // 每个服的创角id数
            resultSet1 = bigDataStatement.executeQuery("select serverid,count(distinct userid) from totalusercreate where dt = '" + createDay + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0' group by serverid");
            Map<String, UserDayLossBean> baseMap = new HashMap<>();
            // baseMap is keyed by string and filled by ComputeUtil from this result. Each entry in
            // it later becomes one inserted row.
            ComputeUtil.computeLossUserCreateNum(resultSet1, baseMap);

            // 当天创角的全部用户ID
            resultSet2 = bigDataStatement.executeQuery("select distinct serverid,userid from totalusercreate where dt = '" + createDay + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0'");
            // A HashSet is used so that each removal below works by equality with a newly built
            // bean.
            Set<UserLossBean> totalUserSet = new HashSet<>();
            while (resultSet2.next()) {
                UserLossBean userLossBean = new UserLossBean(resultSet2.getString(1), resultSet2.getString(2));
                totalUserSet.add(userLossBean);
            }

            // 去掉之后几天内登录过的用户，剩下的为流失用户
            for (int i = beforeDay - 1; i >= 0; i--) {
                String activeDay = DateUtil.getFewDaysAgoString(day, -i);
                ResultSet resultSet3 = bigDataStatement.executeQuery("select distinct uc.serverid,uc.userid from totalusercreate uc , (select distinct serverid,userid from dayuseractive where dt = '" + activeDay + "' and timezone = " + timezone + ") ul where uc.dt = '" + createDay + "' and uc.timezone = " + timezone + " and uc.userid = ul.userid and uc.serverid = ul.serverid and uc.platform = 0 and uc.serverid != 0 and uc.channel = '0'");
                while (resultSet3.next()) {
                    UserLossBean userLossBean = new UserLossBean(resultSet3.getString(1), resultSet3.getString(2));
                    // Removing a pair that an earlier day already took out does nothing, so a user
                    // active on several days is subtracted only once.
                    totalUserSet.remove(userLossBean);
                }
                // Closed on each pass, because this per-iteration set is not among those handed to
                // closeAllConnection.
                resultSet3.close();
            }
            ComputeUtil.computeLossUnLoginUserNum(totalUserSet, baseMap);

            mysqlStatement = getMysqlStatement("insert into user_seven_loss (day,timezone,serverid,usercreatenum,unloginusernum,user_seven_loss) values (?," + timezone + ",?,?,?,?)");
            // Queued ahead of the inserts, so a rerun for the same creation day and timezone
            // replaces the earlier rows instead of duplicating them.
            mysqlStatement.addBatch("delete from user_seven_loss where day = '" + createDay + "' and timezone = " + timezone + " and platformid = '0' and channelid = '0' and serverid != '0'");

            // Rows are stamped with the creation day rather than the run day, which matches the
            // delete.
            Timestamp mysqlDay = new Timestamp(DateUtil.getDay(createDay).getTime());
            for (Map.Entry<String, UserDayLossBean> map : baseMap.entrySet()) {
                UserDayLossBean userDayLossBean = map.getValue();
                mysqlStatement.setTimestamp(1, mysqlDay);
                mysqlStatement.setString(2, userDayLossBean.getId());
                mysqlStatement.setInt(3, userDayLossBean.getUserCreateNum());
                mysqlStatement.setInt(4, userDayLossBean.getUnLoginUserNum());
                // The loss value is read from the bean as ComputeUtil filled it; it is not
                // computed in this class.
                mysqlStatement.setFloat(5, userDayLossBean.getDayLoss());
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet1, resultSet2);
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
        // Runs only with exactly three arguments and a first argument that parses as a day;
        // otherwise it exits silently.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserSevenLoss().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
