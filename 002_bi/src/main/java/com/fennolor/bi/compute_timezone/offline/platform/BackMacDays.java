/*
 * Computes, per platform and for look-back windows of 7, 14 and 30 days, how many devices active
 * on a given local day return after a gap, split into old and new users, with the active-device
 * totals they are measured against. getBackMacInfo runs four grouped big-data queries per window
 * and merges them by platform into BackMacDTO objects. selectAndInsertMysql calls it three times
 * on one shared statement, then writes each non-null window into back_mac_7day, back_mac_14day or
 * back_mac_30day with a delete-then-insert batch and a commit. A window whose start date fails
 * DateUtil.isOpenedDate yields null, and its table is left untouched.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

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

    public BackMacDays() {
    }

    /**
     * Holds the counters of one platform for one window; any field that no query sets stays 0, so
     * a platform seen in only some of the queries still gets a complete row.
     */
    private static final class BackMacDTO {
        @SuppressWarnings("unused")
        private int dayMacOldUser = 0;
        @SuppressWarnings("unused")
        private int dayMacNewUser = 0;
        @SuppressWarnings("unused")
        private int activeOldUserMacs = 0;
        @SuppressWarnings("unused")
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

        /**
         * Share of active old-user devices that came back after the gap, e.g. 30 of 120 gives
         * 0.25; a zero denominator yields 0 instead of an infinite or NaN value.
         */
        public double getOldUserMacRate() {
            return activeOldUserMacs == 0 ? 0 : dayMacOldUser * 1.0d / activeOldUserMacs;
        }

        /**
         * Same ratio for the devices of users registered on the day itself.
         */
        public double getNewUserMacRate() {
            return activeNewUserMacs == 0 ? 0 : dayMacNewUser * 1.0d / activeNewUserMacs;
        }

        @Override
        public String toString() {
            return "BackMacDTO [dayMacOldUser=" + dayMacOldUser + ", dayMacNewUser=" + dayMacNewUser
                    + ", activeOldUserMacs=" + activeOldUserMacs + ", activeNewUserMacs=" + activeNewUserMacs + "]";
        }
    }

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();
        Statement sta = null;
        ResultSet result = null;

        PreparedStatement insertStat7 = null;
        PreparedStatement insertStat14 = null;
        PreparedStatement insertStat30 = null;

        String sql = null;
        // One midnight timestamp serves as the day column for all three tables.
        Timestamp daystamp = new Timestamp(DateUtil.getDay(day).getTime());
        try{
            sta = getBigDataStatement(statementId);
            // All three windows share the one big-data statement; inside getBackMacInfo each
            // query's result set is read fully and closed before the next query runs.
            Map<String, BackMacDTO> backMac7Data = getBackMacInfo(sta, result, day, -7, timezone);
            Map<String, BackMacDTO> backMac14Data = getBackMacInfo(sta, result, day, -14, timezone);
            Map<String, BackMacDTO> backMac30Data = getBackMacInfo(sta, result, day, -30, timezone);
            if (backMac7Data == null && backMac7Data == null && backMac30Data == null) {
                LOGGER.info("result is empty, skip!");
                // Returning here opens no MySQL statement; the finally block still closes the
                // big-data statement.
                return;
            }

            if (backMac7Data != null) {
                // Timezone is spliced into the SQL text, and serverid and channelid are fixed at
                // '0', so parameter 1 is the day, 2 the platform, and 3 to 8 the four counts and
                // two rates.
                sql = "insert into back_mac_7day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",'0',?,'0',?,?,?,?,?,?)";
                insertStat7 = getMysqlStatement(sql);

                // Added to the batch before any insert so it runs first, clearing only this day's
                // per-platform rows for the timezone; platform '0' rows are kept.
                sql = "delete from back_mac_7day where day = '" + day + "' and serverid ='0' and platformid != '0' and channelid='0' and timezone="+timezone+"";
                insertStat7.addBatch(sql);

                Iterator<Map.Entry<String, BackMacDTO>> it = backMac7Data.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, BackMacDTO> entry = it.next();
                    insertStat7.setTimestamp(1, daystamp);
                    insertStat7.setString(2, entry.getKey());
                    insertStat7.setInt(3, entry.getValue().getDayMacOldUser());
                    insertStat7.setInt(4, entry.getValue().getDayMacNewUser());
                    insertStat7.setInt(5, entry.getValue().getActiveOldUserMacs());
                    insertStat7.setInt(6, entry.getValue().getActiveNewUserMacs());
                    insertStat7.setDouble(7, entry.getValue().getOldUserMacRate());
                    insertStat7.setDouble(8, entry.getValue().getNewUserMacRate());

                    insertStat7.addBatch();
                }
                // Each window commits separately, so a failure in a later window leaves this
                // window's committed rows in place.
                insertStat7.executeBatch();
                insertStat7.getConnection().commit();
            }

            // Same write as the 7-day block, against back_mac_14day.
            if (backMac14Data != null) {
                sql = "insert into back_mac_14day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",'0',?,'0',?,?,?,?,?,?)";
                insertStat14 = getMysqlStatement(sql);

                sql = "delete from back_mac_14day where day = '" + day + "' and serverid ='0' and platformid != '0' and channelid='0' and timezone="+timezone+"";
                insertStat14.addBatch(sql);

                Iterator<Map.Entry<String, BackMacDTO>> it = backMac14Data.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, BackMacDTO> entry = it.next();
                    insertStat14.setTimestamp(1, daystamp);
                    insertStat14.setString(2, entry.getKey());
                    insertStat14.setInt(3, entry.getValue().getDayMacOldUser());
                    insertStat14.setInt(4, entry.getValue().getDayMacNewUser());
                    insertStat14.setInt(5, entry.getValue().getActiveOldUserMacs());
                    insertStat14.setInt(6, entry.getValue().getActiveNewUserMacs());
                    insertStat14.setDouble(7, entry.getValue().getOldUserMacRate());
                    insertStat14.setDouble(8, entry.getValue().getNewUserMacRate());

                    insertStat14.addBatch();
                }
                insertStat14.executeBatch();
                insertStat14.getConnection().commit();
            }

            // Same again for back_mac_30day, the last window.
            if (backMac30Data != null) {
                sql = "insert into back_mac_30day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",'0',?,'0',?,?,?,?,?,?)";
                insertStat30 = getMysqlStatement(sql);

                sql = "delete from back_mac_30day where day = '" + day + "' and serverid ='0' and platformid != '0' and channelid='0' and timezone="+timezone+"";
                insertStat30.addBatch(sql);

                Iterator<Map.Entry<String, BackMacDTO>> it = backMac30Data.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, BackMacDTO> entry = it.next();
                    insertStat30.setTimestamp(1, daystamp);
                    insertStat30.setString(2, entry.getKey());
                    insertStat30.setInt(3, entry.getValue().getDayMacOldUser());
                    insertStat30.setInt(4, entry.getValue().getDayMacNewUser());
                    insertStat30.setInt(5, entry.getValue().getActiveOldUserMacs());
                    insertStat30.setInt(6, entry.getValue().getActiveNewUserMacs());
                    insertStat30.setDouble(7, entry.getValue().getOldUserMacRate());
                    insertStat30.setDouble(8, entry.getValue().getNewUserMacRate());

                    insertStat30.addBatch();
                }
                insertStat30.executeBatch();
                insertStat30.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally{
            // Receives null for any window that was skipped.
            closeAllConnection(insertStat7, insertStat14, insertStat30, sta, result);
        }
    }

    /**
     * dayNum is a negative offset (-7, -14 or -30) that sets the gap. Returns a map from platform
     * id string to its counters, or null when the date dayNum days from day fails
     * DateUtil.isOpenedDate.
     */
    private Map<String, BackMacDTO> getBackMacInfo(Statement sta, ResultSet result, String day, int dayNum, String timezone) throws SQLException {
        String dt = DateUtil.getFewDaysAgoString(day, dayNum);
        if (!DateUtil.isOpenedDate(dt)) {
            return null;
        }
//dayuseractive: 活跃表
//totalmaclastlogin: mac表
//totalusercreate: 注册表
        Map<String, BackMacDTO> result7 = new HashMap<String, BackMacDTO>();

        // Old users are those whose registration dt lies from mOpenDate through the previous day;
        // the device snapshot is also read at the previous day's partition.
        String preday = DateUtil.getFewDaysAgoString(day, -1);
        // This is the last-login cut-off. For dayNum -7, a device matches only if its last login
        // in the previous day's snapshot is no later than the end of day-7, meaning it has no
        // recorded login from day-6 through day-1.
        String macEdate = DateUtil.getFewDaysAgoString(day, dayNum) + " 23:59:59";

        // Counts old-user back devices per platform. A device counts if it is active on day,
        // appears in the snapshot with a last login no later than macEdate, and belongs to a user
        // registered before day. Only rows with serverid 0, channel '0' and platform above 0 are
        // taken.
        ResultSet temp = sta
                .executeQuery("select a.platform,count(distinct a.deviceid) from (select distinct platform,userid,deviceid from dayuseractive where dt = '"
                        + day
                        + "' and timezone="+timezone+") as a  "
                        + "join (select distinct platform,deviceid from totalmaclastlogin where dt = '"
                        + preday
                        + "' and timezone="+timezone+" and serverid = 0 and platform > 0"
                        + " and channel ='0' and lastlogintime<='" + macEdate + "') b on a.deviceid = b.deviceid and a.platform = b.platform "
                        + "join (select distinct platform,userid from totalusercreate where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + preday
                        + "' and timezone="+timezone+" and serverid = 0 and channel = '0' and platform > 0 ) as c on a.userid = c.userid "
                        + "and a.platform = c.platform group by a.platform;");
        // Each query creates a platform entry the first time it sees that platform and sets only
        // its own field, so the four queries may return platforms in any order or subset.
        while (temp.next()) {
            String platformId = temp.getString(1);
            BackMacDTO dto = result7.get(platformId);
            if (dto == null) {
                dto = new BackMacDTO();
                result7.put(platformId, dto);
            }
            dto.setDayMacOldUser(temp.getInt(2));
        }
        temp.close();
        temp = null;

        // This is the denominator for old users: distinct active devices of users registered from
        // mOpenDate through the previous day, without the last-login condition.
        temp = sta
                .executeQuery("select a.platform,count(distinct a.deviceid) from (select distinct platform,userid,deviceid from dayuseractive where dt = '"
                        + day + "' and timezone="+timezone+") as a  "
                        + "join (select distinct platform,userid from totalusercreate where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + preday
                        + "' and timezone="+timezone+" and serverid = 0 and channel = '0' and platform > 0 ) as b on a.userid = b.userid "
                        + "and a.platform = b.platform group by a.platform");
        while (temp.next()) {
            String platformId = temp.getString(1);
            BackMacDTO dto = result7.get(platformId);
            if (dto == null) {
                dto = new BackMacDTO();
                result7.put(platformId, dto);
            }
            dto.setActiveOldUserMacs(temp.getInt(2));
        }
        temp.close();
        temp = null;

        // Counts new-user back devices with the same device-gap condition as the first query, but
        // the user must be registered on day itself.
        temp = sta
                .executeQuery("select a.platform,count(distinct a.deviceid) from (select distinct platform,userid, deviceid from dayuseractive where dt = '"
                        + day
                        + "' and timezone="+timezone+") as a  "
                        + "join (select distinct platform,deviceid from totalmaclastlogin where dt = '"
                        + preday
                        + "' and timezone="+timezone+" and serverid = 0 and platform > 0 and channel ='0' and lastlogintime<='"
                        + macEdate
                        + "') b on a.deviceid = b.deviceid and a.platform = b.platform "
                        + "join (select distinct platform,userid from totalusercreate where dt='"
                        + day
                        + "' and timezone="+timezone+" and serverid = 0 and channel = '0' and platform > 0) as c on a.userid = c.userid "
                        + "and a.platform = c.platform group by a.platform;");
        while (temp.next()) {
            String platformId = temp.getString(1);
            BackMacDTO dto = result7.get(platformId);
            if (dto == null) {
                dto = new BackMacDTO();
                result7.put(platformId, dto);
            }
            dto.setDayMacNewUser(temp.getInt(2));
        }
        temp.close();
        temp = null;

        // This is the denominator for new users: distinct active devices of users registered on
        // day.
        temp = sta.executeQuery("select a.platform,count(distinct a.deviceid) from (select distinct platform,userid,deviceid from dayuseractive where dt = '"
                + day + "' and timezone="+timezone+") as a  " + "join (select distinct platform,userid from totalusercreate where dt='" + day
                + "' and timezone="+timezone+" and serverid = 0 and channel = '0' and platform > 0) as b on a.userid = b.userid "
                + "and a.platform = b.platform group by a.platform");
        while (temp.next()) {
            String platformId = temp.getString(1);
            BackMacDTO dto = result7.get(platformId);
            if (dto == null) {
                dto = new BackMacDTO();
                result7.put(platformId, dto);
            }
            dto.setActiveNewUserMacs(temp.getInt(2));
        }

        temp.close();
        temp = null;

        // An empty map, not null, comes back when no query had rows; the caller then runs only the
        // delete for that window.
        return result7;
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly day, statementId and timezone and a day that DateUtil.getDay can
        // parse; otherwise it exits without output.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            BackMacDays New = new BackMacDays();
            New.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
