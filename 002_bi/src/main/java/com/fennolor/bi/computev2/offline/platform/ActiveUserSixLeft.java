/*
 * Computes, for each platform, how many users active five days before the given day were active
 * again on that day, and writes those counts with a retention value to active_user_six_left. Two
 * big-data queries run in order and share one map keyed by platform. The first fills each
 * platform's base count, and the second adds its returning count. The rows are then batched into
 * MySQL behind a delete for the same cohort day, and committed.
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
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 到第 6 天留存
 * to_mysql: active_user_six_left
 */
public class ActiveUserSixLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet1= null;
        ResultSet bigDataResultSet2= null;

        // A negative offset moves backward, so day D gives searchDay D-5, the cohort day whose
        // users are tracked.
        String searchDay = DateUtil.getFewDaysAgoString(day, -5);
        // Returning here comes before any statement is opened, so the finally block has nothing to
        // close.
        if(!DateUtil.isOpenedDate(searchDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            String kuduRemoveTable = "";
            String whereSql = "";
            // When the inherited remove_userid flag is "true", a left join to remove_userid_kudu
            // plus "c.userid is null" drops every cohort user listed there with usertype 1 since
            // the open date. Any other value, null included, leaves both fragments empty.
            if(remove_userid != null && remove_userid.equals("true")) {
                kuduRemoveTable = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate
                        + "' and c.usertype = 1 ";
                whereSql = " and c.userid is null ";
            }
            bigDataStatement = getBigDataStatement(statementId);

            // Base count per platform: distinct users active on searchDay in this timezone, minus
            // removed users. It becomes beforenum.
            bigDataResultSet1 = bigDataStatement.executeQuery("select a.platform, count(distinct a.userid) from dayuseractive a "
                    + kuduRemoveTable + " where a.dt = '" + searchDay + "' and a.timezone=" + timezone
                    + whereSql + " group by a.platform");

            Map<String, UserDayLeftBean> hashMap = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(bigDataResultSet1, hashMap);

            // Returning count per platform: the filtered searchDay users who were also active on
            // day on the same platform. For example, if platform 1 had 100 users on D-5 and 30 of
            // them on D, this yields 30 against the base of 100.
            bigDataResultSet2 = bigDataStatement.executeQuery("select a.platform,count(distinct a.userid) from (select distinct a.platform, a.userid from dayuseractive a "
                    + kuduRemoveTable + " where a.dt = '" + searchDay + "' and a.timezone=" + timezone
                    + whereSql + ") as a inner join (select distinct platform,userid from dayuseractive where dt = '" + day
                    + "' and timezone=" + timezone + ") b on a.userid = b.userid and a.platform = b.platform group by a.platform order by a.platform");
            ComputeUtil.computeLeftLoginUserNum(bigDataResultSet2, hashMap);

            // Timezone is spliced into the SQL text as a literal, and the other five values are
            // bound per row.
            mysqlStatement = getMysqlStatement("insert into active_user_six_left (day,timezone,platformid,beforenum,afternum,active_user_six_left) values (?,"
                    + timezone + ",?,?,?,?)");
            // Queued ahead of the inserts, so that a rerun for the same searchDay replaces the
            // platform-level rows (serverid and channelid '0', platformid not '0') instead of
            // adding to them.
            mysqlStatement.addBatch("delete from active_user_six_left where day = '" + searchDay + "' and serverid = '0' " +
                    "and channelid = '0' and platformid != '0' and timezone=" + timezone + "");
            // Rows are keyed by the cohort day searchDay, not by the run day.
            Timestamp processTime = new java.sql.Timestamp(DateUtil.getDay(searchDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> mapEntry : hashMap.entrySet()) {
                UserDayLeftBean bean = mapEntry.getValue();
                mysqlStatement.setTimestamp(1, processTime);
                mysqlStatement.setString(2, bean.getId());
                mysqlStatement.setInt(3, bean.getUserCreateNum());
                mysqlStatement.setInt(4, bean.getLoginUserNum());
                // The retention figure comes from the bean as computed inside ComputeUtil from the
                // two counts.
                mysqlStatement.setFloat(5, bean.getDayLeft());
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Nothing is durable until this explicit commit.
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // 关闭所有连接对象
            closeAllConnection(mysqlStatement, bigDataStatement, bigDataResultSet1, bigDataResultSet2);
        }
    }

    public static void main(String[] args) throws Exception {
        // Anything other than exactly three args with a parseable day does nothing and prints
        // nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null)
            new ActiveUserSixLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
