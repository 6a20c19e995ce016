/*
 * Computes, for four registration cohorts (roles created on day and on 6, 13 and 29 days before
 * it), how many distinct roles per channel and occupation had reached each level by the end of
 * day. The counts are stored with passtype 1, 7, 14 or 30 in
 * new_role_school_pass_level_distribute. One prepared insert statement and one big-data statement
 * serve all four cohorts: for each cohort the method queries, deletes that cohort's existing rows
 * at once, and queues inserts. The batch for all cohorts is executed and committed once after the
 * loop, and rows are dated by the cohort's registration day rather than by day.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册角色下一等级分布
 *
 */
public class NewRoleSchoolPassLevelDistribute extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String dsName, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dsName, timeZone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        // nextDay and beforeTime fix the upper end of every cohort's level-up window at the end of
        // day, local to timeZone in multi-timezone mode.
        String nextDay = DateUtil.getFewDaysAgoString(day, 1);
        long beforeTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);

        String day1 = day;
        // The passtype 7 cohort registered 6 days before day, so day is its seventh day; 14 and 30
        // follow the same rule. Example: for the 30th of a month, day30 is the 1st.
        String day7 = DateUtil.getFewDaysAgoString(day, -6);
        String day14 = DateUtil.getFewDaysAgoString(day, -13);
        String day30 = DateUtil.getFewDaysAgoString(day, -29);

        // LinkedHashMap keeps the cohorts in 1, 7, 14, 30 order, so their deletes run and their
        // inserts are queued in that order; the double-brace initializer is an anonymous subclass
        // capturing the four strings.
        Map<Integer, String> levelDay = new LinkedHashMap<Integer, String>() {{
            put(1, day1);
            put(7, day7);
            put(14, day14);
            put(30, day30);
        }};

        try {
            mysqlStatement = getMysqlStatement("insert into new_role_school_pass_level_distribute (day,timezone,channelid,passtype,level,occupation,user_number) values (?," + timeZone + ",?,?,?,?,?)");
            bigDataStatement = getBigDataStatement(dsName);

            for (Map.Entry<Integer, String> item : levelDay.entrySet()) {
                Integer passType = item.getKey();
                String _day = item.getValue(); //注册日期

                String whereStat = "";
                String average_whereStat = "";
                // whereStat spans from the cohort's registration day through day and collects
                // every level reached so far, while average_whereStat covers only the registration
                // day and selects the cohort. In multi-timezone mode both start one partition
                // early and are cut by eventtime, with whereStat ending at partition nextDay and
                // time beforeTime.
                if (is_multi_timezone.equals("true")) {
                    String start_day = DateUtil.getFewDaysAgoString(_day, -1); //开始时间前一天
                    String end_day = DateUtil.getFewDaysAgoString(_day, 1);
                    long startTime = TimeUtil.strToTimestamp(_day + " 00:00:00", timeZone);
                    long endTime = TimeUtil.strToTimestamp(_day + " 23:59:59", timeZone);
                    whereStat = " dt >= '" + start_day + "' and dt <= '" + nextDay + "' and eventtime >=" + startTime + " and eventtime <=" + beforeTime + " ";
                    average_whereStat = " dt >= '" + start_day + "' and dt <= '" + end_day + "' and eventtime >=" + startTime + " and eventtime <=" + endTime + " ";
                } else {
                    whereStat = " dt >= '" + _day + "' and dt <= '" + day + "' ";
                    average_whereStat = " dt = '" + _day + "' ";
                }

                // The union adds a level-1 row for every cohort role, so roles that never levelled
                // still count at level 1, and count distinct removes any repeated pairs. Example:
                // a role in channel c, occupation 3 that rose to levels 2 and 3 adds one to
                // (c,1,3), (c,2,3) and (c,3,3). The inner join drops level-ups of roles outside
                // the cohort.
                resultSet = bigDataStatement.executeQuery("select a.channel,b.afterlevel,a.occupation,count(distinct b.roleid) from " +
                        "(select distinct channel,roleid,dt,occupation from rolecreate where " + average_whereStat + ") a join " +
                        "(select distinct roleid,afterlevel from rolelevelup where " + whereStat + " union all select distinct roleid,1 as afterlevel from rolecreate where " + average_whereStat + ") b " +
                        "on a.roleid=b.roleid group by a.channel,b.afterlevel,a.occupation order by a.channel,b.afterlevel");
                // This delete runs immediately through execute, while the cohort's inserts are
                // only queued, so all four cohorts' deletes run before any insert in the single
                // executeBatch after the loop.
                mysqlStatement.execute("delete from new_role_school_pass_level_distribute where day = '" + _day + "' and passtype = " + passType + " and channelid != '0' and timezone=" + timeZone + "");

                // Each run therefore rewrites rows under four different dates, one per cohort
                // registration day.
                Timestamp time = new Timestamp(DateUtil.getDay(_day).getTime());
                while (resultSet.next()) {
                    mysqlStatement.setTimestamp(1, time);
                    mysqlStatement.setString(2, resultSet.getString(1));
                    mysqlStatement.setInt(3, passType);
                    // NULL level or occupation is stored as 0; the cast requires the driver to
                    // return Integer.
                    Object level = resultSet.getObject(2);
                    mysqlStatement.setInt(4, level == null ? 0 : (Integer) level);
                    Object occupation = resultSet.getObject(3);
                    mysqlStatement.setInt(5, occupation == null ? 0 : (Integer) occupation);
                    mysqlStatement.setInt(6, resultSet.getInt(4));
                    mysqlStatement.addBatch();
                }

            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }
    }

    /**
     * Runs only with exactly three arguments and a day for which DateUtil.getDay returns non-null.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null)
                new NewRoleSchoolPassLevelDistribute().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
