/*
 * Counts distinct roles created on each server within one local day of the given timezone, read
 * from realtime_rolecreate, and rewrites those counts into realtime_rolecreate_num. A wide logday
 * range narrows the scan and eventtime bounds select the exact local day. One batch deletes the
 * day's per-server rows and then inserts one row per server before committing.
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
 * @Description : 各服实时创角数
 */
public class RealTimeNewRole extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_rolecreate_num";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil useTimeUtil = new TimeUtil();
        PreparedStatement pstmt = null, query = null;
        ResultSet res = null;

        // Compact bounds one day before and one day after, so the logday filter covers the local
        // day whatever the offset; eventtime makes the exact cut.
        String yesterday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        // 注意时区带来的查询区间偏移
        long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        // Inclusive end of the local day, matched by eventtime <= endTime.
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try {
            StringBuilder sbQuerySql = new StringBuilder();
            sbQuerySql.append("select serverid, count(distinct roleid) from realtime_rolecreate ");
            sbQuerySql.append("where logday >= " + yesterday + " and logday <= " + nextDay + " and eventtime >= " + startTime + " and eventtime <= " + endTime + " ");
            // Rows with serverid '0' are left out of the source, matching the delete below, which
            // also spares serverid '0'.
            sbQuerySql.append("and serverid != '0' group by serverid");
            query = getMysqlReadStatement(sbQuerySql.toString());
            res = query.executeQuery();

            StringBuilder sb = new StringBuilder();
            sb.append("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,rolecreate_num)");
            // Unlike the other realtime jobs, channelid and platformid are bound as parameters
            // here; the loop sets both to "0".
            sb.append(" values (?," + timezone + ",?,?,?,?)");
            pstmt = super.getMysqlStatement(sb.toString());

            StringBuilder sbDel = new StringBuilder();
            // Removes only this day's per-server rows for this timezone. It is queued before the
            // inserts, so rerunning a day replaces the counts.
            sbDel.append("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid != '0' and channelid = '0' and platformid = '0'");
            pstmt.addBatch(sbDel.toString());

            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
            while (res.next()) {
                pstmt.setTimestamp(1, time);
                pstmt.setString(2, res.getString(1));
                pstmt.setString(3, "0");
                pstmt.setString(4, "0");
                // The distinct role count for the server, from the second column of the grouped
                // query.
                pstmt.setInt(5, res.getInt(2));
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            Connection conn = pstmt.getConnection();
            // The delete and all inserts are committed together on the insert statement's
            // connection.
            conn.commit();
            LOGGER.info("end, useTime={}", useTimeUtil.getTimeAndReset());
        } finally {
            // Releases the query, the insert statement and the result set whether or not an
            // exception occurred.
            closeAllConnection(query, pstmt, res);
        }
    }

    public static void main(String[] args) throws Exception {
        // Does nothing unless given exactly three arguments (day, statementId, timezone) and a
        // parsable day.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeNewRole().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
