/*
 * Computes third-day device retention per platform and tag. It counts the devices created two days
 * before the given day, counts those of them also active on that day, and writes the pairs as rows
 * dated on the creation day into realtime_device_third_left_tag. The first query's counts seed a
 * map of UserDayLeftBean through ComputeUtil.computeLeftUserCreateNumById, and
 * computeLeftLoginUserNumById then merges in the counts of the second query, so the creation read
 * must come first. The creation day's old rows are deleted and the map is written as one committed
 * batch.
 */
package com.fennolor.bi.computev2.realtime_user_tag.platform;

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

public class RealTimeCountryDeviceThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_device_third_left_tag";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statementInsert = null;
        PreparedStatement statementRead1 = null;
        PreparedStatement statementRead2 = null;
        ResultSet resultSet1 = null;
        ResultSet resultSet2 = null;

        // twodaysago is derived while day still has its dashes. After the single-timezone branch,
        // every date use reads twodaysago, and only logday takes the stripped day.
        String twodaysago = DateUtil.getFewDaysAgoString(day, -2);

        String sql;
        String logday = null;
        if (is_multi_timezone.equals("true")) {
            String yesterday_logday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
            String tomorrow_logday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
            long dayStartTs = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            long dayEndTs = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
            // The wide logday range only limits the scan; the eventtime bounds pick out the local
            // day for the given timezone.
            sql = " b.logday >=" + yesterday_logday
                    + " and b.logday <=" + tomorrow_logday
                    + " and b.eventtime >=" + dayStartTs
                    + " and b.eventtime <=" + dayEndTs + " ";
        } else {
            day = day.replaceAll("-", "");
            logday = day;
            sql = " b.logday = ? ";
        }

        try {
            // The cohort is restricted to a non-zero platform, server 0 and channel '0', the same
            // slice that the delete and the insert cover.
            statementRead1 = getMysqlReadStatement("select platform, tagvalue, count(distinct deviceid) from tagtotalmaccreate " +
                    "where createDay = '" + twodaysago + "' and timezone = ? " +
                    "and platform != 0 and serverid = 0 and channel = '0' " +
                    "group by platform, tagvalue");
            statementRead1.setString(1, timezone);
            resultSet1 = statementRead1.executeQuery();
            Map<String, UserDayLeftBean> map = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNumById(resultSet1, map);

            statementRead2 = getMysqlReadStatement("select a.platform, a.tagvalue, count(distinct a.deviceid) from tagtotalmaccreate a " +
                    "inner join realtime_activeuser b on a.deviceid = b.deviceid " +
                    "where a.createday='" + twodaysago + "' and a.timezone=? and " + sql + " group by a.platform, a.tagvalue");
            // The timezone mark precedes the optional logday mark in the query text, so logday is
            // bound second, and only when the single-timezone branch set it.
            statementRead2.setString(1, timezone);
            if (logday != null) {
                statementRead2.setString(2, logday);
            }
            resultSet2 = statementRead2.executeQuery();
            ComputeUtil.computeLeftLoginUserNumById(resultSet2, map);

            statementInsert = getMysqlStatement("insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, tagvalue, " +
                    "devicecreatenum, logindevicenum, device_left_rate) values (?,?,'0','0',?,?,?,?,?)");
            // The rows are dated on the creation day, not the processed day, so the delete targets
            // twodaysago and a rerun replaces its rows.
            try (PreparedStatement statementDelete = statementInsert.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? " +
                    "and platformid != '0' and channelid = '0' and serverid = '0'")) {
                statementDelete.setString(1, twodaysago);
                statementDelete.setString(2, timezone);
                statementDelete.execute();
            }

            Timestamp timestamp = new Timestamp(DateUtil.getDay(twodaysago).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                UserDayLeftBean userDayLeftBean = entry.getValue();
                String id = userDayLeftBean.getId();
                // The id is split at its first "_" only; a tag containing "_" stays whole.
                String platformId = id.split("_", 2)[0];
                // An id with no "_" would make index 1 throw, so each bean id must hold the
                // platform ahead of its first "_".
                String tagvalue = id.split("_", 2)[1];
                statementInsert.setTimestamp(1, timestamp);
                statementInsert.setString(2, timezone);
                statementInsert.setString(3, platformId);
                statementInsert.setString(4, tagvalue);
                statementInsert.setInt(5, userDayLeftBean.getUserCreateNum());
                statementInsert.setInt(6, userDayLeftBean.getLoginUserNum());
                // The rate is read from the bean as the ComputeUtil calls left it; no division
                // happens in this loop.
                statementInsert.setFloat(7, userDayLeftBean.getDayLeft());
                statementInsert.addBatch();
            }

            statementInsert.executeBatch();
            // The delete and the batch share this connection, so this single commit covers both.
            statementInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(statementInsert, statementRead1, statementRead2, resultSet1, resultSet2);
        }
    }

    public static void main(String[] args) throws Exception {
        // It runs only with exactly three arguments and a first argument that DateUtil.getDay
        // accepts; otherwise it does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryDeviceThirdLeft realTimeCountryDeviceThirdLeft = new RealTimeCountryDeviceThirdLeft();
            realTimeCountryDeviceThirdLeft.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
