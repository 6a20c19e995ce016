/*
 * Counts, per server, how many users first created on a cohort day six days back came back on the
 * given day, and writes those counts plus the bean's left value into realtime_user_seven_left. The
 * creation counts seed a map keyed by server, and the login counts are merged into the same map
 * through ComputeUtil before it is written out. Which tables and SQL are read depends on the
 * inherited is_multi_timezone and realtime_compute_byHour flags and on
 * ComputeUtil.country30Left().
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSevenLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_seven_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement leftPs = null;
        PreparedStatement userCreatePs = null;
        PreparedStatement loginUserPs = null;
        ResultSet userCreateRs = null;
        ResultSet loginUserRs = null;
        // Cohort day is day shifted back six days, so a run for day D counts users created on D-6
        // and stores its rows under D-6.
        String startDay = DateUtil.getFewDaysAgoString(day, -6);
        try {
            String timePredicate = null;
            // A local day in the given timezone can fall on neighbouring logday values, so logday
            // is widened by one day each way and eventtime then trims the range to
            // 00:00:00–23:59:59 of day in that timezone; otherwise only the logday equal to day
            // written as yyyyMMdd is read.
            if (is_multi_timezone.equals("true")) {
                String yesterday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timePredicate = " a.logday >=" + yesterday + " and a.logday <=" + tomorrow + " and a.eventtime >=" + startTime + " and a.eventtime <=" + endTime + " ";
            } else {
                String logday = day.replaceAll("-", "");
                timePredicate = " a.logday = " + logday + " ";
            }
            ComputeUtil cu = new ComputeUtil();
            // A user counts only if created on startDay in this timezone with no earlier creation
            // on the same server (b.userid is null), so a user created again on a server is not
            // counted a second time.
            String userCreateSql = "select a.serverid,count(distinct a.userid) from totalusercreate a left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ? and b.createDay < ? where a.createDay = ? and a.timezone = ? and b.userid is null group by a.serverid";
            if (cu.country30Left()) {
                userCreateSql = "select serverid, count(distinct userid) from tagtotalusercreate where createDay = ? and timezone = ? and platform = 0 and serverid != 0 and channel = '0' group by serverid";
                userCreatePs = getMysqlReadStatement(userCreateSql);
                userCreatePs.setString(1, startDay);
                userCreatePs.setString(2, timezone);
            } else {
                if ("true".equals(realtime_compute_byHour)) {
                    userCreateSql = "select a.serverid,count(distinct a.userid) from totalusercreate_server a left join totalusercreate_server b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ? and b.createDay < ? where a.createDay = ? and a.timezone = ? and b.userid is null group by a.serverid";
                }
                userCreatePs = getMysqlReadStatement(userCreateSql);
                // Binding order follows the SQL text: the join's timezone and createDay bound come
                // first, then the where clause's createDay and timezone.
                userCreatePs.setString(1, timezone);
                userCreatePs.setString(2, startDay);
                userCreatePs.setString(3, startDay);
                userCreatePs.setString(4, timezone);
            }
            userCreateRs = userCreatePs.executeQuery();
            Map<String, UserDayLeftBean> dayResult = new HashMap<>();
            // Seeds dayResult with one entry per server holding its creation count; the login
            // counts below are merged into this same map.
            ComputeUtil.computeLeftUserCreateNum(userCreateRs, dayResult);
            // Counts users active on day who have a creation on startDay (b present) and no
            // earlier creation (c absent), which matches the cohort defined by the creation query.
            String loginUserSql = "select a.serverid,count(distinct a.userid) from realtime_activeuser a left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ? and b.createDay = ?  left join totalusercreate c on c.userid = b.userid and c.serverid = b.serverid and c.timezone = ? and c.createDay < ?  where " + timePredicate + " and b.userid is not null and c.userid is null group by a.serverid";
            if (cu.country30Left()) {
                loginUserSql = "select a.serverid, count(distinct a.userid) from (select distinct serverid, userid from tagtotalusercreate where createDay = ? and timezone = ? and platform = 0 and serverid != 0 and channel = '0')a inner join (select distinct serverid, userid from realtime_activeuser a where " + timePredicate + ")b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid";
                loginUserPs = getMysqlReadStatement(loginUserSql);
                loginUserPs.setString(1, startDay);
                loginUserPs.setString(2, timezone);
            } else {
                if ("true".equals(realtime_compute_byHour)) {
                    loginUserSql = "select a.serverid,count(distinct a.userid) from realtime_activeuser a left join totalusercreate_server b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ? and b.createDay = ?  left join totalusercreate_server c on c.userid = b.userid and c.serverid = b.serverid and c.timezone = ? and c.createDay < ?  where " + timePredicate + " and b.userid is not null and c.userid is null group by a.serverid";
                }
                loginUserPs = getMysqlReadStatement(loginUserSql);
                loginUserPs.setString(1, timezone);
                loginUserPs.setString(2, startDay);
                loginUserPs.setString(3, timezone);
                loginUserPs.setString(4, startDay);
            }
            loginUserRs = loginUserPs.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(loginUserRs, dayResult);
            String sql = "insert into %s (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_seven_left) values (?,?,?,'0','0',?,?,?)";
            leftPs = getMysqlStatement(String.format(sql, TABLE));
            // Clearing the cohort day's rows first lets a rerun replace them instead of
            // duplicating them; rows with serverid '0' are kept. The delete uses the insert's
            // connection, so the single commit below covers both statements.
            try (PreparedStatement deletePs = leftPs.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and channelid = '0' and platformid = '0' and serverid != '0' ")) {
                deletePs.setString(1, startDay);
                deletePs.setString(2, timezone);
                deletePs.execute();
            }
            // Rows are stamped with startDay, the same day the delete targets, not with day.
            Timestamp t = new Timestamp(DateUtil.getDay(startDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> s : dayResult.entrySet()) {
                UserDayLeftBean value = s.getValue();
                leftPs.setTimestamp(1, t);
                leftPs.setString(2, timezone);
                leftPs.setString(3, value.getId());
                leftPs.setInt(4, value.getUserCreateNum());
                leftPs.setInt(5, value.getLoginUserNum());
                leftPs.setFloat(6, value.getDayLeft());
                leftPs.addBatch();
            }
            // With an empty dayResult the batch adds nothing, but the committed delete still
            // clears that day's per-server rows.
            leftPs.executeBatch();
            leftPs.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(leftPs, userCreatePs, loginUserPs, userCreateRs, loginUserRs);
        }
    }

    /**
     * Needs day, statementId and timezone in that order; with any other argument count, or a day
     * for which DateUtil.getDay returns null, it does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeUserSevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
