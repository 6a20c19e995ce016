/*
 * Builds a five-minute curve of new users per server for one local day in the given timezone and
 * rewrites it into realtime_new_user. A user counts as new if active in realtime_activeuser during
 * that local day with no totalusercreate row for the same server and timezone before the day. The
 * user's earliest event that day picks the bucket. Rows keep only the HH:mm label and the run day,
 * written in one batch that first deletes the day's per-server rows.
 */
package com.fennolor.bi.compute_timezone.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description : 实时新用户曲线
 */
public class RealTimeNewUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil useTimeUtil = new TimeUtil();
        PreparedStatement pstmt = null, query = null;
        ResultSet res = null;

        String yesterday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        // Together with yesterday this spans three compact logday values, so the coarse filter
        // keeps the whole local day; eventtime does the exact cut.
        String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        // 注意时区带来了查询区间偏移
        long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try {
            StringBuilder sbQuerySql = new StringBuilder();
            // 按5分钟（300秒）分桶，并按时区偏移换算时间
            sbQuerySql.append("select date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute,c.serverid,count(distinct c.userid) from ");
            sbQuerySql.append(
                    "(select min(a.eventtime)eventtime,a.serverid,a.userid from realtime_activeuser a left join totalusercreate b on ");
            // Only creation strictly before the day excludes a user, so users created on the day
            // itself are counted as new.
            sbQuerySql.append("a.userid = b.userid and a.serverid = b.serverid and b.createday < '" + day + "' and b.timezone = " + timezone + " ");
            sbQuerySql.append("where a.logday >= " + yesterday + " and a.logday <= " + nextDay + " and a.eventtime >= " + startTime + " and a.eventtime <= " + endTime + " ");
            // The inner query reduces each user and server pair to its first event, so a user is
            // counted once, in the bucket of first appearance.
            sbQuerySql.append("and b.userid is null group by a.userid,a.serverid)c group by fiveMinute,c.serverid ");
            query = getMysqlReadStatement(sbQuerySql.toString());
            res = query.executeQuery();

            StringBuilder sb = new StringBuilder();
            sb.append("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,new_user)");
            sb.append(" values (?," + timezone + ",?,?,'0','0',?)");
            pstmt = super.getMysqlStatement(sb.toString());
            StringBuilder sbDel = new StringBuilder();
            // Clears only this timezone's per-server rows for the day and spares serverid '0'. It
            // runs first in the batch, so a rerun replaces the curve.
            sbDel.append("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and channelid = '0'");
            sbDel.append(" and platformid = '0' and serverid != '0' ");
            pstmt.addBatch(sbDel.toString());

            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
            while (res.next()) {
                pstmt.setTimestamp(1, time);
                // Keeps characters 11 to 15 of the "yyyy-MM-dd HH:mm:ss" text, the HH:mm label;
                // the date is dropped since the day column holds it.
                pstmt.setString(2, res.getString(1).substring(11, 16));
                pstmt.setString(3, res.getString(2));
                pstmt.setInt(4, res.getInt(3));
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            Connection conn = pstmt.getConnection();
            conn.commit();
            LOGGER.info("end, useTime={}", useTimeUtil.getTimeAndReset());
        } finally {
            // Closes the query, the insert statement and the result set on success and failure
            // alike.
            closeAllConnection(query, pstmt, res);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments (day, statementId, timezone) whose first parses
        // as a day; any other input is ignored.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            // 获得各服实时新用户曲线
            new RealTimeNewUser().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
