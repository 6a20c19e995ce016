/*
 * Counts, per five-minute slot of one day and per server, how many users made their first addcash
 * of the day in that slot, and stores the counts in realtime_addcash_user. The time column, slot
 * expression and partition filter depend on is_multi_timezone. ifornot_spark decides whether
 * counts are also split by the user's tagvalue from the tag table. A delete of the day's server
 * rows and the new rows go into one batch, which is executed and then committed.
 */
package com.fennolor.bi.computev3.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 充值人数统计
 * 实时计算每五分钟充值人数
 */
public class RealTimeAddCashUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    public RealTimeAddCashUser(){}

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        validateArguments(day, timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String timeColumn = " logtime ";
            // Rounds logtime down to a multiple of 300 seconds, e.g. 23:59:10 falls in the
            // 23:55:00 slot.
            String fiveMinuteSQL = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
            String dtCondition = " a.dt = '" + day + "' ";

            // Multi-timezone mode reads the dt partitions one day either side of day and keeps
            // eventtime within the day's first and last second as computed by
            // TimeUtil.strToTimestamp for timezone. The slot is then shifted by timezone hours.
            if(is_multi_timezone.equals("true")) {
                String yesterday = DateUtil.getFewDaysAgoString(day, -1);
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
                long start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                timeColumn = " eventtime ";
                fiveMinuteSQL = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timezone + ") as fiveMinute ";
                dtCondition = " a.dt >= '" + yesterday + "' and a.dt <= '" + tomorrow + "' and a.eventtime >= " + start + " and a.eventtime <= " + end + " ";
            }

            stmt = getBigDataStatement(statementId);

            if (ifornot_spark.equals("1")){
                // min() per server, user and tagvalue places each user only in the slot of their
                // first payment. A user who pays on two servers counts once on each, and users
                // without a tag row between mOpenDate and day are dropped by the inner join.
                rs = stmt.executeQuery("select " + fiveMinuteSQL + ", serverid, tagvalue, count(distinct a.userid) from  (select min(" + timeColumn + ") as " + timeColumn + ", serverid, userid, b.tagvalue from addcash a inner join tag b on a.userid = b.id where " + dtCondition + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' group by serverid,userid,b.tagvalue) a group by fiveMinute,serverid,tagvalue");
                ps = getMysqlStatement("insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values (?," + timezone + ",?,?,0,0,?,?)");

                // Queued ahead of the inserts so that the batch first removes the day's per-server
                // rows, letting a rerun replace them.
                ps.addBatch("delete from realtime_addcash_user where day = '" + day + "' and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0");

                Timestamp created = new Timestamp(DateUtil.getDay(day).getTime());
                while (rs.next()) {
                    ps.setTimestamp(1, created);
                    // Characters 11–15 of the "yyyy-MM-dd HH:mm:ss" slot give HH:mm, e.g. "13:05".
                    ps.setString(2, rs.getString(1).substring(11, 16));
                    ps.setInt(3, rs.getInt(2));
                    ps.setString(4, rs.getString(3));
                    ps.setInt(5, rs.getInt(4));
                    ps.addBatch();
                }
                ps.executeBatch();
                ps.getConnection().commit();
            }else {
                // Same first-payment logic without the tag join, grouped by slot and server only.
                rs = stmt.executeQuery("select " + fiveMinuteSQL + ", serverid, count(distinct a.userid) from  (select min(" + timeColumn + ") as " + timeColumn + ", serverid, userid from addcash a where " + dtCondition + " group by serverid,userid) a group by fiveMinute,serverid");
                ps = getMysqlStatement("insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,addcash_user) values (?," + timezone + ",?,?,0,0,?)");

                ps.addBatch("delete from realtime_addcash_user where day = '" + day + "' and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0");

                Timestamp created = new Timestamp(DateUtil.getDay(day).getTime());
                while (rs.next()) {
                    ps.setTimestamp(1, created);
                    ps.setString(2, rs.getString(1).substring(11, 16));
                    ps.setInt(3, rs.getInt(2));
                    ps.setInt(4, rs.getInt(3));
                    ps.addBatch();
                }
                ps.executeBatch();
                ps.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(ps, stmt, rs);
        }
    }

    /**
     * Throws unless day parses as ISO yyyy-MM-dd and timezone as a number, before both are
     * concatenated into SQL.
     */
    private static void validateArguments(String day, String timezone) {
        LocalDate.parse(day);
        new BigDecimal(timezone);
    }

    public static void main(String[] args) throws Exception{
        // Does nothing unless there are exactly three arguments and DateUtil.getDay accepts the
        // day.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeAddCashUser object = new RealTimeAddCashUser();
            object.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
