/*
 * Computes daily device retention for creation cohorts. For each create day in a window ending
 * yesterday, and for each platform and tag, it counts the devices created and how many of them
 * were active on the target day, then replaces that day's rows in realtime_device_days_left.
 * selectAndInsertMysql deletes the day's platform rows, reads cohort sizes left-joined to
 * returning counts, batches one insert per row and commits. When realtimeDataInsertOffline is set,
 * it also sums the returning devices across tags and passes that map to insertOfflineTable, which
 * replaces the matching device_left rows in a second commit.
 */
package com.fennolor.bi.computev2.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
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

public class RealTimeCountryDeviceDaysLeft extends SQLBase {
    private static final int SeqNum = 3;
    private static final int days = 24;

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_device_days_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement statementInsert = null;
        PreparedStatement statementRead = null;
        ResultSet resultSet = null;

        // The window runs from 59 days before day up to yesterday, so the target day itself is
        // never a create day here.
        String yesterday = DateUtil.getFewDaysAgoString(day, -1);
        String beginDay = DateUtil.getFewDaysAgoString(day, -59);
        // When yesterday is not an opened date, the method returns before any delete or insert and
        // leaves both tables untouched.
        if (!DateUtil.isOpenedDate(yesterday)) {  // 尚未开服
            return;
        }
        // A window start that falls before opening is clamped to mOpenDate, so the create-day
        // range begins there instead.
        if (!DateUtil.isOpenedDate(beginDay)) {  // 累计60天不满
            beginDay = mOpenDate;
        }
        String sql;
        // logday stays null in multi-timezone mode, which tells the binding step below that sql
        // carries no ? mark.
        String logday = null;
        if (is_multi_timezone.equals("true")) {
            String yesterday_logday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
            String tomorrow_logday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
            long dayStartTs = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            long dayEndTs = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
            // The logday range around the day is only a coarse bound. The eventtime bounds then
            // select exactly the local day in the given timezone.
            sql = " logday >= " + yesterday_logday
                    + " and logday <= " + tomorrow_logday
                    + " and eventtime >= " + dayStartTs
                    + " and eventtime <= " + dayEndTs;
        } else {
            logday = day.replaceAll("-", "");
            sql = " logday = ? ";
        }

        try {
            statementInsert = getMysqlStatement("insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, " +
                    "createday, tagvalue, devicecreatenum, logindevicenum, device_days_left) " +
                    "values (?,?,?,?,?,?,?,?,?,?)");
            // The day's non-zero platform rows are deleted first so that a rerun replaces them,
            // since this insert has no duplicate-key clause. The delete runs on the insert
            // statement's connection, which is the connection the commit below is called on.
            try (PreparedStatement statementDelete = statementInsert.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'")) {
                statementDelete.setString(1, day);
                statementDelete.setString(2, timezone);
                statementDelete.execute();
            }
            // Subquery a gives the cohort sizes, and subquery b counts the cohort devices found in
            // realtime_activeuser for the day. The left join with ifnull yields 0 for cohorts in
            // which no device returned.
            statementRead = getMysqlReadStatement("select a.createday, a.tagvalue, a.newdevice, ifnull(b.leftdevice, 0), a.platform from " +
                    "(select createday, platform, tagvalue, count(distinct deviceid) as newdevice from tagtotalmaccreate " +
                    "force index(createday_index) where createday>='" + beginDay + "' and createday<='" + yesterday +
                    "' and timezone=? and platform != 0 and serverid = 0 and channel = '0' " +
                    "group by createday, platform, tagvalue)a " +
                    "left join (select a.mindt, a.platform, a.tagvalue, count(distinct a.deviceid) leftdevice from " +
                    "(select distinct createday as mindt,deviceid,tagvalue,platform from tagtotalmaccreate " +
                    "force index(createday_index) where createday>='" + beginDay + "' " +
                    "and createday<='" + yesterday + "' and timezone=? and serverid =0 and channel ='0' and platform !=0) " +
                    "a inner join (select distinct deviceid from realtime_activeuser " +
                    "where " + sql + ")" +
                    "b on a.deviceid=b.deviceid group by a.mindt, a.platform, a.tagvalue)b " +
                    "on a.createday = b.mindt and a.tagvalue= b.tagvalue and a.platform = b.platform " +
                    "order by a.createday");
            // Both timezone marks come before the logday mark in the query text, so logday is
            // bound third, and only when the single-timezone branch set it.
            statementRead.setString(1, timezone);
            statementRead.setString(2, timezone);
            if (logday != null) {
                statementRead.setString(3, logday);
            }
            resultSet = statementRead.executeQuery();

            Map<String, Integer> map = new HashMap<>();
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                // 将数据插入到数据库中
                String curCreateDay = resultSet.getString(1);
                Integer createNum = resultSet.getInt(3);
                Integer leftNum = resultSet.getInt(4);
                String platformId = resultSet.getString(5);
                statementInsert.setTimestamp(1, timestamp);
                statementInsert.setString(2, timezone);
                statementInsert.setString(3, "0");
                statementInsert.setString(4, "0");
                statementInsert.setString(5, platformId);
                statementInsert.setString(6, curCreateDay);
                statementInsert.setString(7, resultSet.getString(2));   // 标签
                statementInsert.setInt(8, createNum);
                statementInsert.setInt(9, leftNum);
                // The rate is leftNum / createNum before ComputeUtil.retainFourDecimal is applied,
                // so 3 returning devices out of 8 created give 0.375.
                statementInsert.setFloat(10, ComputeUtil.retainFourDecimal(leftNum.floatValue() / createNum.floatValue()));
                statementInsert.addBatch();

                // Sums returning devices per create day and platform across tags for the offline
                // table; the map is written by insertOfflineTable after the batch is committed.
                if (realtimeDataInsertOffline) {
                    String key = curCreateDay + "|" + platformId;
                    // For example, two tags with 2 and 5 returning devices on the same create day
                    // and platform leave 7 under that key.
                    Integer num = map.computeIfAbsent(key, k -> 0);
                    map.put(key, leftNum + num);
                }
            }
            statementInsert.executeBatch();
            statementInsert.getConnection().commit();
            // The offline write starts only after the realtime batch is committed, so a failure
            // there leaves the realtime rows in place.
            if (realtimeDataInsertOffline) {
                insertOfflineTable(day, timezone, map);
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(statementInsert, statementRead, resultSet);
        }
    }

    /**
     * Replaces the device_left rows for the day and timezone whose server and channel are '0' and
     * whose platform is not '0'. It inserts one row per map key, with an empty tag value and the
     * summed count. timezone must parse as an integer, or Integer.parseInt throws before the
     * delete runs.
     */
    public void insertOfflineTable(String day, String timezone, Map<String, Integer> map) throws Exception {
        PreparedStatement statementInsert = null;

        try {
            statementInsert = getMysqlStatement("insert into device_left(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum)" +
                    " values (?,?,?,?,?,?,?,?)");
            try (PreparedStatement statementDelete = statementInsert.getConnection().prepareStatement("delete from device_left where logdate = ? and timezone = ? " +
                    "and serverid='0' and channelid='0' and platformid!='0'")) {
                statementDelete.setString(1, day);
                statementDelete.setInt(2, Integer.parseInt(timezone));
                statementDelete.execute();
            }

            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                // The pipe is escaped because split takes a regular expression; an unescaped |
                // would split between every character.
                String[] str = entry.getKey().split("\\|");
                statementInsert.setString(1, day);
                statementInsert.setInt(2, Integer.parseInt(timezone));
                statementInsert.setString(3, "");
                statementInsert.setString(4, "0");
                statementInsert.setString(5, "0");
                statementInsert.setString(6, str[1]);   // 平台
                statementInsert.setString(7, str[0]);  // 创角日期
                statementInsert.setInt(8, entry.getValue());
                statementInsert.addBatch();
            }

            // An empty map still runs the delete, so the day's offline rows end up removed and
            // nothing is inserted.
            statementInsert.executeBatch();
            statementInsert.getConnection().commit();
        } finally {
            closeAllConnection(statementInsert);
        }
    }


    public static void main(String[] args) throws Exception {
        // It runs only with exactly three arguments and a first argument that DateUtil.getDay
        // accepts; otherwise it does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryDeviceDaysLeft realTimeCountryDeviceDaysLeft = new RealTimeCountryDeviceDaysLeft();
            realTimeCountryDeviceDaysLeft.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
