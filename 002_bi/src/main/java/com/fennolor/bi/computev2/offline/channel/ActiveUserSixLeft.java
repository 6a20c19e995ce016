/*
 * Computes a per-channel active-user retention figure between a day and the day five days later,
 * using Kudu queries, and stores it in the MySQL table active_user_six_left. A first query counts
 * each channel's distinct active users on the earlier day. A second query counts how many of those
 * same users were also active in the same channel on the computing day. ComputeUtil merges both
 * counts into one channel-keyed map of beans, and each bean becomes one insert row.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveUserSixLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String jobId, String tz) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, jobId, tz);
        PreparedStatement mysqlStatement = null;
        Statement kuduStatement = null;
        ResultSet kuduResultSet = null;
        ResultSet kuduResultSet2 = null;
        TimeUtil timeUtil = new TimeUtil();
        // keep the computing day; from here on "day" is the active day five days before it
        String curDay = day;
        // A run for computing day D writes its rows under day D-5, not D, so the delete and insert
        // below both use this shifted value while curDay is only used for the later side of the
        // join.
        day = DateUtil.getFewDaysAgoString(day, -5);

        //exit if earlier than the open date
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            // remove_userid
            String after_filter = "";
            String currRmidSql = "";
            // When the remove_userid setting is "true", users listed in remove_userid_kudu with
            // usertype 1 from the open date on are excluded by a left join plus "c.userid is
            // null"; otherwise both fragments stay empty and no filtering happens.
            if (remove_userid != null && remove_userid.equals("true")) {
                after_filter = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
                currRmidSql = " and c.userid is null ";
            }

            // 执行kudu查询
            kuduStatement = getBigDataStatement(jobId);
            // Gives the base of the ratio: distinct active users per channel on the earlier day,
            // with removed users filtered out when that is enabled.
            String fSql = "select a.channel, count(distinct a.userid) from dayuseractive a" + after_filter
                    + " where a.dt = '" + day + "' " + "and a.timezone=" + tz
                    + currRmidSql + " group by a.channel";
            kuduResultSet = kuduStatement.executeQuery(fSql);
            // 获取(以渠道为key)活跃用户数 map
            Map<String, UserDayLeftBean> beanMap = new HashMap<>();
            // Fills beanMap with one bean per channel that holds this base count, which the
            // retained count is then added to.
            ComputeUtil.computeLeftUserCreateNum(kuduResultSet, beanMap);

            // A user counts as retained only if the user was active on both days in the same
            // channel, because the join matches on userid and channel together; the removal filter
            // is applied only to the earlier day, and the inner join then drops removed users from
            // the result.
            kuduResultSet2 = kuduStatement.executeQuery("select a.channel," + "count(distinct a.userid) from "
                    + "(select distinct a.channel, a.userid from dayuseractive a " + after_filter
                    + " where a.dt = '" + day + "' " + "and a.timezone=" + tz
                    + currRmidSql + ") as a inner join (select distinct channel,userid from dayuseractive where dt = '"
                    + curDay + "' and timezone=" + tz +
                    ") b on a.userid = b.userid and a.channel = b.channel group by a.channel order by a.channel");
            // 获取(以渠道为key)留存用户数 map
            ComputeUtil.computeLeftLoginUserNum(kuduResultSet2, beanMap);

            // 执行mysql delete和insert
            mysqlStatement = getMysqlStatement(
                    "insert into active_user_six_left (day,timezone,serverid,channelid,platformid,beforenum,afternum,active_user_six_left) values (?," + tz + ",'0',?,'0',?,?,?)");
            // The delete is limited to channel-level rows (channelid != '0', serverid and
            // platformid '0') for this day and timezone, which are the same rows the insert
            // writes.
            String delSql =
                    "delete from active_user_six_left where day = '" + day + "' " + "and serverid = '0' and platformid = '0' and channelid != '0' and timezone=" + tz + "";
            mysqlStatement.addBatch(delSql);

            // Every row gets the same day value, the midnight time of the shifted day as parsed by
            // DateUtil.
            Timestamp daySt = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : beanMap.entrySet()) {
                UserDayLeftBean userDayLeftBean = entry.getValue();
                mysqlStatement.setTimestamp(1, daySt);
                mysqlStatement.setString(2, userDayLeftBean.getId());
                mysqlStatement.setInt(3, userDayLeftBean.getUserCreateNum());
                mysqlStatement.setInt(4, userDayLeftBean.getLoginUserNum());
                // The retention value comes from the bean as computed by UserDayLeftBean and is
                // stored next to the two counts it is based on.
                mysqlStatement.setFloat(5, userDayLeftBean.getDayLeft());
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // The finally block releases both statements and both result sets even when a query or
            // the batch throws.
            closeAllConnection(mysqlStatement, kuduStatement, kuduResultSet, kuduResultSet2);
        }
    }

    /**
     * Expects exactly three arguments (day, job id, timezone offset) and does nothing when the
     * count is wrong or the day cannot be parsed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new ActiveUserSixLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
