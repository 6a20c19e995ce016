/*
 * Sums platform recharge amounts from realtime_addcash into five-minute buckets of one day and
 * rewrites that day's platform rows in realtime_cashadd. selectAndInsertMysql builds a read query
 * whose day filter depends on the is_multi_timezone setting. It then deletes the existing platform
 * rows for the day and zone, batch-inserts one row per bucket and platform, and commits. When
 * realtimeDataInsertOffline is set, it also adds up each platform's buckets while reading and
 * passes the totals to insertOfflineTable, which writes them to total_cash after the realtime
 * commit.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 5分钟粒度平台充值统计-整体 cashadd
 */
public class RealTimeCashAdd extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_cashadd";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement stmt = null;
        PreparedStatement psRead = null;
        ResultSet rs = null;

        // Rounds eventtime down to a multiple of 300 seconds and shifts the rendered time by
        // (timeZone-8) hours. For example, eventtime 1000 becomes 900, a timeZone of 9 adds 60
        // minutes and a timeZone of 8 adds none. timeZone is spliced into the SQL text, so it has
        // to be a plain number.
        String column = " date_add(from_unixtime(floor(eventtime/300)*300)," +
                "interval ((" + timeZone + "-8)*60) minute) as fiveMinute ";
        try {
            String where;
            // In multi-timezone mode the logday filter covers the two dates that
            // getFewDaysAgoString gives for offsets -1 and 1, and the eventtime bounds cut the
            // rows to the first and last second of day in the given zone. Otherwise only the
            // logday equal to day without dashes is read.
            if (is_multi_timezone.equals("true")) {
                String logDayEnd = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String logDayBegin = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                //eventtime
                //  需要根据时区转换时间戳 startTime和endTime
                //  时间戳是格式化所执行时区的 起止时间
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);

                where = " logday >=" + logDayEnd + " and logday <=" +
                        logDayBegin + " and eventtime >=" + startTime + " and eventtime <=" +
                        endTime + " ";
            } else {
                String logDay = day.replaceAll("-", "");
                where = " logday = " + logDay + " ";
            }
            String sql = "select " + column + ", platform, sum(cashadd) from realtime_addcash where "
                    + where + " group by fiveMinute, platform";

            psRead = getMysqlReadStatement(sql);
            rs = psRead.executeQuery();

            stmt = getMysqlStatement("insert into realtime_cashadd " +
                    "(day,timezone,time,serverid,channelid,platformid,cashadd) values (?," + timeZone +
                    ",?,'0','0',?,?)");

            // Removes only rows with serverid and channelid '0' and a non-zero platformid for this
            // day and zone, so a rerun replaces the platform rows instead of duplicating them and
            // leaves platformid '0' rows alone.
            stmt.execute("delete from realtime_cashadd where day = '" + day
                    + "' and timezone = " + timeZone
                    + " and serverid = '0' and channelid = '0' and platformid != '0'");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

            Map<String, Integer> offlineCashMap = new HashMap<>();
            while (rs.next()) {
                String platform = rs.getString(2);
                int cash = rs.getInt(3);
                stmt.setTimestamp(1, ts);
                // Keeps characters 11 to 15 of the rendered bucket, the HH:mm part of a yyyy-MM-dd
                // HH:mm:ss value, so a bucket at 08:35:00 is stored as 08:35.
                stmt.setString(2, rs.getString(1).substring(11,16));
                stmt.setString(3, rs.getString(2));
                stmt.setInt(4, rs.getInt(3));
                stmt.addBatch();

                // offline table
                if(realtimeDataInsertOffline) {
                    // A platform starts at 0 the first time it appears, then each bucket's sum is
                    // added, giving the platform's total for the day.
                    Integer plat_cash = offlineCashMap.computeIfAbsent(platform, s-> 0);
                    offlineCashMap.put(platform, plat_cash + cash);
                }
            }

            stmt.executeBatch();
            stmt.getConnection().commit();
            // Runs after the realtime commit, so a failure here leaves realtime_cashadd already
            // updated.
            if(realtimeDataInsertOffline) {
                insertOfflineTable(day, timeZone, offlineCashMap);
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(psRead, stmt, rs);
        }
    }

    public void insertOfflineTable(String day, String timeZone, Map<String, Integer> offlineCashMap) throws Exception {
        PreparedStatement stmt = null;
        try {
            String insertTable = "total_cash";
            stmt = getMysqlStatement("insert into "+insertTable+"" +
                    "(day,timezone,tagvalue,platformid,addtype,cash,cashcount,total_cash) values (?," + timeZone +
                    ",?,?,?,?,?,?)");

            stmt.addBatch("delete from "+insertTable+" where day = '" + day
                    + "' and timezone = " + timeZone
                    + " and serverid = '0' and channelid = '0' and platformid != '0'");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

            // Writes one row per platform: tagvalue and addtype are empty, cash and cashcount are
            // 0, and total_cash carries the summed amount.
            for (Map.Entry<String, Integer> entry :  offlineCashMap.entrySet()){
                stmt.setTimestamp(1, ts);
                stmt.setString(2, "");
                stmt.setString(3, entry.getKey());
                stmt.setString(4, "");
                stmt.setInt(5, 0);
                stmt.setInt(6, 0);
                stmt.setLong(7, entry.getValue());
                stmt.addBatch();

            }
            stmt.executeBatch();
            stmt.getConnection().commit();
        } finally {
            closeAllConnection(stmt);
        }
    }

    /**
     * 程序入口
     *
     * @param args 计算日期参数
     */
    public static void main(String[] args) throws Exception {
        // Expects day, statementId and timezone in that order; with any other count or an
        // unparseable day it returns without doing anything.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCashAdd().selectAndInsertMysql(args[0], args[1], args[2]);

    }
}
