/*
 * Computes per-tag three-day retention for one timezone. It counts users created two days before
 * the given day, then counts how many of them were active during that day in local time. Both read
 * queries feed one map through ComputeUtil, and each map entry becomes one batched insert.
 * Existing rows for the cohort day, the timezone and the all-zero server, channel and platform
 * slice are deleted before the batch, so a rerun replaces those rows instead of doubling them.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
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
 * 按标签计算三日留存的数据
 */
public class RealTimeCountryUserThirdLeft extends SQLBase {
    /**
     * 日志器.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_user_third_left_tag";

    /**
     * Uses day as yyyy-MM-dd and statementId only for logging. The cohort day is day shifted by
     * -2, so for a day D the method checks users created on D-2 for activity on D.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();

        //声明连接和读取、插入对象
        PreparedStatement ps = null;
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;

        // logday is compared as yyyyMMdd with the dashes removed. The span from the -1 to the +1
        // day offset is only a coarse filter, and the eventtime bounds pin the exact local day
        // from 00:00:00 to 23:59:59 in timezone.
        String last_day = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String next_day = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        long starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        String day_before_yesterday = DateUtil.getFewDaysAgoString(day, -2);

        try {
            // Gives cohort size per tag: distinct users whose createDay is the cohort day in the
            // all-zero platform, server and channel slice. The rows go to ComputeUtil together
            // with the map that later also collects login counts.
            String sql = "select tagvalue,count(distinct userid) from tagtotalusercreate where timezone = ? and createDay = '" + day_before_yesterday + "' and platform = 0 and serverid = 0 and channel = '0' group by tagvalue";
            ps1 = getMysqlReadStatement(sql);
            ps1.setString(1, timezone);
            rs1 = ps1.executeQuery();
            Map<String, UserDayLeftBean> resultMap = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(rs1, resultMap);

            // The inner select keeps only users whose cohort-day totalusercreate row has no
            // earlier row in the same timezone, that is, first-time creations. The where
            // conditions on b and c make both outer left joins act as inner joins, so a user is
            // counted under a tagvalue only with a realtime_tag row and an active event inside
            // day's window.
            String sql1 = "select c.tagvalue,count(distinct a.userid) from("
                    + "select distinct a.userid from totalusercreate a "
                    + "left join totalusercreate b on a.userid=b.userid and b.createday<'" + day_before_yesterday + "' and b.timezone=? "
                    + "where a.createday='" + day_before_yesterday + "' and a.timezone=? and b.userid is null"
                    + ")a left join realtime_activeuser b on a.userid=b.userid "
                    + "left join realtime_tag c on a.userid=c.userid "
                    + "where b.logday >= " + last_day + " and b.logday <= " + next_day + " and b.eventtime >= " + starttime + "  and b.eventtime <= " + endtime + " "
                    + "and b.userid is not null and c.userid is not null "
                    + "group by c.tagvalue";
            ps2 = getMysqlReadStatement(sql1);
            // Both placeholders carry the timezone: the first is in the anti-join condition and
            // the second is in the inner where clause.
            ps2.setString(1, timezone);
            ps2.setString(2, timezone);
            rs2 = ps2.executeQuery();
            // Login counts are merged into the same map that the cohort query filled.
            ComputeUtil.computeLeftLoginUserNum(rs2, resultMap);


            //将计算结果保存到Mysql中
            String insertSQL = "insert into realtime_user_third_left_tag (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?,?,?,?,?,?,?,?,?)";
            ps = getMysqlStatement(insertSQL);

            // 先删除 然后 重新插入
            String delSQL = "delete from realtime_user_third_left_tag where day = '" + day_before_yesterday + "'" + " and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'";
            try (PreparedStatement delPs = ps.getConnection().prepareStatement(delSQL)) {
                delPs.setString(1, timezone);
                delPs.executeUpdate();
            }

            // Every row is stamped with the cohort day as parsed by DateUtil.getDay.
            Timestamp dayTime = new Timestamp(DateUtil.getDay(day_before_yesterday).getTime());

            // Each map entry becomes one row: its id fills tagvalue, the bean supplies both counts
            // and the rate, and server, channel and platform are fixed to '0'. An empty map still
            // clears the old rows but inserts nothing.
            for (Map.Entry<String, UserDayLeftBean> entry : resultMap.entrySet()) {
                UserDayLeftBean dayLeftBean = entry.getValue();
                ps.setTimestamp(1, dayTime);
                ps.setString(2, timezone);
                ps.setString(3, "0");
                ps.setString(4, "0");
                ps.setString(5, "0");
                ps.setString(6, dayLeftBean.getId());
                ps.setInt(7, dayLeftBean.getUserCreateNum());
                ps.setInt(8, dayLeftBean.getLoginUserNum());
                ps.setFloat(9, dayLeftBean.getDayLeft());
                ps.addBatch();
            }

            // The batch is sent and the connection committed. The finally block closes all
            // statements and result sets even when a query throws.
            ps.executeBatch();
            ps.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // 释放资源
            closeAllConnection(ps, ps1, ps2, rs1, rs2);
        }
    }

    /**
     * Runs only with exactly three arguments, in the order day, statementId, timezone, and only
     * with a day that DateUtil can parse. Any other input exits silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryUserThirdLeft rd = new RealTimeCountryUserThirdLeft();
            rd.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
