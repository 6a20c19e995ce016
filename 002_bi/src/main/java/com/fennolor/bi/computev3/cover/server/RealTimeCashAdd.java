/*
 * Sums cashadd per five-minute slot of one day and per server, and writes the totals to
 * realtime_cashadd. is_multi_timezone chooses between slotting logtime and slotting eventtime
 * shifted by timezone hours over neighbouring dt partitions. ifornot_spark decides whether totals
 * are also split by tagvalue from the tag table. A delete of the day's per-server rows is queued
 * before the inserts, and the batch is executed and committed in one go.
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
 * 实时计算每五分钟分服的充值总额
 */
public class RealTimeCashAdd extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    public RealTimeCashAdd() {

    }

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        validateArguments(day, timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // Rounds logtime down to a multiple of 300 seconds, e.g. 10:14:59 becomes 10:10:00.
            String fiveMinuteSQL = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
            String dtCondition = " a.dt = '" + day + "' ";

            // Multi-timezone mode scans dt one day either side of day and keeps eventtime between
            // the bounds TimeUtil.strToTimestamp gives for the day's first and last second in
            // timezone.
            if(is_multi_timezone.equals("true")) {
                String yesterday = DateUtil.getFewDaysAgoString(day, -1);
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
                long start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                fiveMinuteSQL = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timezone + ") as fiveMinute ";
                dtCondition = " a.dt >= '" + yesterday + "' and a.dt <= '" + tomorrow + "' and a.eventtime >= " + start + " and a.eventtime <= " + end + " ";
            }
            stmt = getBigDataStatement(statementId);
            if (ifornot_spark.equals("1")){
                // The inner join adds each addcash row to the sum once for every matching tag row
                // in the dt range from mOpenDate to day. Payments by users with no such tag row
                // are left out.
                rs = stmt.executeQuery("select "+fiveMinuteSQL+", serverid, b.tagvalue, sum(cashadd) from addcash a inner join tag b on a.userid = b.id where " + dtCondition + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' group by fiveMinute, serverid, b.tagvalue");

                ps = getMysqlStatement("insert into realtime_cashadd (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) values "
                        + "(?," + timezone + ",?,?,0,0,?,?)");

                // Queued ahead of the inserts so that a rerun replaces the day's per-server totals
                // rather than adding to them.
                ps.addBatch("delete from realtime_cashadd where " + "day = '" + day + "' and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0");

                Timestamp created = new Timestamp(DateUtil.getDay(day).getTime());
                while (rs.next()) {
                    ps.setTimestamp(1, created);
                    // Characters 11–15 of the "yyyy-MM-dd HH:mm:ss" slot are HH:mm, e.g. "10:10".
                    ps.setString(2, rs.getString(1).substring(11, 16));
                    ps.setInt(3, rs.getInt(2));
                    ps.setString(4, rs.getString(3));
                    // The summed cashadd is read with getInt and stored as an integer.
                    ps.setInt(5, rs.getInt(4));
                    ps.addBatch();
                }
                ps.executeBatch();
                ps.getConnection().commit();
            }else {
                // Same per-slot, per-server sum without the tag join.
                rs = stmt.executeQuery("select "+fiveMinuteSQL+", serverid, sum(cashadd) from addcash a where " + dtCondition + " group by fiveMinute, serverid");
                ps = getMysqlStatement("insert into realtime_cashadd (day,timezone,time,serverid,channelid,platformid,cashadd) values "
                        + "(?," + timezone + ",?,?,0,0,?)");

                ps.addBatch("delete from realtime_cashadd where " + "day = '" + day + "' and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0");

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
     * Throws unless day is an ISO yyyy-MM-dd date and timezone a number, before both are spliced
     * into SQL.
     */
    private static void validateArguments(String day, String timezone) {
        LocalDate.parse(day);
        new BigDecimal(timezone);
    }

    public static void main(String[] args) throws Exception{
        // Runs only with exactly three arguments (day, statementId, timezone) and a day that
        // DateUtil.getDay accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCashAdd object = new RealTimeCashAdd();
            object.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
