/*
 * Computes returning-device counts for a day over 7-, 14- and 30-day lookbacks and writes one
 * aggregate row per window into back_mac_7day, back_mac_14day and back_mac_30day. getBackMacInfo
 * runs four count queries against the big-data store for one window and packs the results into a
 * BackMacDTO, which derives two rates. selectAndInsertMysql calls it for all three windows before
 * writing anything, and skips the run when all three return null. For each non-null window it
 * deletes the existing aggregate row and inserts the new one in a single committed batch. A window
 * is null when the day it reaches back to fails DateUtil.isOpenedDate.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 回流mac数
 */
public class BackMacDays extends SQLBase {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bigDataStatement = null;
        ResultSet resultSet1 = null;
        PreparedStatement statement7 = null;
        PreparedStatement statement14 = null;
        PreparedStatement statement30 = null;
        // Midnight of day as returned by DateUtil.getDay; used as the day key for every window's
        // row.
        Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
        try {
            bigDataStatement = getBigDataStatement(statementId);
            
            // All three windows are queried before any MySQL write, so a query failure leaves the
            // tables untouched.
            BackMacDTO backMacInfo7 = getBackMacInfo(bigDataStatement, resultSet1, day, -7, timeZone);
            BackMacDTO backMacInfo14 = getBackMacInfo(bigDataStatement, resultSet1, day, -14, timeZone);
            BackMacDTO backMacInfo30 = getBackMacInfo(bigDataStatement, resultSet1, day, -30, timeZone);
            // A null result means that window's start day failed DateUtil.isOpenedDate; the run
            // stops only when every window is null.
            if(null == backMacInfo7 && null == backMacInfo14 && null == backMacInfo30) {
                LOGGER.info("result is empty, skip!");
                return;
            }
            
            if(null != backMacInfo7) {
                // Timezone and the zero server, platform and channel ids are written into the SQL
                // text, leaving seven placeholders: the day, four counts and two rates.
                statement7 = getMysqlStatement(
                        "insert into back_mac_7day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,"
                        + "activeOldUserMacs,activeNewUserMacs,"
                        + "oldUserMacRate,newUserMacRate) values (?,"+ timeZone +",0,0,0,?,?,?,?,?,?)");
                
                // Queued ahead of the insert so the existing aggregate row for this day and
                // timezone is removed first, and a rerun does not duplicate it.
                statement7.addBatch("delete from back_mac_7day where day = '" + day
                        + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+ timeZone +"");
                
                statement7.setTimestamp(1, ts);
                statement7.setInt(2, backMacInfo7.getDayMacOldUser());
                statement7.setInt(3, backMacInfo7.getDayMacNewUser());
                statement7.setInt(4, backMacInfo7.getActiveOldUserMacs());
                statement7.setInt(5, backMacInfo7.getActiveNewUserMacs());
                // Rates are not queried; BackMacDTO derives them from the counts.
                statement7.setDouble(6, backMacInfo7.getOldUserMacRate());
                statement7.setDouble(7, backMacInfo7.getNewUserMacRate());
                
                statement7.addBatch();
                
                // Each window commits on its own, so if a later window fails, the earlier tables
                // keep their new rows.
                statement7.executeBatch();
                statement7.getConnection().commit();
            }
            
            if(null != backMacInfo14) {
                statement14 = getMysqlStatement(
                        "insert into back_mac_14day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,"
                        + "activeOldUserMacs,activeNewUserMacs,"
                        + "oldUserMacRate,newUserMacRate) values (?,"+ timeZone +",0,0,0,?,?,?,?,?,?)");
                statement14.addBatch("delete from back_mac_14day where day = '" + day
                        + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+ timeZone +"");
                
                statement14.setTimestamp(1, ts);
                statement14.setInt(2, backMacInfo14.getDayMacOldUser());
                statement14.setInt(3, backMacInfo14.getDayMacNewUser());
                statement14.setInt(4, backMacInfo14.getActiveOldUserMacs());
                statement14.setInt(5, backMacInfo14.getActiveNewUserMacs());
                statement14.setDouble(6, backMacInfo14.getOldUserMacRate());
                statement14.setDouble(7, backMacInfo14.getNewUserMacRate());
                
                statement14.addBatch();
                
                statement14.executeBatch();
                statement14.getConnection().commit();
            }
            
            if(null != backMacInfo30) {
                statement30 = getMysqlStatement(
                        "insert into back_mac_30day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,"
                        + "activeOldUserMacs,activeNewUserMacs,"
                        + "oldUserMacRate,newUserMacRate) values (?,"+ timeZone +",0,0,0,?,?,?,?,?,?)");
                statement30.addBatch("delete from back_mac_30day where day = '" + day
                        + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+ timeZone +"");
                
                statement30.setTimestamp(1, ts);
                statement30.setInt(2, backMacInfo30.getDayMacOldUser());
                statement30.setInt(3, backMacInfo30.getDayMacNewUser());
                statement30.setInt(4, backMacInfo30.getActiveOldUserMacs());
                statement30.setInt(5, backMacInfo30.getActiveNewUserMacs());
                statement30.setDouble(6, backMacInfo30.getOldUserMacRate());
                statement30.setDouble(7, backMacInfo30.getNewUserMacRate());
                
                statement30.addBatch();
                statement30.executeBatch();
                statement30.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(statement7, statement14, statement30, bigDataStatement, resultSet1);
        }
    }
   
    
    /**
     * Collects the four device counts for one lookback window, where back is a negative day offset
     * such as -7. Old users are those created with channel not '0' from mOpenDate through the
     * previous day; new users are those created on day itself. A device counts as returning when
     * it was active on day and its last login in the previous day's totalmaclastlogin snapshot is
     * no later than the end of the window's start day. Returns null without running any query when
     * that start day fails DateUtil.isOpenedDate.
     */
    private BackMacDTO getBackMacInfo(Statement bigDataStatement, ResultSet resultSet, 
            String day, int back, String timeZone) throws SQLException {
        
        String backDay = DateUtil.getFewDaysAgoString(day, back);
        if(!DateUtil.isOpenedDate(backDay)) {
            return null;
        }
        
        ResultSet resultSet1;
        BackMacDTO ret = new BackMacDTO();
        // The previous day: the upper bound for old-user creation and the partition read from the
        // last-login snapshot.
        String before = DateUtil.getFewDaysAgoString(day, -1);
        String sql = "";
        
        // Cutoff compared as text against lastlogintime; for back -7 it is the day seven days
        // earlier at 23:59:59, so a device last seen eight days before day qualifies and one seen
        // three days before does not.
        String bks = DateUtil.getFewDaysAgoString(day, back) + " 23:59:59";
        // Returning devices of old users: the join with the snapshot keeps devices whose last
        // login is not after the cutoff, and the join with totalusercreate keeps only old users.
        sql = "select count(distinct a.deviceid)"
            + " from (select distinct userid,deviceid from dayuseractive where dt = '" + day + "' and timezone="+ timeZone +") as a "
            + " join (select distinct deviceid from totalmaclastlogin where dt = '" + before + "'"
            + " and timezone="+ timeZone +" and serverid = 0 and platform = 0 and channel ='0'"
            + " and lastlogintime<='"+bks+"') b"
            + " on a.deviceid = b.deviceid "
            + " join (select userid from totalusercreate where dt >= '"
                 + mOpenDate + "' and dt <= '" + before + "' and timezone="+ timeZone +" and channel != '0' ) as c"
            + " on a.userid = c.userid;";
        resultSet1 = bigDataStatement.executeQuery(sql);
        // The count query yields one row, so this loop sets the field once; if no row came back,
        // the DTO keeps its default of 0.
        while (resultSet1.next()) {
            ret.setDayMacOldUser(resultSet1.getInt(1));
        }
        // Closed before the statement is reused for the next query.
        resultSet1.close();
        resultSet1 = null;
        
        // All devices active on day that belong to old users; this is the denominator of the
        // old-user rate.
        sql = "select count(distinct a.deviceid)"
                + " from (select distinct userid,deviceid from dayuseractive where dt = '" + day + "' and timezone="+ timeZone +") as a "
                + " join (select userid from totalusercreate where dt >= '"
                     + mOpenDate + "' and dt <= '" + before + "' and timezone="+ timeZone +" and channel != '0') as b"
                + " on a.userid = b.userid limit 1;";
        resultSet1 = bigDataStatement.executeQuery(sql);
        while (resultSet1.next()) {
            ret.setActiveOldUserMacs(resultSet1.getInt(1));
        }
        resultSet1.close();
        resultSet1 = null;
        
        // Same as the first query but limited to users created on day, giving returning devices of
        // new users.
        sql = "select count(distinct a.deviceid) "
                + " from (select distinct userid, deviceid from dayuseractive where dt = '" + day + "' and timezone="+ timeZone +") as a "
                + " join (select distinct deviceid from totalmaclastlogin where dt = '" + before + "'"
                + " and timezone="+ timeZone +" and serverid = 0 and platform = 0 and channel ='0'"
                + " and lastlogintime<='"+bks+"') b"
                + " on a.deviceid = b.deviceid"
                + " join (select userid from totalusercreate where dt='" 
                + day + "' and timezone="+ timeZone +" and channel != '0') as c"
                + " on a.userid = c.userid;";
        resultSet1 = bigDataStatement.executeQuery(sql);
        while (resultSet1.next()) {
            ret.setDayMacNewUser(resultSet1.getInt(1));
        }
        resultSet1.close();
        resultSet1 = null;
        
        // All devices active on day that belong to users created that day; this is the denominator
        // of the new-user rate.
        sql = "select count(distinct a.deviceid)"
                + " from (select distinct userid,deviceid from dayuseractive where dt = '" + day + "' and timezone="+ timeZone +" ) as a "
                + " join (select userid from totalusercreate where dt='" + day + "' and timezone="+ timeZone +" and channel != '0') as b"
                + " on a.userid = b.userid limit 1;";
        resultSet1 = bigDataStatement.executeQuery(sql);
        while (resultSet1.next()) {
            ret.setActiveNewUserMacs(resultSet1.getInt(1));
        }
        resultSet1.close();
        resultSet1 = null;
        
        return ret;
    }
    
    
    /**
     * Runs only with exactly three arguments (day, statement id, timezone) and a day that
     * DateUtil.getDay parses.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new BackMacDays().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
    
    /**
     * Holds the four counts for one window; all start at 0, and the two rates are computed from
     * them when requested.
     */
    private static final class BackMacDTO {
        /**
         * Returning devices of old users; numerator of getOldUserMacRate.
         */
        private int dayMacOldUser = 0; // backuser
        /**
         * Returning devices of users created on day; numerator of getNewUserMacRate.
         */
        private int dayMacNewUser = 0; // backuser
        private int activeOldUserMacs = 0;
        private int activeNewUserMacs = 0;
        
        public BackMacDTO() {}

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
            // Returning share of old users' devices: for example, 30 returning out of 120 active
            // gives 0.25. Yields 0 when there are no active devices, instead of NaN or Infinity.
            return activeOldUserMacs == 0 ? 0:dayMacOldUser*1.0/activeOldUserMacs;
        }

        public double getNewUserMacRate() {
            // Same ratio for new users' devices, also 0 when the denominator is 0.
            return activeNewUserMacs == 0 ? 0:dayMacNewUser*1.0/activeNewUserMacs;
        }

        @Override
        public String toString() {
            return "BackMacDTO [dayMacOldUser=" + dayMacOldUser + ", dayMacNewUser=" + dayMacNewUser
                    + ", activeOldUserMacs=" + activeOldUserMacs + ", activeNewUserMacs=" + activeNewUserMacs + "]";
        }
        
    }
    
    
}
