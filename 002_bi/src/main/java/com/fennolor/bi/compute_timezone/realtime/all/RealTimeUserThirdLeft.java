/*
 * Computes third-day retention for the cohort of users whose first creation in the given timezone
 * is on the day offset by -2 from `day`. It counts that cohort, then counts how many of its
 * members appear in realtime_activeuser within `day`'s time window. It replaces the aggregate row
 * for the creation day and timezone with one row holding both counts and their ratio. The delete,
 * the insert and the commit run in that order, and the finally block closes all statements and
 * result sets whether or not a step fails.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    private static final String TABLE = "realtime_user_third_left";

    /**
     * 统计2天前新增用户在当天的登录人数及3日留存，写入MySQL。
     * @param day 统计日期
     * @param statementId 仅用于日志
     * @param timeZone 时区
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertPr = null;
        PreparedStatement selectCreateUserPr = null;
        PreparedStatement selectloginUserPr = null;
        ResultSet createUserRs = null;
        ResultSet loginUserRs = null;
        //  创造角色日期
        String createday =  DateUtil.getFewDaysAgoString(day, -2);
        //  前一天日期
        String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        //  后一天日期
        String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        //  起始时间
        long start = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
        //  截止时间
        long end = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
        try {
            // Users who also have a totalusercreate row with an earlier createDay in this timezone
            // are filtered out by the left join plus b.userid is null, so only first creations on
            // createday count.
            selectCreateUserPr = getMysqlReadStatement("select count(distinct t.userid) from totalusercreate t left join totalusercreate b on t.userid = b.userid  and b.timezone = ? and b.createDay < ? where t.createDay = ? and t.timezone = ? and b.userid is null");
            selectCreateUserPr.setString(1, timeZone);
            selectCreateUserPr.setString(2, createday);
            selectCreateUserPr.setString(3, createday);
            selectCreateUserPr.setString(4, timeZone);
            createUserRs = selectCreateUserPr.executeQuery();
            Integer userCreateNum = 0;
            // The count has no GROUP BY and so yields one row; the loop simply reads that total.
            while (createUserRs.next()) {
                userCreateNum = createUserRs.getInt(1);
            }
            StringBuilder sql = new StringBuilder();
            sql.append("select count(distinct a.userid) from realtime_activeuser a ");
            sql.append("left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay = ? ");
            // b restricts activity to users created on createday, and c with c.userid is null
            // drops those created before it, reproducing the cohort from the first query.
            sql.append("left join totalusercreate c on c.userid = b.userid and c.timezone = ? and c.createDay < ? ");
            // The logday range from preDay to nextDay spans three days, and the eventtime range
            // from start to end narrows it to `day` in timeZone.
            sql.append("where a.logday >= ? and a.logday <= ? and a.eventtime >= ? and a.eventtime <= ? ");
            sql.append("and b.userid is not null and c.userid is null");

            selectloginUserPr = getMysqlReadStatement(sql.toString());
            selectloginUserPr.setString(1, timeZone);
            selectloginUserPr.setString(2, createday);
            selectloginUserPr.setString(3, timeZone);
            selectloginUserPr.setString(4, createday);
            selectloginUserPr.setString(5, preDay);
            selectloginUserPr.setString(6, nextDay);
            selectloginUserPr.setLong(7, start);
            selectloginUserPr.setLong(8, end);

            loginUserRs = selectloginUserPr.executeQuery();
            Integer loginNum = 0;
            while (loginUserRs.next()) {
                loginNum = loginUserRs.getInt(1);
            }
            insertPr = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?,?,?,?,?,?,?,?)");
            // Clearing the serverid/channelid/platformid '0' row for createday and timezone before
            // inserting keeps reruns for the same day from adding duplicate rows.
            try (PreparedStatement deletePr = insertPr.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'")) {
                deletePr.setString(1, createday);
                deletePr.setString(2, timeZone);
                deletePr.executeUpdate();
            }
            insertPr.setTimestamp(1, new Timestamp(DateUtil.getDay(createday).getTime()));
            insertPr.setString(2, timeZone);
            insertPr.setString(3, "0");
            insertPr.setString(4, "0");
            insertPr.setString(5, "0");
            insertPr.setInt(6, userCreateNum);
            insertPr.setInt(7, loginNum);
            // Skips the division for an empty cohort; otherwise, for example, 9 logins from 36
            // created users gives 9 / 36f = 0.25, passed through ComputeUtil.retainFourDecimal.
            if (userCreateNum == 0)
                insertPr.setFloat(8, 0f);
            else
                insertPr.setFloat(8, ComputeUtil.retainFourDecimal(loginNum / (float) userCreateNum));
            insertPr.addBatch();
            insertPr.executeBatch();
            insertPr.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertPr, selectCreateUserPr, selectloginUserPr, createUserRs, loginUserRs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Exits quietly unless given exactly three arguments (day, statementId, timeZone) with a
        // first argument that DateUtil.getDay does not map to null.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeUserThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
