/*
 * Computes next-day device retention per tag for devices created the day before day, at the level
 * where server, channel and platform are all 0. A first query fills a map with created-device
 * counts per tag. A second query joins the same devices to realtime_activeuser filtered to day and
 * adds the returning counts to that map. Each map entry then becomes one row stored under
 * yesterday's date, after that date's all-level rows are deleted.
 */
package com.fennolor.bi.computev2.realtime_user_tag.all;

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
 * Next-day retention: devices created yesterday, and how many of them were active on the given
 * day, per tag, with platform, server and channel all 0.
 */
public class RealTimeCountryDeviceSecondLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_device_second_left_tag";

    /**
     * yesterday is taken from day before the single-timezone branch rewrites day, so it keeps its
     * dashed form for the creation filters, the delete and the row timestamp.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statementInsert = null;
        PreparedStatement statementRead1 = null;
        PreparedStatement statementRead2 = null;
        ResultSet resultSet1 = null;
        ResultSet resultSet2 = null;

        String yesterday = DateUtil.getFewDaysAgoString(day, -1);

        String sql;
        String logday = null;
        if (is_multi_timezone.equals("true")) {
            // The logday range spans the day before through the day after, and the eventtime
            // bounds from day's start and end in timezone restrict matches to the local day; the
            // fragment relies on alias b for realtime_activeuser.
            String yesterday_logday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
            String tomorrow_logday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
            long dayStartTs = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            long dayEndTs = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
            sql = " b.logday >=" + yesterday_logday
                    + " and b.logday <=" + tomorrow_logday
                    + " and b.eventtime >=" + dayStartTs
                    + " and b.eventtime <=" + dayEndTs + " ";
        } else {
            // From here on, day is the dash-free form and serves only as the logday parameter.
            day = day.replaceAll("-", "");
            logday = day;
            sql = " b.logday = ? ";
        }

        try {
            // yesterday is inlined as quoted text, so timezone is the statement's only
            // placeholder.
            statementRead1 = getMysqlReadStatement("select tagvalue, count(distinct deviceid) from tagtotalmaccreate " +
                    "where createDay = '" + yesterday + "' and timezone = ? " +
                    "and platform = 0 and serverid = 0 and channel = '0' " +
                    "group by tagvalue");
            statementRead1.setString(1, timezone);
            resultSet1 = statementRead1.executeQuery();
            Map<String, UserDayLeftBean> map = new HashMap<>();
            // Fills the map with created counts keyed per tag; the login query below
            // then adds its counts into the same entries.
            ComputeUtil.computeLeftUserCreateNum(resultSet1, map);

            // The inner join counts only created devices that have an activity row matching the
            // filter in sql. The statement has one placeholder for timezone, plus a second for
            // logday only in single-timezone mode.
            statementRead2 = getMysqlReadStatement("select a.tagvalue, count(distinct a.deviceid) from tagtotalmaccreate a " +
                    "inner join realtime_activeuser b on a.deviceid = b.deviceid  where a.createday='" + yesterday +
                    "' and a.timezone=? and a.platform = 0 and a.serverid = 0 and a.channel = '0' and " + sql + " group by a.tagvalue");
            statementRead2.setString(1, timezone);
            if (logday != null) {
                statementRead2.setString(2, logday);
            }
            resultSet2 = statementRead2.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(resultSet2, map);

            // Server, channel and platform are fixed at '0' in the SQL, leaving six placeholders:
            // date, timezone, tag, created count, returning count and rate.
            statementInsert = getMysqlStatement("insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, tagvalue, " +
                    "devicecreatenum, logindevicenum, device_left_rate) values (?,?,'0','0','0',?,?,?,?)");
            try (PreparedStatement statementDelete = statementInsert.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? " +
                    "and platformid = '0' and channelid = '0' and serverid = '0'")) {
                // The delete is keyed on yesterday, the creation day and the date the new rows are
                // stored under, so re-running for the same day replaces those rows rather than
                // duplicating them.
                statementDelete.setString(1, yesterday);
                statementDelete.setString(2, timezone);
                statementDelete.execute();
            }

            Timestamp timestamp = new Timestamp(DateUtil.getDay(yesterday).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                UserDayLeftBean userDayLeftBean = entry.getValue();
                statementInsert.setTimestamp(1, timestamp);
                statementInsert.setString(2, timezone);
                statementInsert.setString(3, userDayLeftBean.getId());
                statementInsert.setInt(4, userDayLeftBean.getUserCreateNum());
                statementInsert.setInt(5, userDayLeftBean.getLoginUserNum());
                // The rate is whatever the bean holds after the two ComputeUtil calls above.
                statementInsert.setFloat(6, userDayLeftBean.getDayLeft());
                statementInsert.addBatch();
            }

            // If the map is empty, the batch holds no rows and only the already executed delete is
            // committed.
            statementInsert.executeBatch();
            statementInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(statementInsert, statementRead1, statementRead2, resultSet1, resultSet2);
        }
    }

    /**
     * Runs only with exactly three arguments (day, statementId, timezone) and a day that
     * DateUtil.getDay can parse; otherwise it does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryDeviceSecondLeft realTimeCountryDeviceSecondLeft = new RealTimeCountryDeviceSecondLeft();
            realTimeCountryDeviceSecondLeft.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
