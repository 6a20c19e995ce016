/*
 * Computes hourly counts of distinct paying users per channel and tag for one local day and
 * timezone. The query buckets realtime_addcash rows by shifted hour, and RealTimeComputeUtil turns
 * those rows into UserResultObj records. The day's existing non-zero-channel rows are then
 * deleted, and the records are inserted as one batch and committed.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryAddCashUserByHour extends SQLBase {
    /**
     * 日志器.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_addcash_user_tag_by_hour";

    /**
     * statementId is only logged. day serves both as the window and as the stamp on every row
     * written.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();

        //声明连接和读取、插入对象
        PreparedStatement ps = null;
        PreparedStatement ps1 = null;
        ResultSet rs1 = null;

        //查询当前日期 （实时数据库存有时区+8）
        String last_day = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String next_day = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        long starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            // The hour key is the first 13 characters, yyyy-MM-dd HH, of the event time shifted by
            // (timezone-8)*60 minutes. For example, timezone 0 maps a rendered 09:40 to hour 01,
            // while timezone 8 leaves it unchanged. The left join keeps users with no realtime_tag
            // row under a null tagvalue. Every addcash row in the window counts, whatever its
            // cashadd value.
            String sql1 = "select substring(date_add(FROM_UNIXTIME(a.eventtime),interval ((?-8)*60) minute),1,13) as hour, a.channelid, t.tagvalue, count(distinct a.userid) " +
                    "from realtime_addcash a " +
                    "left join realtime_tag t " +
                    "on a.userid = t.userid " +
                    "where a.logday >= " + last_day + " and a.logday <= " + next_day + " " +
                    "and a.eventtime >= " + starttime + " " +
                    "and a.eventtime <= " + endtime + "  " +
                    "group by hour, a.channelid, t.tagvalue";

            ps1 = getMysqlReadStatement(sql1);
            ps1.setString(1, timezone);
            rs1 = ps1.executeQuery();

            // RealTimeComputeUtil reads the grouped rows together with day. Each record returned
            // exposes the hour, the channel as id, the tag, and the count as res.
            List<UserResultObj> results = RealTimeComputeUtil.getByHourById(rs1, day);

            //将计算结果保存到Mysql中
            String insertSQL = "insert into realtime_addcash_user_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) " +
                    "values (?,?,?,'0',?,'0',?,?)";

            ps = getMysqlStatement(insertSQL);

            // 先删除 然后 重新插入
            String delSQL = "delete from realtime_addcash_user_tag_by_hour where day = '" + day + "' and timezone = ?"
                    + " and channelid != '0' and platformid = '0' and serverid = '0'";
            try (PreparedStatement delPs = ps.getConnection().prepareStatement(delSQL)) {
                delPs.setString(1, timezone);
                delPs.executeUpdate();
            }

            Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());
            for (UserResultObj result : results) {
                Integer hour = result.getHour();
                String channelId = result.getId();
                String tagValue = result.getTagvalue();
                Integer addCashUser = result.getRes();

                ps.setTimestamp(1, dayTime);
                ps.setString(2, timezone);
                // hour and addCashUser are Integer values unboxed by setInt, so a null in either
                // would throw NullPointerException here.
                ps.setInt(3, hour);
                ps.setString(4, channelId);
                ps.setString(5, tagValue);
                ps.setInt(6, addCashUser);
                ps.addBatch();
            }

            // All rows are written in one batch and then committed. An empty result list leaves
            // the day's slice empty after the delete.
            ps.executeBatch();
            ps.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // 释放资源
            closeAllConnection(ps1, ps, rs1);
        }
    }

    /**
     * Requires exactly three arguments (day, statementId, timezone) and a day that DateUtil can
     * parse; otherwise it returns without work.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryAddCashUserByHour rd = new RealTimeCountryAddCashUserByHour();
            rd.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
