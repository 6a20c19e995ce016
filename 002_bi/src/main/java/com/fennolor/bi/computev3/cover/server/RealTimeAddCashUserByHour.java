/*
 * Counts distinct paying users per hour of one day and per server, and writes them to
 * realtime_addcash_user_by_hour. The hour is cut from a time string, chosen by is_multi_timezone,
 * and ifornot_spark decides whether counts are also split by tagvalue from the tag table. A delete
 * of the day's per-server rows is queued before the inserts, and the whole batch is executed and
 * committed.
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
 * 实时计算分小时充值人数
 */
public class RealTimeAddCashUserByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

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
            String dtCondition = " a.dt = '" + day + "' ";

            if(is_multi_timezone.equals("true")) {
                String yesterday = DateUtil.getFewDaysAgoString(day, -1);
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
                long start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                // In multi-timezone mode, eventtime is formatted as "yyyy-MM-dd HH:mm:ss", shifted
                // by timezone hours and cast to a string, so the hour taken below is the local
                // hour. The dt range spans a day either side, and the eventtime bounds limit rows
                // to the day itself.
                timeColumn = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) ";
                dtCondition = " a.dt >= '" + yesterday + "' and a.dt <= '" + tomorrow + "' and a.eventtime >= " + start + " and a.eventtime <= " + end + " ";
            }



            stmt = getBigDataStatement(statementId);

            if (ifornot_spark.equals("1")){
                // SQL substring is 1-based, so characters 12–13 are the HH of the time string,
                // e.g. "09:41:30" yields "09". No min() is taken, so a user who pays in several
                // hours counts once in each of those hours. A user with no tag row between
                // mOpenDate and day is dropped by the inner join.
                rs = stmt.executeQuery("select substring("+timeColumn+",12,2) as hour,serverid,b.tagvalue,count(distinct userid) from addcash a inner join tag b on a.userid = b.id where " + dtCondition + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' group by hour,serverid,b.tagvalue");

                ps = getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values "
                        + "(?," + timezone + ",?,?,0,0,?,?)");
                // Queued before the inserts so that a rerun removes the day's per-server rows
                // before writing them again.
                ps.addBatch("delete from realtime_addcash_user_by_hour where " + "day = '" + day + "' and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0");
                Timestamp created = new Timestamp(DateUtil.getDay(day).getTime());
                while (rs.next()) {
                    ps.setTimestamp(1, created);
                    // The hour text, e.g. "09", is read through getInt and stored as the hour
                    // number 9.
                    ps.setInt(2, rs.getInt(1));
                    ps.setInt(3, rs.getInt(2));
                    ps.setString(4, rs.getString(3));
                    ps.setInt(5, rs.getInt(4));
                    ps.addBatch();
                }
                ps.executeBatch();
                ps.getConnection().commit();
            }else {

                // Same hourly count without the tag join, grouped by hour and server.
                rs = stmt.executeQuery("select substring("+timeColumn+",12,2) as hour, serverid,count(distinct userid) from addcash a where " + dtCondition + " group by hour,serverid");
                ps = getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,addcash_user) values (?," + timezone + ",?,?,0,0,?)");
                ps.addBatch("delete from realtime_addcash_user_by_hour where " + "day = '" + day + "' and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0");
                Timestamp created = new Timestamp(DateUtil.getDay(day).getTime());
                while (rs.next()) {
                    ps.setTimestamp(1, created);
                    ps.setInt(2, rs.getInt(1));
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
     * Throws if day is not ISO yyyy-MM-dd or timezone is not numeric, before both are spliced into
     * SQL.
     */
    private static void validateArguments(String day, String timezone) {
        LocalDate.parse(day);
        new BigDecimal(timezone);
    }

    public static void main(String[] args) throws Exception{
        // Exactly three arguments (day, statementId, timezone) and a day accepted by
        // DateUtil.getDay are needed, or nothing runs.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeAddCashUserByHour object = new RealTimeAddCashUserByHour();
            object.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
