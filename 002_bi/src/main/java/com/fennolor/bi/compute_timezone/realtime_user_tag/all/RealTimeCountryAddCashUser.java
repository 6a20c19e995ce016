/*
 * Counts, per tag value, the distinct users with a positive cashadd during the given day in the
 * given timezone. It upserts one row per tag into realtime_addcash_user_tag, labelled with the
 * HH:mm of the five-minute bucket that holds the day's latest such payment. selectAndInsertMysql
 * derives the time bounds, runs one read query, batches the upserts and commits them; main only
 * forwards three command-line arguments to it.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the current day's distinct paying-user count per tag value, stamped with the five-minute
 * bucket of the latest payment so far in that timezone.
 */
public class RealTimeCountryAddCashUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_addcash_user_tag";


    @Override
    public void selectAndInsertMysql(String day, String ds, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, ds, timezone);

        TimeUtil time = new TimeUtil();
        PreparedStatement insert = null, select = null;
        ResultSet resultSet = null;

        // logday区间
        String bd = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        // bd and ed widen the logday filter by one day on each side of day, because a timezone's
        // calendar day can spread over two logday values; the eventtime bounds below make the
        // exact cut.
        String ed = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");

        // 当前日期时区零点的时间戳
        long bts = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        // 当前日期时区23:59:59的时间戳
        long ets = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            // 充值用户数
            String sql = "select (select date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute from realtime_addcash where logday >=" + bd + " and logday <=" + ed + " and eventtime >=" + bts + " and eventtime <=" + ets + " and cashadd > 0) as fiveminute, b.tagvalue, count(distinct a.userid) from realtime_addcash a inner join realtime_tag b on a.userid=b.userid where a.logday >=" + bd + " and a.logday <=" + ed + " and a.eventtime >=" + bts + " and a.eventtime <=" + ets + " and a.cashadd > 0 group by b.tagvalue";
            select = getMysqlReadStatement(sql);
            resultSet = select.executeQuery();

            sql = "insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values (?," + timezone + ",?,?,?,?,?,?) ON DUPLICATE KEY UPDATE addcash_user=VALUES(addcash_user)";
            insert = getMysqlStatement(sql);

            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                insert.setTimestamp(1, ts);
                // Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" value are the "HH:mm" part, so
                // 02:05:00 is stored as "02:05".
                insert.setString(2, resultSet.getString(1).substring(11, 16));
                insert.setString(3, "0");
                insert.setString(4, "0");
                insert.setString(5, "0");
                // A tag row whose tagvalue is null is written as "Unknown".
                insert.setString(6, resultSet.getString(2) == null ? "Unknown" : resultSet.getString(2));
                insert.setInt(7, resultSet.getInt(3));
                insert.addBatch();
            }
            // If no payment matches, the batch is empty and the existing rows stay as they are; on
            // a duplicate key only addcash_user is overwritten, so a rerun refreshes the count.
            insert.executeBatch();
            insert.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(select, insert, resultSet);
        }
    }

    /**
     * Does nothing unless exactly three arguments are given and DateUtil.getDay accepts the first;
     * the arguments are the day, the statement id (only logged) and the timezone offset.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryAddCashUser realTimeCountryAddCashUser = new RealTimeCountryAddCashUser();
            realTimeCountryAddCashUser.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
