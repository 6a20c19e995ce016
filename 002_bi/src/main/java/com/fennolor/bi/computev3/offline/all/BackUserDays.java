/*
 * Computes returning-user counts for a day over 7-, 14- and 30-day lookbacks, for all users and
 * for VIP users. It writes one aggregate row per window, with server, platform and channel set to
 * 0, into back_user_7day, back_user_14day and back_user_30day. getBackUserInfo runs four count
 * queries against the big-data store and fills a BackUserDTO, which derives the two rates.
 * selectAndInsertMysql queries all three windows first and stops if all are null; for each
 * non-null window it then deletes the old row and inserts the new one in one committed batch. Two
 * string flags change the queries: remove_userid excludes listed users, and is_multi_timezone
 * changes the date range used for VIP upgrades.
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

public class BackUserDays extends SQLBase {
    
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
        // Midnight of day from DateUtil.getDay, used as the day key of each window's row.
        Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
        try {
            bigDataStatement = getBigDataStatement(statementId);
            
            // All windows are queried before any write; a null result means that window's start
            // day failed DateUtil.isOpenedDate.
            BackUserDTO backUserInfo7 = getBackUserInfo(bigDataStatement, resultSet1, day, -7, timeZone);
            BackUserDTO backUserInfo14 = getBackUserInfo(bigDataStatement, resultSet1, day, -14, timeZone);
            BackUserDTO backUserInfo30 = getBackUserInfo(bigDataStatement, resultSet1, day, -30, timeZone);
            if(null == backUserInfo7 && null == backUserInfo14 && null == backUserInfo30) {
                LOGGER.info("result is empty, skip!");
                return;
            }
            
            if(null != backUserInfo7) {
                // Timezone and the zero ids are written into the SQL text, so the seven
                // placeholders are the day, four counts and two rates, in the order of the column
                // list.
                statement7 = getMysqlStatement(
                        "insert into back_user_7day (day,timezone,serverid,platformid,channelid,"
                        + "activeuser,backuser,activevipuser,backvipuser,"
                        + "backrate,backviprate) values (?,"+ timeZone +",0,0,0,?,?,?,?,?,?)");
                
                // Queued before the insert so a rerun replaces this day's aggregate row rather
                // than adding a second one.
                statement7.addBatch("delete from back_user_7day where day = '" + day
                        + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+ timeZone +"");
                
                statement7.setTimestamp(1, ts);
                statement7.setInt(2, backUserInfo7.getDayUserActive());
                statement7.setInt(3, backUserInfo7.getDayBackUser());
                statement7.setInt(4, backUserInfo7.getDayVipUserActive());
                statement7.setInt(5, backUserInfo7.getDayVipBackUser());
                statement7.setDouble(6, backUserInfo7.getDayBackRate());
                statement7.setDouble(7, backUserInfo7.getDayVipBackRate());
                
                statement7.addBatch();
                
                // Committed per window; a failure in a later window does not roll back tables
                // already committed.
                statement7.executeBatch();
                statement7.getConnection().commit();
            }
            
            if(null != backUserInfo14) {
                statement14 = getMysqlStatement(
                        "insert into back_user_14day (day,timezone,serverid,platformid,channelid,"
                        + "activeuser,backuser,activevipuser,backvipuser,"
                        + "backrate,backviprate) values (?,"+ timeZone +",0,0,0,?,?,?,?,?,?)");
                statement14.addBatch("delete from back_user_14day where day = '" + day
                        + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+ timeZone +"");
                
                statement14.setTimestamp(1, ts);
                statement14.setInt(2, backUserInfo14.getDayUserActive());
                statement14.setInt(3, backUserInfo14.getDayBackUser());
                statement14.setInt(4, backUserInfo14.getDayVipUserActive());
                statement14.setInt(5, backUserInfo14.getDayVipBackUser());
                statement14.setDouble(6, backUserInfo14.getDayBackRate());
                statement14.setDouble(7, backUserInfo14.getDayVipBackRate());
                
                statement14.addBatch();
                
                statement14.executeBatch();
                statement14.getConnection().commit();
            }
            
            if(null != backUserInfo30) {
                statement30 = getMysqlStatement(
                        "insert into back_user_30day (day,timezone,serverid,platformid,channelid,"
                        + "activeuser,backuser,activevipuser,backvipuser,"
                        + "backrate,backviprate) values (?,"+ timeZone +",0,0,0,?,?,?,?,?,?)");
                statement30.addBatch("delete from back_user_30day where day = '" + day
                        + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+ timeZone +"");
                
                statement30.setTimestamp(1, ts);
                statement30.setInt(2, backUserInfo30.getDayUserActive());
                statement30.setInt(3, backUserInfo30.getDayBackUser());
                statement30.setInt(4, backUserInfo30.getDayVipUserActive());
                statement30.setInt(5, backUserInfo30.getDayVipBackUser());
                statement30.setDouble(6, backUserInfo30.getDayBackRate());
                statement30.setDouble(7, backUserInfo30.getDayVipBackRate());
                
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
     * Collects the counts for one lookback window, with back a negative offset such as -14. A user
     * is returning when active on day and their last login in the previous day's
     * totaluserlastlogin snapshot lies no later than the end of the window's start day. A VIP user
     * is one with a viplevelup row above level 0 within dateString. Returns null without querying
     * when the start day fails DateUtil.isOpenedDate.
     */
    private BackUserDTO getBackUserInfo(Statement bigDataStatement, ResultSet resultSet, 
            String day, int back, String timeZone) throws SQLException {
        
        String backDay = DateUtil.getFewDaysAgoString(day, back);
        if(!DateUtil.isOpenedDate(backDay)) {
            return null;
        }
        
        ResultSet resultSet1;
        BackUserDTO ret = new BackUserDTO();
        // Previous day: the partition read from the last-login snapshot.
        String before = DateUtil.getFewDaysAgoString(day, -1);
        String sql = "";
        
        // For back -14 this is the day fourteen days earlier at 23:59:59; a user last seen twenty
        // days before day counts as returning, while one seen five days before does not.
        String bks = DateUtil.getFewDaysAgoString(day, back) + " 23:59:59";

        String dateString = "";
        String reversedUserIdConditionL = "";
        String reversedUserIdConditionL2 = "";
        // With multi-timezone data, partitions run through the day after day and eventtime is
        // capped at the end of day in timeZone, because a local day can spill into the next
        // partition. Otherwise only partitions strictly before day are read, so upgrades on day
        // itself are not counted.
        if (is_multi_timezone.equals("true")) {
            String day2 = DateUtil.getFewDaysAgoString(day, 1);
            String dataTimeEnd = day + " 23:59:59";
            long eTime = TimeUtil.strToTimestamp(dataTimeEnd, timeZone);
            dateString = " dt>='" + mOpenDate + "' and dt<='" + day2 + "' and eventtime <= " + eTime + " ";
        } else {
            dateString = " dt>='" + mOpenDate + "' and dt<'" + day + "' ";
        }
        // When enabled, a left join plus the "c.userid is null" filter drops every user listed in
        // remove_userid_kudu with usertype 1. Both fragments stay empty otherwise, leaving the
        // queries unfiltered. Several matching rows cannot inflate the results, because every
        // count is distinct.
        if (remove_userid != null && remove_userid.equals("true")) {
            reversedUserIdConditionL = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
            reversedUserIdConditionL2 = " and c.userid is null ";
        }
        
        // All distinct users active on day; denominator of the back rate.
        sql = " select count(distinct a.userid)"
            + " from dayuseractive a " +
                  reversedUserIdConditionL
            + " where a.dt = '" + day + "' and a.timezone="+ timeZone +
                  reversedUserIdConditionL2 +
                  " limit 1;";
        // One aggregate row is expected; with none, the field stays 0.
        resultSet1 = bigDataStatement.executeQuery(sql);
        while (resultSet1.next()) {
            ret.setDayUserActive(resultSet1.getInt(1));
        }
        // Closed before the shared statement runs the next query.
        resultSet1.close();
        resultSet1 = null;
        
        // Active users whose last login in the snapshot is before the cutoff, meaning they had no
        // recorded login between the cutoff and the snapshot day.
        sql = "select count(distinct a.userid)"
                + " from (select distinct a.userid from dayuseractive a " +
                             reversedUserIdConditionL
                + "          where a.dt = '" + day + "' and a.timezone="+ timeZone +
                             reversedUserIdConditionL2 +
                " ) as a "
                + " join (select distinct userid from totaluserlastlogin where dt = '" + before + "'"
                + " and timezone="+ timeZone +" and serverid = 0 and platform = 0 and channel ='0'"
                + " and lastlogintime<'"+bks+"') b"
                + " on a.userid = b.userid;";
        resultSet1 = bigDataStatement.executeQuery(sql);
        while (resultSet1.next()) {
            ret.setDayBackUser(resultSet1.getInt(1));
        }
        resultSet1.close();
        resultSet1 = null;
        
        // Active users who reached a VIP level above 0 within dateString; denominator of the VIP
        // back rate.
        sql = "select count(distinct a.userid)"
                + " from (select distinct a.userid from dayuseractive a " +
                             reversedUserIdConditionL
                + "          where a.dt = '" + day + "' and a.timezone="+ timeZone +
                             reversedUserIdConditionL2 +
                " ) as a "
                + " join (select distinct userid from viplevelup where " + dateString + " and afterlevel>0) b"
                + " on a.userid = b.userid;";
        resultSet1 = bigDataStatement.executeQuery(sql);
        while (resultSet1.next()) {
            ret.setDayVipUserActive(resultSet1.getInt(1));
        }
        resultSet1.close();
        resultSet1 = null;
        
        // Combines both previous conditions: active VIP users who are also returning.
        sql = "select count(distinct a.userid)"
                + " from (select distinct a.userid from dayuseractive a " +
                             reversedUserIdConditionL
                + "          where a.dt = '" + day + "' and a.timezone="+ timeZone +
                             reversedUserIdConditionL2 +
                " ) as a "
                + " join (select distinct userid from totaluserlastlogin where dt = '" + before + "'"
                + " and timezone="+ timeZone +" and serverid = 0 and platform = 0 and channel ='0'"
                + " and lastlogintime<='"+bks+"') b"
                + " on a.userid = b.userid"
                + " join (select distinct userid from viplevelup where " + dateString + " and afterlevel>0 ) c"
                + " on a.userid = c.userid;";
        resultSet1 = bigDataStatement.executeQuery(sql);
        while (resultSet1.next()) {
            ret.setDayVipBackUser(resultSet1.getInt(1));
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
            new BackUserDays().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
    
    /**
     * Holds one window's four counts, each defaulting to 0; the rates are derived when requested.
     */
    private static final class BackUserDTO {
        private int dayUserActive = 0;
        private int dayBackUser = 0; // backuser
        private int dayVipUserActive = 0;
        private int dayVipBackUser = 0; // backuser

        public BackUserDTO() {}

        public int getDayUserActive() {
            return dayUserActive;
        }

        public void setDayUserActive(int dayUserActive) {
            this.dayUserActive = dayUserActive;
        }

        public int getDayBackUser() {
            return dayBackUser;
        }

        public void setDayBackUser(int dayBackUser) {
            this.dayBackUser = dayBackUser;
        }

        public int getDayVipUserActive() {
            return dayVipUserActive;
        }

        public void setDayVipUserActive(int dayVipUserActive) {
            this.dayVipUserActive = dayVipUserActive;
        }

        public int getDayVipBackUser() {
            return dayVipBackUser;
        }

        public void setDayVipBackUser(int dayVipBackUser) {
            this.dayVipBackUser = dayVipBackUser;
        }
        
        /**
         * Share of active users who returned: for example, 40 out of 200 gives 0.2. Returns 0 when
         * nobody was active, avoiding NaN or Infinity.
         */
        public double getDayBackRate() {
            return dayUserActive == 0 ? 0:dayBackUser*1.0/dayUserActive;
        }
        
        /**
         * Same ratio for VIP users, with the same zero guard.
         */
        public double getDayVipBackRate() {
            return dayVipUserActive == 0 ? 0:dayVipBackUser*1.0/dayVipUserActive;
        }

        @Override
        public String toString() {
            return "BackUserDTO [dayUserActive=" + dayUserActive + ", dayBackUser=" + dayBackUser + ", dayVipUserActive="
                    + dayVipUserActive + ", dayVipBackUser=" + dayVipBackUser + "]";
        }
        
    }
    
    
}
