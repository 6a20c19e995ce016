/*
 * Counts, for one local day and timezone, the distinct tagged users who paid in each non-zero
 * channel, and upserts one row per channel and tag. A single query joins the per-channel, per-tag
 * counts with each channel's latest five-minute slot. Each result row becomes one batched insert,
 * and the batch is committed once at the end.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryAddCashUser extends SQLBase {
    /**
     * 日志器.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_addcash_user_tag";

    /**
     * statementId is only logged. timezone feeds both the epoch bounds and the hour shift inside
     * the query.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();

        //声明连接和读取、插入对象
        PreparedStatement ps = null;
        PreparedStatement ps1 = null;
        ResultSet rs = null;

        //查询当前日期 （实时数据库存有时区+8）
        String last_day = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String next_day = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        long starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);


        try {
            //将计算结果保存到Mysql中
            String insertSQL = "insert into realtime_addcash_user_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values (?,?,?,'0',?,'0',?,?) " +
                    "ON DUPLICATE KEY UPDATE addcash_user=VALUES(addcash_user)";

            // Each channel is stamped with its own latest payment time, floored to five minutes, so
            // channels may land in different time slots.
            String sql1 = "select b.fiveMinute, a.channelid, a.tagvalue, a.nums " +
                    "from (" +
                    "select b.tagvalue, a.channelid, count(distinct a.userid) as nums " +
                    "from realtime_addcash a " +
                    "inner join realtime_tag b " +
                    "on a.userid=b.userid " +
                    "where a.logday >=" + last_day + " and a.logday <=" + next_day + " and a.eventtime >=" + starttime + " and a.eventtime <=" + endtime + " and a.cashadd > 0 " +
                    "and a.channelid != '0' group by b.tagvalue, a.channelid" +
                    ")a " +
                    "inner join (" +
                    "select channelid, date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?-8)*60) minute) as fiveMinute " +
                    "from realtime_addcash " +
                    "where logday >=" + last_day + " and logday <=" + next_day + " and eventtime >=" + starttime + " " +
                    "and eventtime <=" + endtime + " and cashadd > 0 " +
                    "group by channelid" +
                    ")b on a.channelid = b.channelid";

            // Only rows with a positive cashadd count, and the inner join to realtime_tag drops
            // users with no tag row. Subquery b covers every channel, but joining it to a drops
            // channel '0'. The slot floors the channel's latest eventtime to 300 seconds, so 1000
            // becomes 900. It then shifts the result by (timezone-8)*60 minutes, so timezone 0
            // moves a rendered 08:05 back to 00:05.
            ps1 = getMysqlReadStatement(sql1);
            // The only placeholder is the timezone inside the shift interval.
            ps1.setString(1, timezone);
            rs = ps1.executeQuery();
            // On a duplicate key the insert overwrites addcash_user, so rerunning during the day
            // refreshes the count instead of failing.
            ps = getMysqlStatement(insertSQL);

            // The day column holds the requested day as parsed by DateUtil.getDay, while the time
            // column carries the slot.
            Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());

            while (rs.next()) {
                ps.setTimestamp(1, dayTime);
                ps.setString(2, timezone);
                // Characters 11 to 15 of the yyyy-MM-dd HH:mm:ss text are HH:mm, and that is what
                // the time column stores.
                ps.setString(3, rs.getString(1).substring(11, 16));
                ps.setString(4, rs.getString(2));
                // A null tagvalue coming from the tag table is stored as UnknownUser.
                ps.setString(5, rs.getString(3) == null ? "UnknownUser" : rs.getString(3));
                ps.setInt(6, rs.getInt(4));
                ps.addBatch();
            }

            // All rows go out in one batch under a single commit. An empty result adds no rows.
            ps.executeBatch();
            ps.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // 释放资源
            closeAllConnection(ps1, ps, rs);
        }
    }

    /**
     * Acts only on three arguments (day, statementId, timezone) with a day that DateUtil can
     * parse; otherwise it does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryAddCashUser rd = new RealTimeCountryAddCashUser();
            rd.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
