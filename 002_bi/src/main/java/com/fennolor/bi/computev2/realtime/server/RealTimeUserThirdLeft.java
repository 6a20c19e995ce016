/*
 * Counts, per server, users first created two days before the given day and how many of them were
 * active on that day, then stores the counts and the bean's left value in
 * realtime_user_third_left. Creation counts are read first and seed a map keyed by server; login
 * counts are then merged in by ComputeUtil, and the map becomes one batch of inserts after the
 * cohort day's old rows are deleted. The SQL chosen depends on ComputeUtil.country30Left() and on
 * the inherited is_multi_timezone and realtime_compute_byHour flags. statementId is only logged.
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

public class RealTimeUserThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_third_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement leftPs = null;
        PreparedStatement userCreatePs = null;
        PreparedStatement loginUserPs = null;
        ResultSet userCreateRs = null;
        ResultSet loginUserRs = null;
        // For day D the cohort day is D-2; all queries on creation and the written rows use this
        // day, while activity is read for D itself.
        String startDay = DateUtil.getFewDaysAgoString(day, -2);
        try {
            String timePredicate = null;
            // Multi-timezone mode scans logday from the day before to the day after and narrows by
            // eventtime to the full local day in timezone, since that day may span adjacent logday
            // values; single-timezone mode matches logday to day with dashes removed.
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
            // Self left join keeps only users whose creation on startDay is their first on that
            // server in this timezone; any earlier row makes b non-null and drops them.
            String userCreateSql = "select a.serverid,count(distinct a.userid) from totalusercreate a left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ? and b.createDay < ? where a.createDay = ? and a.timezone = ? and b.userid is null group by a.serverid";

            if (cu.country30Left()) {
                // Two placeholders, createDay then timezone; only platform 0, channel '0' and
                // non-zero serverid rows are counted.
                userCreateSql = "select serverid, count(distinct userid) from tagtotalusercreate where createDay = ? and timezone = ? and platform = 0 and serverid != 0 and channel = '0' group by serverid";
                userCreatePs = getMysqlReadStatement(userCreateSql);
                userCreatePs.setString(1, startDay);
                userCreatePs.setString(2, timezone);
            } else {
                // 按小时计算时走 totalusercreate_server
                if ("true".equals(realtime_compute_byHour)) {
                    userCreateSql = "select a.serverid,count(distinct a.userid) from totalusercreate_server a left join totalusercreate_server b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ? and b.createDay < ? where a.createDay = ? and a.timezone = ? and b.userid is null group by a.serverid";
                }
                userCreatePs = getMysqlReadStatement(userCreateSql);
                // Four placeholders in text order: join timezone, join createDay bound, where
                // createDay, where timezone.
                userCreatePs.setString(1, timezone);
                userCreatePs.setString(2, startDay);
                userCreatePs.setString(3, startDay);
                userCreatePs.setString(4, timezone);
            }
            userCreateRs = userCreatePs.executeQuery();
            Map<String, UserDayLeftBean> dayResult = new HashMap<>();
            // Each server seen here gets a bean with its creation count; login counts are later
            // added to these entries.
            ComputeUtil.computeLeftUserCreateNum(userCreateRs, dayResult);

            // 默认走 totalusercreate
            String loginUserSql = "select a.serverid,count(distinct a.userid) from realtime_activeuser a left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ? and b.createDay = ?  left join totalusercreate c on c.userid = b.userid and c.serverid = b.serverid and c.timezone = ? and c.createDay < ?  where " + timePredicate + " and b.userid is not null and c.userid is null group by a.serverid";
            // The cohort uses the same tagtotalusercreate filter as the creation count and is
            // inner-joined with the distinct active users of day on serverid and userid.
            if (cu.country30Left()) {
                loginUserSql = "select a.serverid, count(distinct a.userid) from (select distinct serverid, userid from tagtotalusercreate where createDay = ? and timezone = ? and platform = 0 and serverid != 0 and channel = '0')a inner join (select distinct serverid, userid from realtime_activeuser a where " + timePredicate + ")b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid";
                loginUserPs = getMysqlReadStatement(loginUserSql);
                loginUserPs.setString(1, startDay);
                loginUserPs.setString(2, timezone);
            } else {
                // 按小时计算时走 totalusercreate_server
                if ("true".equals(realtime_compute_byHour)) {
                    loginUserSql = "select a.serverid,count(distinct a.userid) from realtime_activeuser a left join totalusercreate_server b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ? and b.createDay = ?  left join totalusercreate_server c on c.userid = b.userid and c.serverid = b.serverid and c.timezone = ? and c.createDay < ?  where " + timePredicate + " and b.userid is not null and c.userid is null group by a.serverid";
                }
                loginUserPs = getMysqlReadStatement(loginUserSql);
                // Placeholders alternate timezone and startDay for the b join (createDay equal)
                // and the c join (createDay earlier).
                loginUserPs.setString(1, timezone);
                loginUserPs.setString(2, startDay);
                loginUserPs.setString(3, timezone);
                loginUserPs.setString(4, startDay);
            }
            loginUserRs = loginUserPs.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(loginUserRs, dayResult);
            String sql = "insert into %s (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?,?,?,'0','0',?,?,?)";
            leftPs = getMysqlStatement(String.format(sql, TABLE));
            // Deleting the cohort day's per-server rows before inserting makes a rerun replace
            // them; serverid '0' rows stay. Both statements share one connection, so the commit
            // after the batch applies to the delete as well.
            try (PreparedStatement deletePs = leftPs.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and channelid = '0' and platformid = '0' and serverid != '0' ")) {
                deletePs.setString(1, startDay);
                deletePs.setString(2, timezone);
                deletePs.execute();
            }
            // All rows carry startDay as their day, matching what the delete removed.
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
            // If no server had counts the batch is empty, yet the delete is still committed.
            leftPs.executeBatch();
            leftPs.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            // Closes the statements and result sets whether the run succeeded or threw; deletePs
            // was already closed by its try-with-resources.
            closeAllConnection(leftPs, userCreatePs, loginUserPs, userCreateRs, loginUserRs);
        }
    }

    /**
     * Runs only with exactly three arguments (day, statementId, timezone) and a day
     * DateUtil.getDay does not return null for; otherwise it exits silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeUserThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
