/*
 * Computes, per channel, how many devices first created on a cohort day were active again on the
 * given day, and rewrites the cohort day's channel rows in realtime_mac_second_left. The cohort
 * day is derived from day through DateUtil. A first query counts the cohort's first-time devices
 * per channel. A second query counts those same devices found in realtime_activeuser within day's
 * local time window. Both results meet in one map through ComputeUtil, whose beans become the
 * inserted rows, queued behind a delete and then committed.
 */
package com.fennolor.bi.compute_timezone.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 2日次日留存，mysql表
 */
public class RealTimeMacSecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_mac_second_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        checkTimezone(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null, readMysqlPs1 = null, readMysqlPs2 = null;
        ResultSet rs = null, rs1 = null;
        // Cohort day is day shifted by the offset -1 through DateUtil. It keeps its dashes because
        // it is bound as createDay and becomes the stored day.
        String dayToString = DateUtil.getFewDaysAgoString(day, -1);
        // The same date with dashes removed serves as the lower logday bound, so logday is
        // compared as a compact date string.
        String logFirstDay = dayToString.replaceAll("-", "");
        String logSecondDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        // Day's first and last second in the given timezone, as TimeUtil computes them; an
        // activity counts only when its eventtime lies within this inclusive range.
        long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try {
            // The self left join keeps a device only when no row for it has an earlier createDay
            // in the same timezone, so each device counts on its first creation day only; channel
            // '0' is excluded here.
            readMysqlPs1 = getMysqlReadStatement("select t.channel,count(distinct t.deviceid) from totalmaccreate t " +
                    "left join totalmaccreate b " +
                    " on t.deviceid = b.deviceid and b.timezone = " + timezone + " " +
                    " and b.createDay < ?" +
                    " where t.createDay = ? and t.timezone = " + timezone + " and b.deviceid is null and t.channel != '0' group by t.channel");
            readMysqlPs1.setString(1, dayToString);
            readMysqlPs1.setString(2, dayToString);
            rs = readMysqlPs1.executeQuery();
            // Both ComputeUtil calls fill this map, so a channel's creation count and return count
            // end up in the same bean.
            Map<String, UserDayLeftBean> batch = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(rs, batch);
            StringBuilder sql = new StringBuilder();
            // Counts devices active within day's window whose creation row is on the cohort day (b
            // matched) and which have no earlier creation row (c unmatched), grouped by the
            // creation channel b.channel rather than by the activity's channel.
            sql.append("select b.channel,count(distinct a.deviceid) from ");
            sql.append("realtime_activeuser a ");
            sql.append("left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? " +
                    "and b.timezone = " + timezone + " ");
            sql.append("left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? " +
                    "and c.timezone = " + timezone + " ");
            sql.append("where a.logday >= ? and a.logday <= ? and a.eventtime >= ? and a.eventtime <= ? ");
            sql.append("and b.deviceid is not null and c.deviceid is null group by b.channel");

            readMysqlPs2 = getMysqlReadStatement(sql.toString());
            readMysqlPs2.setString(1, dayToString);
            readMysqlPs2.setString(2, dayToString);
            readMysqlPs2.setString(3, logFirstDay);
            readMysqlPs2.setString(4, logSecondDay);
            readMysqlPs2.setLong(5, startTime);
            readMysqlPs2.setLong(6, endTime);
            rs1 = readMysqlPs2.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(rs1, batch);
            ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_second_left" +
            		") values (?," + timezone + ",'0',?,'0',?,?,?)");
            // The delete is queued before the inserts, so the cohort day's channel rows (serverid
            // and platformid '0') are cleared first and a rerun replaces them instead of adding
            // duplicates; the channelid '0' row is kept.
            ps.addBatch("delete from " + TABLE + " where day = '" + dayToString + "' and timezone = " + timezone + " and serverid = '0' and platformid = '0' and channelid != '0' ");
            // Rows are stored under the cohort day, not under day.
            Timestamp curDay = new Timestamp(DateUtil.getDay(dayToString).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : batch.entrySet()) {
                UserDayLeftBean value = entry.getValue();
                ps.setTimestamp(1, curDay);
                ps.setString(2, value.getId());
                ps.setInt(3, value.getUserCreateNum());
                ps.setInt(4, value.getLoginUserNum());
                ps.setFloat(5, value.getDayLeft());
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(ps, readMysqlPs1, readMysqlPs2, rs, rs1);
        }
    }

    /**
     * Accepts any string BigDecimal parses, such as "8" or "-5.5", and turns null or text like
     * "UTC" into IllegalArgumentException before any SQL is built, since the value is pasted
     * unquoted into SQL text.
     */
    private static void checkTimezone(String timezone) {
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("invalid timezone: " + timezone, e);
        }
    }

    /**
     * Runs only with exactly three arguments (day, statementId, timezone) and a day that
     * DateUtil.getDay parses; any other input returns silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null)
            new RealTimeMacSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
