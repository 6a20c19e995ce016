/*
 * Sums cashadd per tag value over the given day in the given timezone and upserts one row per tag
 * into realtime_cashadd_tag. Each row is stamped with the HH:mm of the five-minute bucket of the
 * day's latest addcash event. The steps match the paying-user count: compute the bounds, run one
 * read query, batch the upserts, commit. No cashadd > 0 filter is applied here, so every event row
 * in the window feeds both the sum and the bucket time.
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

public class RealTimeCountryCashAdd extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_cashadd_tag";

    @Override
    public void selectAndInsertMysql(String day, String ds, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, ds, timezone);

        TimeUtil time = new TimeUtil();
        PreparedStatement insert = null, select = null;
        ResultSet resultSet = null;

        // logday区间
        String bd = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        // One extra logday on each side covers a timezone day that spans two logday values;
        // eventtime does the precise cut.
        String ed = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");

        // 当前日期时区零点的时间戳
        long bts = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        // 当前日期时区23:59:59的时间戳
        long ets = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            // 充值金额
            String sql = "select (select date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute from realtime_addcash where logday >=" + bd + " and logday <=" + ed + " and eventtime >=" + bts + " and eventtime <=" + ets + ") as fiveminute, t.tagvalue, sum(a.cashadd) from realtime_addcash a inner join realtime_tag t on a.userid = t.userid where a.logday >= " + bd + " and a.logday <= " + ed + " and a.eventtime >= " + bts + " and a.eventtime <= " + ets + " group by t.tagvalue";
            select = getMysqlReadStatement(sql);
            resultSet = select.executeQuery();

            sql = "insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) values (?," + timezone + ",?,?,?,?,?,?) ON DUPLICATE KEY UPDATE cashadd=VALUES(cashadd)";
            insert = getMysqlStatement(sql);

            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                insert.setTimestamp(1, ts);
                // Characters 11 to 15 of the datetime string are "HH:mm".
                insert.setString(2, resultSet.getString(1).substring(11, 16));
                insert.setString(3, "0");
                insert.setString(4, "0");
                insert.setString(5, "0");
                insert.setString(6, resultSet.getString(2) == null ? "Unknown" : resultSet.getString(2));
                // The grouped sum is read with getInt; a null tagvalue is written as "Unknown".
                insert.setInt(7, resultSet.getInt(3));
                insert.addBatch();
            }
            // A duplicate key overwrites only cashadd, so rerunning within the same bucket
            // replaces the total instead of adding to it.
            insert.executeBatch();
            insert.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(select, insert, resultSet);
        }
    }

    /**
     * Silently does nothing unless there are exactly three arguments and DateUtil.getDay accepts
     * the first.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryCashAdd realTimeCountryCashAdd = new RealTimeCountryCashAdd();
            realTimeCountryCashAdd.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
