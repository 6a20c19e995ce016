/*
 * Counts, per 5-minute bucket and server, the distinct users with a cash-add record on the given
 * day, placing each user at their earliest cash-add time. When ifornot_spark is "1", users are
 * also split by tag value, using a join on user id with the tag table over dt mOpenDate through
 * day. is_multi_timezone chooses between logtime and eventtime shifted by the timezone. Rows are
 * written to realtime_addcash_user with channelid and platformid '0', after a queued delete of the
 * day's server rows, and then committed.
 */
package com.fennolor.bi.compute_timezone.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        Statement smt = null;
        ResultSet rs = null;
        try {
            String timePrefix;
            String fiveMinuteColumn;
            String whereClause;
            if (is_multi_timezone.equals("true")) {

                // The dt range runs from startDay7 to endDay, and eventtime must lie between the
                // day's first and last second in the given timezone, both inclusive.
                String startDay7 = DateUtil.getFewDaysAgoString(day, -1);
                String endDay = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                timePrefix = " eventtime ";
                whereClause = " a.dt >= '" + startDay7 + "' and a.dt <= '" + endDay + "' and a.eventtime >= " + startTime + " and a.eventtime <= " + endTime + " ";

                // eventtime is floored to its 300-second bucket, formatted, and then shifted by
                // the timezone's hours, so the bucket label reads in that timezone.
                fiveMinuteColumn = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timezone + ") as fiveMinute ";

            } else {
                timePrefix = " logtime ";
                fiveMinuteColumn = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";

                whereClause = " a.dt = '" + day + "' ";
            }
            smt = getBigDataStatement(statementId);
            if (ifornot_spark.equals("1")) {
                // The inner min per server, user and tag places each user once per group, in the
                // bucket of their first cash add there, so the outer count is of first-time payers
                // per bucket.
                String sql = "select " + fiveMinuteColumn + ", serverid, tagvalue, count(distinct a.userid) from  (select min(" + timePrefix + ") as " + timePrefix + ", serverid, userid, b.tagvalue from addcash a inner join tag b on a.userid = b.id where " + whereClause + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' group by serverid,userid,b.tagvalue) a group by fiveMinute,serverid,tagvalue"; // 充值用户数
                rs = smt.executeQuery(sql);
                // This insert has five placeholders including tagvalue; the other shape has four,
                // and the loop below fills them to match.
                ps = getMysqlStatement("insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values (?," + timezone + ",?,?,'0','0',?,?)");
            } else {
                String sql = "select " + fiveMinuteColumn + ", serverid, count(distinct a.userid) from  (select min(" + timePrefix + ") as " + timePrefix + ", serverid, userid from addcash a where " + whereClause + " group by serverid,userid) a group by fiveMinute,serverid"; // 充值用户数
                rs = smt.executeQuery(sql);
                ps = getMysqlStatement("insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,addcash_user) values (?," + timezone + ",?,?,'0','0',?)");
            }
            // Queued first, this delete removes the day's rows for this timezone whose serverid is
            // not '0', before the new rows are inserted.
            ps.addBatch("delete from realtime_addcash_user where day = '" + day + "' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0'");
            Timestamp timestampDay = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                ps.setTimestamp(1, timestampDay);
                // Characters 11 to 15 of the bucket start are "HH:mm", for example "10:05".
                ps.setString(2, rs.getString(1).substring(11, 16));
                ps.setString(3, rs.getString(2));
                // The same flag is tested again so that parameter indices match the insert chosen
                // above: tagvalue at 4 and count at 5, or count at 4.
                if (ifornot_spark.equals("1")) {
                    ps.setString(4, rs.getString(3));
                    ps.setInt(5, rs.getInt(4));
                } else {
                    ps.setInt(4, rs.getInt(3));
                }
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(ps, smt, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeAddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
