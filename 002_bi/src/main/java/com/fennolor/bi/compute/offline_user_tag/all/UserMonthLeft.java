/*
 * Computes per-tag retention for the combined slice (platform 0, server 0, channel '0') and writes
 * it to user_month_left_tag. The cohort day comes from the run date with offset -29. ComputeUtil
 * gathers two counts into one tag-keyed map: users created on that day per tag, and those of them
 * who are active on the run date. Each map entry becomes one row dated with the cohort day. The
 * rows already stored for that day are deleted first in the same batch, so repeated runs do not
 * pile up duplicates.
 */
package com.fennolor.bi.compute.offline_user_tag.all;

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

public class UserMonthLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String date, String bigDataKey) throws Exception {
        LOGGER.info("start, day={}, statementId={}", date, bigDataKey);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlPrepareStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet = null;
        ResultSet bigDataResultSet2 = null;

        // Named day, but it holds the cohort date string. The variable date keeps the run date and
        // is used only to select activity.
        String day = DateUtil.getFewDaysAgoString(date, -29);

        try {
            String sql;
            bigDataStatement = getBigDataStatement(bigDataKey);

            sql = "select tagvalue,count(distinct userid) from tagtotalusercreate where dt = '"
                    + day
                    + "' and platform = 0 and serverid = 0 and channel = '0' group by tagvalue";
            bigDataResultSet = bigDataStatement.executeQuery(sql);
            Map<String, UserDayLeftBean> map = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(bigDataResultSet, map);
            // The left join plus b.userid is not null acts as an inner join. Only users created on
            // day who appear in tagdayuseractive on date are counted, grouped by the active-day
            // tag.
            sql = "select b.tagvalue,count(distinct a.userid) "
                + "from (select distinct userid from totalusercreate where dt = '"
                + day
                + "' and platform = 0 "
                + "and serverid = 0 and channel = '0') as a left join (select DISTINCT userid,tagvalue "
                + "from tagdayuseractive where dt = '"
                + date
                + "') as b on a.userid = b.userid where b.userid is not null group by "
                + "b.tagvalue";
            bigDataResultSet2 = bigDataStatement.executeQuery(sql);
            ComputeUtil.computeLeftLoginUserNum(bigDataResultSet2, map);
            sql =
                    "insert into user_month_left_tag (day,serverid,channelid,platformid,"
                        + "tagvalue,usercreatenum,loginusernum,user_left_rate) values (?,?,?,?,?,?,?,?)";
            mysqlPrepareStatement = getMysqlStatement(sql);

            sql =
                    "delete from user_month_left_tag where day = '"
                        + day
                        + "' and serverid = '0'"
                        + " and channelid = '0' and platformid = '0'";
            // Plain SQL added to the prepared statement's batch. It runs before the parameterised
            // inserts when executeBatch is called.
            mysqlPrepareStatement.addBatch(sql);

            // Converted once outside the loop, because every inserted row shares the cohort day.
            Timestamp date1 = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<String, UserDayLeftBean> stringUserDayLeftBeanEntry : map.entrySet()) {
                UserDayLeftBean userDayLeftBean = stringUserDayLeftBeanEntry.getValue();
                mysqlPrepareStatement.setTimestamp(1, date1);
                mysqlPrepareStatement.setString(2, "0");
                mysqlPrepareStatement.setString(3, "0");
                mysqlPrepareStatement.setString(4, "0");
                mysqlPrepareStatement.setString(5, userDayLeftBean.getId());
                mysqlPrepareStatement.setInt(6, userDayLeftBean.getUserCreateNum());
                mysqlPrepareStatement.setInt(7, userDayLeftBean.getLoginUserNum());
                mysqlPrepareStatement.setFloat(8, userDayLeftBean.getDayLeft());
                mysqlPrepareStatement.addBatch();
            }
            mysqlPrepareStatement.executeBatch();
            mysqlPrepareStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Releases both result sets and both statements even if a query or the batch fails.
            closeAllConnection(mysqlPrepareStatement, bigDataStatement, bigDataResultSet, bigDataResultSet2);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly two arguments and a date that DateUtil can parse; anything else returns
        // without doing any work.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new UserMonthLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
