/*
 * Computes, per channel and tag value, how many users who registered 1 to 29 days before the given
 * day were active on that day. It writes each registration day's cohort size, active count and
 * ratio to realtime_user_days_left. selectAndInsertMysql first deletes the day's existing
 * channel-level rows for the timezone. It then runs eight rounds, each querying a block of up to
 * four registration days and adding one insert per result row to a single batch, which is executed
 * and committed once after all rounds. main runs it for a date, statement id and timezone taken
 * from the command line.
 */
package com.fennolor.bi.computev2.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按渠道统计前 1~29 天各注册日用户在当日的留存
 */
public class RealTimeCountryUserDaysLeft extends SQLBase{

    private static final Logger logger = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_days_left";
    /**
     * SeqNum is added to a round's first offset to get its last, so each round spans SeqNum + 1 =
     * 4 registration days.
     */
    private static final int SeqNum = 3;
    /**
     * days - 1 + 6 = 29 is the oldest registration offset queried; the rounds clamp to it.
     */
    private static final int days = 24;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

        logger.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil time = new TimeUtil();

        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        ResultSet  rs2 = null;

        try {
            String loginTimeCondition = "";
            String loginDay = null;
            // In multi-timezone mode the local day can fall across neighbouring logday values, so
            // logdays from day-1 to day+1 are scanned and then narrowed by eventtime to the
            // timezone's 00:00:00 to 23:59:59 window, all inlined with no placeholder. Otherwise a
            // single logday = ? is bound later with the date's digits.
            if(is_multi_timezone.equals("true")) {
                String logdayrangestart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String logdayrangend = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long daystart = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long dayend = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                loginTimeCondition = " logday >=" + logdayrangestart + " and logday <=" + logdayrangend + " and eventtime >="+daystart + " and eventtime <=" + dayend + " ";
            }else {
                loginDay = day.replaceAll("-", "");
                loginTimeCondition = " logday = ? ";
            }

            stmt1 = getMysqlStatement("insert into"+ " " + TABLE + " " + "(day,timezone,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left)"+" values "+"(?,?,?,?,?,?,?,?,?,?)");
            // Removing the day's channel-level rows for this timezone first (serverid and
            // platformid '0', channelid not '0') makes a rerun replace rows instead of duplicating
            // them; it runs on the insert statement's connection.
            PreparedStatement deleteStmt = stmt1.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid != '0' and platformid = '0'");
            try {
                deleteStmt.setString(1, day);
                deleteStmt.setString(2, timezone);
                deleteStmt.execute();
            } finally {
                deleteStmt.close();
            }
            // 每轮查询 4 个注册日
            int totalRound = 8;
            // Traced: round 0 covers offsets 1..4, round 1 covers 5..8, and so on up to round 6
            // with 25..28; round 7 starts at 29 and is clamped to 29, so each offset from 1 to 29
            // is queried once.
            for(int i=0; i< totalRound; i++) {
                int startIndex = 1 + i*4;
                int endIndex = startIndex+SeqNum;
                if (!(startIndex <= (days -1 + 6))) {
                    continue;
                }
                if(endIndex > (days -1 + 6)) {
                    endIndex = days -1 + 6;
                }
                //查询这一组注册号
                String queryCreateDayRange = DateUtil.getFewDaysAgoString(day, -startIndex);
                String queryCreateDayRange2 = DateUtil.getFewDaysAgoString(day, -endIndex);
                // Subquery a sizes each (createday, channel, tagvalue) cohort, and subquery b
                // counts its users found active under the login filter; the left join plus ifnull
                // gives cohorts with no activity an active count of 0, so every cohort still
                // yields a row.
                String sql2 = "select a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0), a.channel from (select createday, channel, tagvalue, count(distinct userid) as newuser from tagtotalusercreate force index(createday_index) where createday >= '" + queryCreateDayRange2 + "' and createday <= '" + queryCreateDayRange + "' and timezone = ? and platform = 0 and serverid = 0 and channel != '0' group by createday, channel, tagvalue) a \r\n" +
                        "left join \r\n" +
                        "(select a.mindt, a.channel, a.tagvalue, count(distinct a.userid) leftuser from (select distinct createday as mindt, userid, tagvalue, channel from tagtotalusercreate force index(createday_index) where createday >= '" + queryCreateDayRange2 + "' and createday <= '" + queryCreateDayRange + "' and timezone = ? and serverid = 0 and channel != '0' and platform = 0) a\r\n" +
                        "inner join (select distinct userid from realtime_activeuser where " + loginTimeCondition + ")b \r\n" +
                        "on a.userid = b.userid group by a.mindt, a.channel, a.tagvalue)b \r\n" +
                        "on a.createday = b.mindt and a.tagvalue = b.tagvalue and a.channel = b.channel order by a.createday";
                // Releases the previous round's result set and statement before this round's are
                // prepared.
                closeAllConnection(rs2, stmt2);
                stmt2 = getMysqlReadStatement(sql2);
                // Both timezone placeholders come before the login filter in the SQL text, so the
                // logday value, when used, is parameter 3.
                stmt2.setString(1, timezone);
                stmt2.setString(2, timezone);
                if (loginDay != null) {
                    stmt2.setString(3, loginDay);
                }
                rs2 = stmt2.executeQuery();
                Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
                while(rs2.next()) {
                    Integer totalUser = rs2.getInt(3);
                    Integer leftUser = rs2.getInt(4);
                    // Result columns are 1 createday, 2 tagvalue, 3 cohort size, 4 active count, 5
                    // channel; each row is stamped with the measured day, while column 6 holds the
                    // registration day.
                    stmt1.setTimestamp(1, ts);
                    stmt1.setString(2, timezone);
                    stmt1.setString(3, "0");
                    stmt1.setString(4, rs2.getString(5));
                    stmt1.setString(5, "0");
                    stmt1.setString(6, rs2.getString(1));
                    stmt1.setString(7, rs2.getString(2));
                    stmt1.setInt(8, totalUser);
                    stmt1.setInt(9, leftUser);
                    // Active over registered, kept to four decimals: 37 active out of 120
                    // registered gives about 0.3083.
                    stmt1.setFloat(10, ComputeUtil.retainFourDecimal(leftUser.floatValue() / totalUser.floatValue()));
                    stmt1.addBatch();
                }

            }
             // Rows from all rounds are sent in one batch and committed together after the loop.
             stmt1.executeBatch();
             stmt1.getConnection().commit();

            logger.info("end, useTime={}", time.getTimeAndReset());

        } finally {
            closeAllConnection(stmt1, stmt2, rs2);
        }
    }


    /**
     * Runs the job only when exactly three arguments are given and DateUtil.getDay returns a
     * non-null date for the first; otherwise it returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            return;
        }
        if(DateUtil.getDay(args[0])==null) {
            return;
        }
        new RealTimeCountryUserDaysLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
