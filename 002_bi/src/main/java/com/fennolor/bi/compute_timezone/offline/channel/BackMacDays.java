/*
 * For one date and timezone, counts per channel the devices that come back after 7, 14 and 30 days
 * of absence and writes each window to its own back_mac table. getBackMacInfo runs four queries on
 * the shared big-data Statement and merges their per-channel counts into BackMacDTO objects, one
 * per channel. A window whose start falls before the opening date yields null, and its table is
 * left untouched. Otherwise the date's channel rows are deleted and reinserted, with two rates
 * derived from the four counts.
 */
package com.fennolor.bi.compute_timezone.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 7/14/30日回流
 * 
 */
public class BackMacDays extends SQLBase
{
    
    
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    
    @Override
    public void selectAndInsertMysql(String date, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timeZone);
        // timeZone is concatenated into every query and insert, so it is checked up front; a
        // non-numeric value aborts before any statement is opened.
        timeZone = requireNumeric(timeZone);
        TimeUtil tu = new TimeUtil();
        
        Statement stmt = null;
        ResultSet rs = null;
        
        PreparedStatement pstmt7Day = null;
        PreparedStatement pstmt14Day = null;
        PreparedStatement pstmt30Day = null;
        
        // One day value is shared by all three tables; DateUtil.getDay must parse date here, or
        // this line fails before the try block.
        Timestamp dts = new Timestamp(DateUtil.getDay(date).getTime());
        try {
            stmt = getBigDataStatement(statementId);
            
            // rs is passed by value, so getBackMacInfo's result sets never reach this variable;
            // that method closes them itself, and the finally block only sees null here.
            Map<String, BackMacDTO> resultMap7Day = getBackMacInfo(stmt, rs, date, -7, timeZone);
            
            Map<String, BackMacDTO> resultMap14Day = getBackMacInfo(stmt, rs, date, -14, timeZone);
            
            Map<String, BackMacDTO> resultMap30Day = getBackMacInfo(stmt, rs, date, -30, timeZone);
            
            if (null == resultMap7Day && null == resultMap7Day && null == resultMap30Day) {
                LOGGER.info("result is empty, skip!");
                return;
            }
            
            // A non-null but empty map still executes the queued delete, which clears the date's
            // channel rows without inserting any.
            if (null != resultMap7Day) {
                // serverid and platformid are fixed to '0' in the SQL. The seven placeholders are
                // the day, the channel and four counts followed by two rates, in that order.
                pstmt7Day = getMysqlStatement("insert into back_mac_7day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+ timeZone+ ",'0','0',?,?,?,?,?,?,?)");
                // Added to the batch before any insert, so the old rows are removed first when
                // executeBatch runs.
                pstmt7Day.addBatch("delete from back_mac_7day where day = '"+ date+ "' and serverid ='0' and platformid = '0' and channelid !='0' and timezone="+ timeZone+ "");
                for (Map.Entry<String, BackMacDTO> entry : resultMap7Day.entrySet()) {
                    pstmt7Day.setTimestamp(1, dts);
                    pstmt7Day.setString(2, entry.getKey());
                    pstmt7Day.setInt(3, entry.getValue().getDayMacOldUser());
                    pstmt7Day.setInt(4, entry.getValue().getDayMacNewUser());
                    pstmt7Day.setInt(5, entry.getValue().getActiveOldUserMacs());
                    pstmt7Day.setInt(6, entry.getValue().getActiveNewUserMacs());
                    // The rates are computed by the DTO on each call, not stored.
                    pstmt7Day.setDouble(7, entry.getValue().getOldUserMacRate());
                    pstmt7Day.setDouble(8, entry.getValue().getNewUserMacRate());
                    pstmt7Day.addBatch();
                }
                pstmt7Day.executeBatch();
                pstmt7Day.getConnection().commit();
            }
            
            if (null != resultMap14Day) {
                pstmt14Day = getMysqlStatement("insert into back_mac_14day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+ timeZone+ ",'0','0',?,?,?,?,?,?,?)");
                pstmt14Day.addBatch("delete from back_mac_14day where day = '"+ date+ "' and serverid ='0' and platformid = '0' and channelid !='0' and timezone="+ timeZone+ "");
                for (Map.Entry<String, BackMacDTO> entry : resultMap14Day.entrySet()) {
                    pstmt14Day.setTimestamp(1, dts);
                    pstmt14Day.setString(2, entry.getKey());
                    pstmt14Day.setInt(3, entry.getValue().getDayMacOldUser());
                    pstmt14Day.setInt(4, entry.getValue().getDayMacNewUser());
                    pstmt14Day.setInt(5, entry.getValue().getActiveOldUserMacs());
                    pstmt14Day.setInt(6, entry.getValue().getActiveNewUserMacs());
                    pstmt14Day.setDouble(7, entry.getValue().getOldUserMacRate());
                    pstmt14Day.setDouble(8, entry.getValue().getNewUserMacRate());
                    pstmt14Day.addBatch();
                }
                pstmt14Day.executeBatch();
                pstmt14Day.getConnection().commit();
            }
            
            if (null != resultMap30Day) {
                pstmt30Day = getMysqlStatement("insert into back_mac_30day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+ timeZone+ ",'0','0',?,?,?,?,?,?,?)");
                pstmt30Day.addBatch("delete from back_mac_30day where day = '"+ date+ "' and serverid ='0' and platformid = '0' and channelid !='0' and timezone="+ timeZone+ "");
                for (Map.Entry<String, BackMacDTO> entry : resultMap30Day.entrySet()) {
                    pstmt30Day.setTimestamp(1, dts);
                    pstmt30Day.setString(2, entry.getKey());
                    pstmt30Day.setInt(3, entry.getValue().getDayMacOldUser());
                    pstmt30Day.setInt(4, entry.getValue().getDayMacNewUser());
                    pstmt30Day.setInt(5, entry.getValue().getActiveOldUserMacs());
                    pstmt30Day.setInt(6, entry.getValue().getActiveNewUserMacs());
                    pstmt30Day.setDouble(7, entry.getValue().getOldUserMacRate());
                    pstmt30Day.setDouble(8, entry.getValue().getNewUserMacRate());
                    pstmt30Day.addBatch();
                }
                pstmt30Day.executeBatch();
                pstmt30Day.getConnection().commit();
            }
            
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(pstmt7Day, pstmt14Day, pstmt30Day, stmt, rs);
        }
    }
    
    /**
     * n is a negative day offset. For n = -7 it checks that date minus 7 days is opened and sets
     * the cutoff to 23:59:59 of that day. A device counts as returning when it is active on date
     * and its last login in yesterday's snapshot is no later than that cutoff. Returns null for a
     * window before opening, otherwise a map keyed by channel that may be empty.
     */
    private Map<String, BackMacDTO> getBackMacInfo(Statement stmt, ResultSet rs, String date, int n, String timeZone) throws SQLException {
        
        if (!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(date, n))) {
            // 开服日期前不计算，直接返回
            return null;
        }
        
        
        // A HashMap, so callers iterate channels in no fixed order.
        Map<String, BackMacDTO> returnMap = new HashMap<>();
        
        String day = DateUtil.getFewDaysAgoString(date, -1); // 昨天
        String lastLoginEndTimestamp = DateUtil.getFewDaysAgoString(date, n) + " 23:59:59";
        
        /**
         * 注意条件 distinct MAC活跃旧用户
         */
        rs = stmt.executeQuery("select c.channel,count(distinct a.deviceid) from "
                + "(select distinct channel,userid,deviceid from dayuseractive where dt = '"+date+"' and timezone="+timeZone+") as a  join "
                + "(select distinct channel,deviceid from totalmaclastlogin where dt ='"+day+"' and timezone="+timeZone+" and serverid = 0 and platform = 0 and channel !='0' and lastlogintime<='"+lastLoginEndTimestamp+"') b on "
                + "a.deviceid = b.deviceid and a.channel = b.channel " + "join "
                + "(select distinct channel,userid from totalusercreate where dt >= '"+mOpenDate+"' and dt <= '"+day+"' and timezone="+timeZone+" and serverid = 0 and platform = 0 and channel != '0') as c on "
                + "a.userid = c.userid group by c.channel;");
        // First query: today's active user-device pairs are joined to qualifying last-login
        // devices in the same channel and to users created from mOpenDate through yesterday.
        // Distinct devices are then counted per creation channel, giving returning devices of old
        // users.
        while (rs.next()) {
            String channel = rs.getString(1);
            // Get-or-create, so a channel seen in any of the four queries gets exactly one DTO;
            // counts it never receives stay 0.
            BackMacDTO backMacDTO = returnMap.get(channel);
            if (null == backMacDTO) {
                backMacDTO = new BackMacDTO();
                returnMap.put(channel, backMacDTO);
            }
            backMacDTO.setDayMacOldUser(rs.getInt(2));
        }
        // Closed before the statement is reused for the next query.
        rs.close();
        rs = null;
        
        /**
         * 注意条件 distinct MAC活跃旧用户总数
         */
        rs = stmt.executeQuery("select b.channel,count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
                +date+"' and timezone="+timeZone+") as a " + " join (select distinct channel,userid from totalusercreate where dt >= '"+mOpenDate+"' and dt <= '"+day+"' and timezone="
                +timeZone+" and serverid = 0 and platform = 0 and channel != '0') as b on a.userid = b.userid group by b.channel");
        // Second query, the old-user denominator: all distinct devices active today for users
        // created from mOpenDate through yesterday, grouped by creation channel, with no
        // last-login or channel-match filter.
        while (rs.next()) {
            String channel = rs.getString(1);
            BackMacDTO backMacDTO = returnMap.get(channel);
            if (null == backMacDTO) {
                backMacDTO = new BackMacDTO();
                returnMap.put(channel, backMacDTO);
            }
            backMacDTO.setActiveOldUserMacs(rs.getInt(2));
        }
        rs.close();
        rs = null;
        
        /**
         * 注意条件 distinct MAC活跃新用户
         */
        rs = stmt.executeQuery("select c.channel,count(distinct a.deviceid) from (select distinct channel,userid, deviceid from dayuseractive where dt = '"+date+"' and timezone="+timeZone+") as a  join "
                +"(select distinct channel,deviceid from totalmaclastlogin where dt = '"+day+"' and timezone="+timeZone+" and serverid = 0 and platform = 0 and channel !='0' and lastlogintime<='"+lastLoginEndTimestamp+"') b on "
                +"a.deviceid = b.deviceid and a.channel = b.channel join "
                +"(select distinct channel,userid from totalusercreate where dt='"+date+"' and timezone="+timeZone+" and serverid = 0 and platform = 0 and channel != '0') as c on "
                +"a.userid = c.userid group by c.channel;");
        // Third query: same as the first but restricted to users created on date itself, giving
        // returning devices of new users.
        while (rs.next()) {
            String channel = rs.getString(1);
            BackMacDTO backMacDTO = returnMap.get(channel);
            if (null == backMacDTO) {
                backMacDTO = new BackMacDTO();
                returnMap.put(channel, backMacDTO);
            }
            backMacDTO.setDayMacNewUser(rs.getInt(2));
        }
        rs.close();
        rs = null;
        
        /**
         * 注意条件 distinct MAC活跃新用户总数
         */
        rs = stmt.executeQuery("select b.channel,count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
                +date+"' and timezone="+timeZone+") as a  join "
                +"(select distinct channel,userid from totalusercreate where dt='"+date+"' and timezone="+timeZone+" and serverid = 0 and platform = 0 and channel != '0') as b on a.userid = b.userid group by b.channel");
        // Fourth query, the new-user denominator: all distinct devices active today for users
        // created on date, by creation channel.
        while (rs.next()) {
            String channel = rs.getString(1);
            BackMacDTO backMacDTO = returnMap.get(channel);
            if (null == backMacDTO) {
                backMacDTO = new BackMacDTO();
                returnMap.put(channel, backMacDTO);
            }
            backMacDTO.setActiveNewUserMacs(rs.getInt(2));
        }
        rs.close();
        rs = null;
        return returnMap;
    }
    
    /**
     * Only validates: returns the untrimmed input and throws NumberFormatException if it is not a
     * number.
     */
    private static String requireNumeric(String value) {
        new BigDecimal(value.trim());
        return value;
    }
    
    public static void main(String[] args) throws Exception {
        
        // Runs only with exactly three arguments and a parseable date; otherwise it exits
        // silently.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new BackMacDays().selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }
    
    /**
     * Per-channel holder for the four device counts of one window; each query sets one field,
     * overwriting rather than adding.
     */
    private final static class BackMacDTO {
        // 保存昨天的旧用户mac
        private int dayMacOldUser = 0;
        // 保存昨天的新用户mac
        private int dayMacNewUser = 0;
        
        // 活跃的旧用户mac总数
        private int activeOldUserMacs = 0;
        // 活跃的新用户mac总数
        private int activeNewUserMacs = 0;
        
        public BackMacDTO() {
            super();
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
         * Share of old-user active devices that are returning, e.g. 30 / 120 = 0.25; a zero
         * denominator gives 0 instead of NaN or infinity.
         */
        public double getOldUserMacRate() {
            return activeOldUserMacs == 0 ? 0 : dayMacOldUser * 1d / activeOldUserMacs;
        }
        
        /**
         * Same ratio for new users, e.g. 5 / 40 = 0.125, and 0 when no new-user devices are
         * active.
         */
        public double getNewUserMacRate() {
            return activeNewUserMacs == 0 ? 0 : dayMacNewUser * 1d / activeNewUserMacs;
        }

        @Override
        public String toString() {
            return "BackMacDTO [dayMacOldUser=" + dayMacOldUser + ", dayMacNewUser=" + dayMacNewUser + ", activeOldUserMacs=" + activeOldUserMacs + ", activeNewUserMacs=" + activeNewUserMacs + "]";
        }
        
    }
    
}
