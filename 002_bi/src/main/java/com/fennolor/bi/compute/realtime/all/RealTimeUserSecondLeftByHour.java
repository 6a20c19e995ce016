/*
 * Computes second-day user retention per creation hour for the users first created on startday,
 * one day before the given day. A first read groups that cohort by the hour of each user's
 * earliest creation time. A second read counts, under the same hour keys, the cohort users with an
 * activity row on the given day. Both results land in insertion-ordered maps. One row is written
 * per creation hour, holding the create count, the login count and their ratio kept to four
 * decimals.
 */
package com.fennolor.bi.compute.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes hourly second-day retention for users first created the day before the given day, and
 * stores one row per creation hour under the all-zero server, channel and platform keys.
 */
public class RealTimeUserSecondLeftByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    private static final String TABLE = "realtime_user_second_left_by_hour";

    /**
     * 统计前一天新增用户在当天的登录人数及次留，按创建小时写入MySQL。
     * @param day 统计日期
     * @param statementId 仅用于日志
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertPr = null;
        PreparedStatement selectCreateUserPr = null;
        PreparedStatement selectloginUserPr = null;
        ResultSet createUserRs = null;
        ResultSet loginUserRs = null;
        //  创造角色日期
        String startday =  DateUtil.getFewDaysAgoString(day, -1);
        //  当天日期
        String logday = day.replaceAll("-", "");
        // The delete runs before the inserts, and both are committed together at the end, so a
        // rerun for the same day replaces its rows instead of duplicating them.
        try {
            StringBuilder sql = new StringBuilder();
            // substring(logtime,1,13) keeps "yyyy-MM-dd HH", so "2016-02-01 09:42:10" groups under
            // "2016-02-01 09".
            sql.append("select substring(t.logtime,1,13) as logtime,count(distinct t.userid) ");
            // Taking min(logtime) per user makes a user with several creation rows that day count
            // once, in the hour of the earliest.
            sql.append("from (select min(logtime)logtime, userid from totalusercreate where createDay = ? group by userid) t ");
            // The anti-join drops users who already have a creation row on an earlier day; only
            // first-time users are counted.
            sql.append("left join totalusercreate b on t.userid = b.userid and b.createDay < ? ");
            sql.append("where b.userid is null group by logtime");

            selectCreateUserPr = getMysqlReadStatement(sql.toString());
            selectCreateUserPr.setString(1, startday);
            selectCreateUserPr.setString(2, startday);
            createUserRs = selectCreateUserPr.executeQuery();
            // LinkedHashMap keeps the query's row order, which becomes the order the hour rows are
            // inserted.
            Map<String, Integer> createNumMap = new LinkedHashMap<>();
            while (createUserRs.next()) {
                createNumMap.put(createUserRs.getString(1), createUserRs.getInt(2));
            }
            sql = new StringBuilder();
            sql.append("select substring(a.logtime,1,13) as hour,count(distinct a.userid) from( ");
            // The inner query applies the same earliest-time and earlier-creation rules as the
            // cohort read. As a result, each login hour is a key that also exists in createNumMap.
            sql.append("select min(a.logtime)logtime,a.userid from totalusercreate a left join totalusercreate b ");
            sql.append("on a.userid = b.userid and b.createDay < ? ");
            // The logday pins logins to the given day.
            sql.append("left join realtime_activeuser c on a.userid = c.userid and c.logday = ? ");
            sql.append("where a.createDay = ? and b.userid is null and c.userid is not null ");
            sql.append("group by a.userid)a group by hour");
            selectloginUserPr = getMysqlReadStatement(sql.toString());
            selectloginUserPr.setString(1, startday);
            selectloginUserPr.setString(2, logday);
            selectloginUserPr.setString(3, startday);

            loginUserRs = selectloginUserPr.executeQuery();
            Map<String, Integer> loginNumMap = new LinkedHashMap<>();
            while (loginUserRs.next()) {
                loginNumMap.put(loginUserRs.getString(1), loginUserRs.getInt(2));
            }
            insertPr = getMysqlStatement("insert into " + TABLE + " (day,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,?,?,?,?,?,?)");
            // try-with-resources closes the delete statement at once, but its delete still waits
            // on the same connection's commit below.
            try (PreparedStatement deletePr = insertPr.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and serverid = '0' and channelid = '0' and platformid = '0'")) {
                deletePr.setString(1, startday);
                deletePr.executeUpdate();
            }
            Timestamp dayTime = new Timestamp(DateUtil.getDay(startday).getTime());
            Integer loginNum, userCreateNum;
            for (Map.Entry<String, Integer> entry : createNumMap.entrySet()) {
                String hour = entry.getKey();
                // The hour is the text after "yyyy-MM-dd ". For startday "2016-02-01", length 10
                // plus 1 gives index 11, so "2016-02-01 09" yields "09" and then 9.
                Integer hourInt = Integer.valueOf(hour.substring(startday.length()+1));
                userCreateNum = entry.getValue();
                // An hour with creations but no logins has no entry in loginNumMap, so null
                // becomes 0 and the row is still written with a 0 ratio.
                loginNum = loginNumMap.get(hour);
                loginNum = null == loginNum ? 0 : loginNum;

                insertPr.setTimestamp(1, dayTime);
                insertPr.setInt(2, hourInt);
                insertPr.setString(3, "0");
                insertPr.setString(4, "0");
                insertPr.setString(5, "0");
                insertPr.setInt(6, userCreateNum);
                insertPr.setInt(7, loginNum);
                // The ratio divides by the hour's cohort size; 4 of 10 users gives 0.4.
                if (userCreateNum == 0)
                    insertPr.setFloat(8, 0f);
                else
                    insertPr.setFloat(8, ComputeUtil.retainFourDecimal(loginNum / (float) userCreateNum));
                insertPr.addBatch();
            }
            // The deletes and inserts become visible together at this commit; an exception before
            // it skips the commit.
            insertPr.executeBatch();
            insertPr.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertPr, selectCreateUserPr, selectloginUserPr, createUserRs, loginUserRs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Does nothing unless there are exactly two arguments and the first one parses as a
        // date.
        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeUserSecondLeftByHour().selectAndInsertMysql(args[0], args[1]);
    }
}
