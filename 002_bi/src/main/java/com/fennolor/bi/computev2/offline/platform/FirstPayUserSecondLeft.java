/*
 * Counts, per platform, the users in payuser on the day before day and how many of them are active
 * again on day, then writes both counts and a rate to firstpay_user_second_left. Two queries run
 * on one big-data statement, and ComputeUtil folds both result sets into one map keyed by
 * platform. Each map entry becomes one inserted MySQL row, batched after a delete for the same
 * cohort day and tz and then committed.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 首付用户二日留存率
 */
public class FirstPayUserSecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * day is the day whose activity is checked, while the payer cohort comes from computeDay; tz
     * is pasted into every query and into the insert's VALUES as a literal, so it must be text the
     * SQL accepts as a value.
     */
    @Override
    public void selectAndInsertMysql(String day, String hive, String tz) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, hive, tz);

        TimeUtil tu = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement1 = null;
        ResultSet result1 = null;
        ResultSet result2 = null;
        // With day D the offset -1 gives D-1, the cohort day.
        String computeDay = DateUtil.getFewDaysAgoString(day, -1);
        // A rejected computeDay returns before any query, so nothing is deleted or written.
        if (!DateUtil.isOpenedDate(computeDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            statement1 = getBigDataStatement(hive);
            // 首日
            result1 = statement1
                    .executeQuery("select platform,count(distinct userid) from payuser where dt= '" + computeDay + "' and "
                            + "timezone=" + tz + " and platform != 0 and " + "serverid = 0 and channel = '0' group by "
                            + "platform " + "order by platform");

            //初始化返回结构，输入为上面的sql 
            Map<String, UserDayLeftBean> userMap = new HashMap<String, UserDayLeftBean>();
            // result1 must be fully read here, because the next query on the same Statement closes
            // any ResultSet it still has open. That query keeps only payers whose userid is also
            // in dayuseractive on day: the left join plus the b.userid is not null filter acts as
            // an inner join.
            ComputeUtil.computeLeftUserCreateNum(result1, userMap);

            // 第二天
            result2 = statement1
                    .executeQuery("select a.platform,count(distinct a.userid) from (select distinct platform,userid from "
                            + "payuser where dt= '" + computeDay + "' and timezone=" + tz + " and platform != 0 and "
                            + "serverid = 0 and channel = '0') as a left join (select distinct userid from dayuseractive "
                            + "where dt = '" + day + "' and timezone=" + tz + " and platform != 0) b on a.userid = b.userid "
                            + "where b.userid is not null group by a.platform");
            // 计算返回
            ComputeUtil.computeLeftLoginUserNum(result2, userMap);
            // 插入
            preparedStatement = getMysqlStatement(
                    "insert into firstpay_user_second_left (day,timezone,platformid," + "beforenum,afternum,"
                            + "firstpay_user_second_left) values (?," + tz + ",?,?,?,?)");
            // 插入详单
            preparedStatement
                    .addBatch("delete from firstpay_user_second_left where day = '" + computeDay + "' and "
                            + "serverid = '0' and channelid = '0' and " + "platformid != '0' and timezone=" + tz + "");
            // Every row stores computeDay, the cohort day, not the day of activity.
            java.sql.Timestamp dayval = new java.sql.Timestamp(DateUtil.getDay(computeDay).getTime());
            // HashMap order is unspecified. Per the insert's column list, getUserCreateNum fills
            // beforenum and getLoginUserNum fills afternum.
            for (Map.Entry<String, UserDayLeftBean> entry : userMap.entrySet()) {
                UserDayLeftBean userDayLeft = entry.getValue();
                preparedStatement.setTimestamp(1, dayval);
                preparedStatement.setString(2, userDayLeft.getId());
                preparedStatement.setInt(3, userDayLeft.getUserCreateNum());
                preparedStatement.setInt(4, userDayLeft.getLoginUserNum());
                preparedStatement.setFloat(5, userDayLeft.getDayLeft());
                preparedStatement.addBatch();
            }
            // The delete added with addBatch(String) is first in the batch, so it runs ahead of
            // the inserts.
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, statement1, result1, result2);
        }
    }

    /**
     * Needs day, statement id and timezone; with another argument count, or a day that
     * DateUtil.getDay returns null for, it does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new FirstPayUserSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
