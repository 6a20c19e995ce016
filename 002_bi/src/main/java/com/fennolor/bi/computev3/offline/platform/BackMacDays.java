/*
 * Computes, per platform, how many devices active on a given day had a last login no later than
 * the start of a 7-, 14- or 30-day window, split into old and new users, and writes counts and
 * ratios to back_mac_7day, back_mac_14day and back_mac_30day. selectAndInsertMysql calls
 * getBackMacInfo once per window; each call runs four queries on one shared big-data Statement and
 * merges their counts into a map of BackMacDTO keyed by platform. A window whose start date fails
 * DateUtil.isOpenedDate yields null and its table is left untouched. Each non-null map is written
 * as a delete followed by inserts in one batch, committed on its own.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackMacDays extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement stResult = null;
        ResultSet rsResult = null;
        PreparedStatement psInsert7Day = null;
        PreparedStatement psInsert14Day = null;
        PreparedStatement psInsert30Day = null;
        Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());
        try {
            stResult = getBigDataStatement(statementId);

            // All three windows are computed before anything is written, so a query failure in any
            // of them leaves all three tables unchanged.
            Map<String, BackMacDTO> result7 = getBackMacInfo(stResult, rsResult, day, -7, timezone);
            Map<String, BackMacDTO> result14 = getBackMacInfo(stResult, rsResult, day, -14, timezone);
            Map<String, BackMacDTO> result30 = getBackMacInfo(stResult, rsResult, day, -30, timezone);

            // Returning here still runs the finally block, with every insert statement still null.
            if (null == result7 && null == result14 && null == result30) {
                LOGGER.info("result is empty, skip!");
                return;
            }
            // Rows are written with serverid and channelid 0 and a non-zero platform, so the
            // delete below clears exactly the platform-level rows of this day and timezone before
            // they are rewritten.
            if (null != result7) {
                String sqlInsert7Day = "insert into back_mac_7day (day,timezone,serverid,platformid,channelid,"
                        + "macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) "
                        + "values (?," + timezone + ",0,?,0,?,?,?,?,?,?)";
                psInsert7Day = getMysqlStatement(sqlInsert7Day);
                //也是合并渠道的。
                String sqlDelete7Day = "delete from back_mac_7day where day = '" + day
                        + "' and serverid ='0' and platformid != '0' and channelid='0' and timezone=" + timezone + "";
                psInsert7Day.addBatch(sqlDelete7Day);
                Iterator iter7Day = result7.entrySet().iterator();
                Map.Entry entry;

                // One row per platform key; the key must be numeric text for Integer.parseInt, and
                // a failure there throws before this table's batch runs.
                while (iter7Day.hasNext()) {
                    entry = (Map.Entry) iter7Day.next();
                    psInsert7Day.setTimestamp(1, dayTime);
                    psInsert7Day.setInt(2, Integer.parseInt((String) entry.getKey()));
                    psInsert7Day.setInt(3, ((BackMacDTO)entry.getValue()).getDayMacOldUser());
                    psInsert7Day.setInt(4, ((BackMacDTO)entry.getValue()).getDayMacNewUser());
                    psInsert7Day.setInt(5, ((BackMacDTO)entry.getValue()).getActiveOldUserMacs());
                    psInsert7Day.setInt(6, ((BackMacDTO)entry.getValue()).getActiveNewUserMacs());
                    // Both rates are computed by BackMacDTO when read, not stored in it.
                    psInsert7Day.setDouble(7, ((BackMacDTO)entry.getValue()).getOldUserMacRate());
                    psInsert7Day.setDouble(8, ((BackMacDTO)entry.getValue()).getNewUserMacRate());
                    psInsert7Day.addBatch();
                }
                psInsert7Day.executeBatch();
                // Each table commits separately, so an exception while writing a later table
                // leaves the earlier ones committed.
                psInsert7Day.getConnection().commit();
            }
            // Same layout and delete rule as the 7-day table, applied to back_mac_14day.
            if (null != result14) {
                String sqlInsert14Day = "insert into back_mac_14day (day,timezone,serverid,platformid,channelid,"
                        + "macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) "
                        + "values (?," + timezone + ",0,?,0,?,?,?,?,?,?)";
                psInsert14Day = getMysqlStatement(sqlInsert14Day);
                String sqlDelete14Day = "delete from back_mac_14day where day = '" + day
                        + "' and serverid ='0' and platformid != '0' and channelid='0' and timezone=" + timezone + "";
                psInsert14Day.addBatch(sqlDelete14Day);
                Iterator iter14Day = result14.entrySet().iterator();
                Map.Entry entry;
                while (iter14Day.hasNext()) {
                    entry = (Map.Entry) iter14Day.next();
                    psInsert14Day.setTimestamp(1, dayTime);
                    psInsert14Day.setInt(2, Integer.parseInt((String) entry.getKey()));
                    psInsert14Day.setInt(3, ((BackMacDTO)entry.getValue()).getDayMacOldUser());
                    psInsert14Day.setInt(4, ((BackMacDTO)entry.getValue()).getDayMacNewUser());
                    psInsert14Day.setInt(5, ((BackMacDTO)entry.getValue()).getActiveOldUserMacs());
                    psInsert14Day.setInt(6, ((BackMacDTO)entry.getValue()).getActiveNewUserMacs());
                    psInsert14Day.setDouble(7, ((BackMacDTO)entry.getValue()).getOldUserMacRate());
                    psInsert14Day.setDouble(8, ((BackMacDTO)entry.getValue()).getNewUserMacRate());
                    psInsert14Day.addBatch();
                }
                psInsert14Day.executeBatch();
                psInsert14Day.getConnection().commit();
            }
            // Same layout and delete rule as the 7-day table, applied to back_mac_30day.
            if (null != result30) {
                String sqlInsert30Day = "insert into back_mac_30day (day,timezone,serverid,platformid,channelid,"
                        + "macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) "
                        + "values (?," + timezone + ",0,?,0,?,?,?,?,?,?)";
                psInsert30Day = getMysqlStatement(sqlInsert30Day);
                String sqlDelete30Day = "delete from back_mac_30day where day = '" + day
                        + "' and serverid ='0' and platformid != '0' and channelid='0' and timezone=" + timezone + "";
                psInsert30Day.addBatch(sqlDelete30Day);
                Iterator iter30Day = result30.entrySet().iterator();
                Map.Entry entry;
                while (iter30Day.hasNext()) {
                    entry = (Map.Entry) iter30Day.next();
                    psInsert30Day.setTimestamp(1, dayTime);
                    psInsert30Day.setInt(2, Integer.parseInt((String) entry.getKey()));
                    psInsert30Day.setInt(3, ((BackMacDTO)entry.getValue()).getDayMacOldUser());
                    psInsert30Day.setInt(4, ((BackMacDTO)entry.getValue()).getDayMacNewUser());
                    psInsert30Day.setInt(5, ((BackMacDTO)entry.getValue()).getActiveOldUserMacs());
                    psInsert30Day.setInt(6, ((BackMacDTO)entry.getValue()).getActiveNewUserMacs());
                    psInsert30Day.setDouble(7, ((BackMacDTO)entry.getValue()).getOldUserMacRate());
                    psInsert30Day.setDouble(8, ((BackMacDTO)entry.getValue()).getNewUserMacRate());
                    psInsert30Day.addBatch();
                }
                psInsert30Day.executeBatch();
                psInsert30Day.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(psInsert7Day, psInsert14Day, psInsert30Day, stResult,rsResult);
        }
    }

    /**
     *
     * @param doubleDay 需计算回流mac回流率的那天
     * @param recentDays 回流mac的计算周期
     */
    private Map<String, BackMacDTO> getBackMacInfo(Statement stResult, ResultSet rsResult, String doubleDay,int recentDays,String timezone) throws SQLException {//计算平台
        // Runs four per-platform queries for doubleDay, two for old users and two for new users,
        // each pair giving a returning-device count and a total-device count; results land in one
        // map keyed by the platform string.
        String sqlByPlatform;
        //先判断此段时间内有无开服，如果在此段时间内开服，则跳过
        if (!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(doubleDay, recentDays))) return null;
        Map<String, BackMacDTO> result = new HashMap<String, BackMacDTO>();
        // dayM1 (offset -1) picks the last-login snapshot partition and bounds old-user creation
        // dates; dayB (offset recentDays, e.g. -7) becomes dayBDate, the latest last login a
        // device may have to count as returning.
        String dayM1 = DateUtil.getFewDaysAgoString(doubleDay, -1);
        String dayB = DateUtil.getFewDaysAgoString(doubleDay, recentDays);//无需转timestamp。
        String dayBDate = dayB +" 23:59:59";
        //1、doubleDay活跃的老用户mac
        // 1.1统计doubleDay活跃的老用户mac
        sqlByPlatform = "select a.platform,count(distinct a.deviceid) from " +
                "(select distinct platform,userid,deviceid from dayuseractive where dt = '" + doubleDay +
                "' and timezone=" + timezone + ") as a  join (select distinct platform,deviceid from " +
                "totalmaclastlogin where dt = '" + dayM1 + "' and timezone=" + timezone + " and serverid = 0 and platform > 0 and channel ='0' " +
                "and lastlogintime<='" + dayBDate + "') b on a.deviceid = b.deviceid and a.platform = b.platform " +
                "join (select distinct platform,userid from totalusercreate where dt >= '" + mOpenDate +
                "' and dt <= '" + dayM1 + "' and timezone="+ timezone+" and platform > 0 ) as c " +
                "on a.userid = c.userid and a.platform = c.platform group by a.platform;";
        // All queries reuse the same Statement, so each ResultSet is closed before the next
        // executeQuery.
        rsResult = stResult.executeQuery(sqlByPlatform);
        while (rsResult.next()) {
            String platform = rsResult.getString(1);
            BackMacDTO dto = result.get(platform);
            if (null == dto) {
                dto = new BackMacDTO();
                result.put(platform, dto);
            }
            // A platform first seen in a later query gets a fresh DTO whose other counts stay 0;
            // e.g. a platform with only new-user activity ends with an old-user rate of 0.
            dto.setDayMacOldUser(rsResult.getInt(2));
        }
        rsResult.close();
        rsResult = null;

        //1.2统计doubleDay活跃的老用户mac数
        sqlByPlatform = "select a.platform,count(distinct a.deviceid) from " +
                "(select distinct platform,userid,deviceid from dayuseractive where dt = '" + doubleDay +
                "' and timezone=" + timezone + ") as a  join (select distinct platform,userid from totalusercreate where dt >= '" +
                mOpenDate + "' and dt <= '" + dayM1 + "' and timezone=" + timezone + " and platform > 0 ) as b " +
                "on a.userid = b.userid and a.platform = b.platform group by a.platform";
        rsResult = stResult.executeQuery(sqlByPlatform);
        while (rsResult.next()) {
            String platform = rsResult.getString(1);
            BackMacDTO dto = result.get(platform);
            if (null == dto) {
                dto = new BackMacDTO();
                result.put(platform, dto);
            }
            dto.setActiveOldUserMacs(rsResult.getInt(2));
        }
        rsResult.close();
        rsResult = null;


        //2、doubleDay活跃的新用户mac
        //2.1统计doubleDay当天注册的新用户mac
        sqlByPlatform = "select a.platform,count(distinct a.deviceid) from " +
                "(select distinct platform,userid, deviceid from dayuseractive where dt = '" + doubleDay +
                "' and timezone=" + timezone + ") as a  join (select distinct platform,deviceid from totalmaclastlogin " +
                "where dt = '" + dayM1 + "' and timezone=" + timezone + " and serverid = 0 and platform > 0 and channel ='0' and lastlogintime<='" +
                dayBDate + "') b on a.deviceid = b.deviceid and a.platform = b.platform join " +
                "(select distinct platform,userid from totalusercreate where dt='" + doubleDay + "' and timezone=" + timezone +
                " and platform > 0) as c on a.userid = c.userid and a.platform = c.platform group by a.platform;";
        rsResult = stResult.executeQuery(sqlByPlatform);
        while (rsResult.next()) {
            String platform = rsResult.getString(1);
            BackMacDTO dto = result.get(platform);
            if (null == dto) {
                dto = new BackMacDTO();
                result.put(platform, dto);
            }
            dto.setDayMacNewUser(rsResult.getInt(2));
        }
        rsResult.close();
        rsResult = null;

        //2.2统计doubleDay活跃的新用户mac数
        sqlByPlatform = "select a.platform,count(distinct a.deviceid) from " +
                "(select distinct platform,userid,deviceid from dayuseractive where dt = '" + doubleDay +
                "' and timezone=" + timezone + ") as a  join (select distinct platform,userid from totalusercreate where " +
                "dt='" + doubleDay + "' and timezone=" + timezone + " and platform > 0) as b on a.userid = b.userid " +
                "and a.platform = b.platform group by a.platform";
        rsResult = stResult.executeQuery(sqlByPlatform);
        while (rsResult.next()) {
            String platform = rsResult.getString(1);
            BackMacDTO dto = result.get(platform);
            if (null == dto) {
                dto = new BackMacDTO();
                result.put(platform, dto);
            }
            dto.setActiveNewUserMacs(rsResult.getInt(2));
        }
        rsResult.close();
        rsResult = null;
        // The map is empty when no query returned rows; the caller then runs only the delete for
        // that table.
        return result;
    }

    public static void main(String[] args) throws Exception {
        // With any other argument count, or a first argument for which DateUtil.getDay returns
        // null, nothing runs.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new BackMacDays().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

    /**
     * Holds the four counts of one platform, all starting at 0, and derives the two rates from
     * them on each call; e.g. 40 returning old-user devices out of 200 active give an old-user
     * rate of 0.2.
     */
    private static final class BackMacDTO{
        //doubleDay活跃的老用户mac
        private int dayMacOldUser = 0;
        //doubleDay活跃的新用户mac
        private int dayMacNewUser = 0;
        //doubleDay活跃的老用户mac总数（注册不含doubleDay当天）
        private int activeOldUserMacs = 0;
        //doubleDay活跃的新用户mac总数（doubleDay当天注册）
        private int activeNewUserMacs = 0;

        public BackMacDTO() {
        }

        public int getDayMacOldUser() {
            return dayMacOldUser;
        }

        public void setDayMacOldUser(int dayMacOldUser) {
            this.dayMacOldUser = dayMacOldUser;
        }

        public int getDayMacNewUser() {
            return dayMacNewUser;
        }

        public void setDayMacNewUser(int dayMacNewUser) {
            this.dayMacNewUser = dayMacNewUser;
        }

        public int getActiveOldUserMacs() {
            return activeOldUserMacs;
        }

        public void setActiveOldUserMacs(int activeOldUserMacs) {
            this.activeOldUserMacs = activeOldUserMacs;
        }

        public int getActiveNewUserMacs() {
            return activeNewUserMacs;
        }

        public void setActiveNewUserMacs(int activeNewUserMacs) {
            this.activeNewUserMacs = activeNewUserMacs;
        }

        public double getOldUserMacRate() {
            // A zero denominator yields 0 instead of the NaN or Infinity that double division
            // would give.
            return activeOldUserMacs == 0?0d:dayMacOldUser*1.0d/activeOldUserMacs;
        }

        public double getNewUserMacRate() {
            return activeNewUserMacs == 0? 0d:dayMacNewUser*1.0d/activeNewUserMacs;
        }

        @Override
        public String toString() {
            return "BackMacDTO [dayMacOldUser=" + dayMacOldUser + ", dayMacNewUser=" + dayMacNewUser
                    + ", activeOldUserMacs=" + activeOldUserMacs + ", activeNewUserMacs=" + activeNewUserMacs + "]";
        }
    }

}
