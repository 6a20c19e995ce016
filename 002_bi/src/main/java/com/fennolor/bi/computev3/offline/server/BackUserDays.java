/*
 * Computes, for one day and timezone, per-server counts of active users, returning users, active
 * VIP users and returning VIP users over 7-, 14- and 30-day lookback windows, then writes each
 * window to its own MySQL table. selectAndInsertMysql checks the timezone and calls
 * getBackUserInfo once per window on a single big-data statement. For each non-empty result it
 * replaces that day's per-server rows in one batch. getBackUserInfo runs four grouped queries,
 * merges them by server id into BackUserDTO objects, and the DTO getters derive the two rates.
 * Settings such as mOpenDate and the multi-timezone and user-removal flags come from SQLBase.
 */
package com.fennolor.bi.computev3.offline.server;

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
 * @Description: 回流用户数（7，14，30天回流）
 * 
 */
public class BackUserDays extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * date is the day being computed, statementId selects the big-data connection through
	 * getBigDataStatement, and timezone is both a query filter and a literal value in the inserted
	 * rows. A non-numeric timezone throws before any query runs.
	 */
	@Override
    public void selectAndInsertMysql(String date, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);
        checkTimezone(timezone);
        TimeUtil tu = new TimeUtil();
        Statement queryStatement = null;
        ResultSet rs = null;
        PreparedStatement backUser7 = null;
        PreparedStatement backUser14 = null;
        PreparedStatement backUser30 = null;
        
        // The day column of every row in all three tables is the start of date as returned by
        // DateUtil.getDay.
        Timestamp timestamp = new Timestamp(DateUtil.getDay(date).getTime());
        try {
            queryStatement = getBigDataStatement(statementId);
            
            // The three windows run one after another on the same statement. Each result map is
            // keyed by server id as a string. A null map means DateUtil.isOpenedDate rejected that
            // window's start day, and that window's table is then left untouched.
            Map<String, BackUserDTO> resultMap7 = this.getBackUserInfo(queryStatement, rs, date, -7, timezone);
            Map<String, BackUserDTO> resultMap14 = this.getBackUserInfo(queryStatement, rs, date, -14, timezone);
            Map<String, BackUserDTO> resultMap30 = this.getBackUserInfo(queryStatement, rs, date, -30, timezone);
            if (null == resultMap7 && null == resultMap7&& null == resultMap30) {
                LOGGER.info("result is empty, skip!");
                return;
            }

            if (null != resultMap7 && !resultMap7.isEmpty()) {
                // timezone is spliced into the SQL text rather than bound, which is why
                // checkTimezone runs first; platformid and channelid are written as 0, so these
                // are per-server rows only.
                backUser7 = getMysqlStatement("insert into back_user_7day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?," + timezone + ",?,0,0,?,?,?,?,?,?)");
                // The delete is queued as the first batch entry so it runs before the inserts,
                // removing that day's per-server rows for this timezone; rerunning the same day
                // replaces rows instead of duplicating them.
                backUser7.addBatch("delete from back_user_7day where day = '" + date
                        + "' and serverid !='0' and platformid = '0'" + " and channelid='0'"+" and timezone="+timezone+"");
    
                for (Map.Entry<String, BackUserDTO> userInfo : resultMap7.entrySet()) {
                    backUser7.setTimestamp(1, timestamp);
                    // Server ids arrive as strings from the query; a non-numeric or null id makes
                    // parseInt throw, which aborts the run before executeBatch.
                    backUser7.setInt(2, Integer.parseInt(userInfo.getKey()));
                    backUser7.setInt(3, userInfo.getValue().getDayUserActive());
                    backUser7.setInt(4, userInfo.getValue().getDayBackUser());
                    backUser7.setInt(5, userInfo.getValue().getDayVipUserActive());
                    backUser7.setInt(6, userInfo.getValue().getDayVipBackUser());
                    backUser7.setDouble(7, userInfo.getValue().getDayBackRate());
                    backUser7.setDouble(8, userInfo.getValue().getDayVipBackRate());
                    backUser7.addBatch();
                }
                backUser7.executeBatch();
                // Each window is committed on its own, so a failure in the 14- or 30-day block
                // leaves the already committed 7-day rows in place.
                backUser7.getConnection().commit();
            }
            
            if (null != resultMap14 && !resultMap14.isEmpty()) {
                backUser14 = getMysqlStatement("insert into back_user_14day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,"+timezone+",?,0,0,?,?,?,?,?,?)");
                backUser14.addBatch("delete from back_user_14day where day = '" + date
                        + "' and serverid !='0' and platformid = '0'" + " and channelid='0'"+" and timezone="+timezone+"");
    
                for (Map.Entry<String, BackUserDTO> userInfo : resultMap14.entrySet()) {
                    backUser14.setTimestamp(1, timestamp);
                    backUser14.setInt(2, Integer.parseInt(userInfo.getKey()));
                    backUser14.setInt(3, userInfo.getValue().getDayUserActive());
                    backUser14.setInt(4, userInfo.getValue().getDayBackUser());
                    backUser14.setInt(5, userInfo.getValue().getDayVipUserActive());
                    backUser14.setInt(6, userInfo.getValue().getDayVipBackUser());
                    backUser14.setDouble(7, userInfo.getValue().getDayBackRate());
                    backUser14.setDouble(8, userInfo.getValue().getDayVipBackRate());
                    backUser14.addBatch();
                }
                backUser14.executeBatch();
                backUser14.getConnection().commit();
            }
            
            if (null != resultMap30 && !resultMap30.isEmpty()) {
                backUser30 = getMysqlStatement("insert into back_user_30day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,"+timezone+",?,0,0,?,?,?,?,?,?)");
                backUser30.addBatch("delete from back_user_30day where day = '" + date
                        + "' and serverid !='0' and platformid = '0'" + " and channelid='0'"+" and timezone="+timezone+"");
    
                for (Map.Entry<String, BackUserDTO> userInfo : resultMap30.entrySet()) {
                    backUser30.setTimestamp(1, timestamp);
                    backUser30.setInt(2, Integer.parseInt(userInfo.getKey()));
                    backUser30.setInt(3, userInfo.getValue().getDayUserActive());
                    backUser30.setInt(4, userInfo.getValue().getDayBackUser());
                    backUser30.setInt(5, userInfo.getValue().getDayVipUserActive());
                    backUser30.setInt(6, userInfo.getValue().getDayVipBackUser());
                    backUser30.setDouble(7, userInfo.getValue().getDayBackRate());
                    backUser30.setDouble(8, userInfo.getValue().getDayVipBackRate());
                    backUser30.addBatch();
                }
                backUser30.executeBatch();
                backUser30.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(backUser7,backUser14,backUser30,queryStatement, rs);
        }
    }

    /**
     * Parses timezone as a BigDecimal only so that anything non-numeric throws
     * NumberFormatException, because the value is concatenated unquoted into every SQL string;
     * null passes without a check.
     */
    private static void checkTimezone(String timezone) {
        if (timezone != null) {
            new BigDecimal(timezone);
        }
    }

    /**
     * Returns null when the window start is not an opened date per DateUtil.isOpenedDate; for
     * daysAgo -30 the start is 30 days before date. Otherwise it returns a map, which may be
     * empty. Each of the four queries creates entries for servers it has not seen yet, so a server
     * found only by a later query keeps zeros for the earlier counts.
     */
    private Map<String, BackUserDTO> getBackUserInfo(Statement queryStatement, ResultSet rs, String date,
                                                                        int daysAgo, String timezone) throws SQLException {
        
        if (!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(date, daysAgo))) {
            return null;
        }
        
        Map<String, BackUserDTO> resultMap = new HashMap<String, BackUserDTO>();
        // For date D and daysAgo -7, the last-login snapshot is read from the partition for D-1,
        // and the cutoff is D-7 at 23:59:59; a user active on D whose snapshot login falls before
        // that cutoff counts as returning.
        String lastLoginTimeCondition=  DateUtil.getFewDaysAgoString(date, -1);
        String lastLoginTime = DateUtil.getFewDaysAgoString(date, daysAgo) + " 23:59:59";
        
        String selectDt;
        // VIP status comes from viplevelup rows with afterlevel above 0 from mOpenDate onward;
        // selectDt sets how recent those rows may be.
        if(is_multi_timezone.equals("true")){
        	String dayAfter = DateUtil.getFewDaysAgoString(date, 1);
            long endTime =  TimeUtil.strToTimestamp(date + " 23:59:59", timezone);
            // In multi-timezone mode dt partitions run through the day after date while eventtime
            // is capped at the end of date in the given timezone, so events near the partition
            // edge are bounded by time, not partition.
            selectDt = " dt>='"+mOpenDate+"' and dt<='"+dayAfter+"' and eventtime <= "+endTime+" ";
        }else{
            // Single-timezone mode stops strictly before date, so a level-up on date itself does
            // not make a user VIP for these counts.
            selectDt = " dt>='"+mOpenDate+"' and dt<'"+date+"' ";
        }

        
        String join = "";
        String userid = "";
        // With removal on, the left join plus "c.userid is null" keeps only users with no usertype
        // 1 row in remove_userid_kudu since mOpenDate. Both strings stay empty otherwise, which
        // leaves the queries unfiltered.
        if(remove_userid != null && remove_userid.equals("true")){
            join = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+mOpenDate+"' and c.usertype = 1 ";
            userid = " and c.userid is null ";
        }
        
        // 活跃用户数
        ResultSet activeUserNums = queryStatement
                .executeQuery("select a.serverid, count(distinct a.userid) from dayuseractive a "+join+" where a.dt = '" + date
                        + "' and a.timezone="+timezone + userid + "  group by a.serverid");
        // Active users are the distinct user ids in dayuseractive on date for this timezone,
        // grouped by server.
        while (activeUserNums.next()) {
            String serverid = activeUserNums.getString(1);
            
            BackUserDTO backuser = resultMap.get(serverid);
            if (null == backuser) {
                backuser = new BackUserDTO();
                resultMap.put(serverid, backuser);
            }
            backuser.setDayUserActive(activeUserNums.getInt(2));
        }
        activeUserNums.close();
        activeUserNums = null;

        // 回流用户数
        ResultSet backNums = queryStatement
                .executeQuery("select a.serverid,count(distinct a.userid) from (select distinct a.serverid, a.userid from dayuseractive a "+join+" where a.dt = '" + date
                        + "' and a.timezone="+timezone + userid + ") as a join "
                        + "(select distinct serverid,userid from totaluserlastlogin where dt = '" + lastLoginTimeCondition + "' and timezone="+timezone+" and serverid > 0 and platform = 0 and channel ='0' and lastlogintime<'"
                        + lastLoginTime + "') b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid;");
        
        // Returning users are distinct server and user pairs active on date that also appear in
        // the snapshot with lastlogintime strictly before the cutoff. Only snapshot rows with
        // serverid above 0, platform 0 and channel '0' are matched.
        while (backNums.next()) {
        	String serverid = backNums.getString(1);
            BackUserDTO backuser = resultMap.get(serverid);
            if (null == backuser) {
                backuser = new BackUserDTO();
                resultMap.put(serverid, backuser);
            }
            backuser.setDayBackUser(backNums.getInt(2));
        }
        backNums.close();
        backNums = null;
        
        // vip活跃用户数
        ResultSet vipActiveUserNums = queryStatement
                .executeQuery("select a.serverid,count(distinct a.userid) from (select distinct a.serverid, a.userid from dayuseractive a "+join+" where a.dt = '" + date
                        + "' and a.timezone="+timezone + userid + ") as a join "
                        + "(select distinct serverid,userid from viplevelup where "+selectDt+" and afterlevel>0) b  on a.userid = b.userid and a.serverid = b.serverid group by a.serverid;");
        // VIP active users are active pairs on date with a qualifying viplevelup row on the same
        // server, so VIP status is judged per server.
        while (vipActiveUserNums.next()) {
            String serverid = vipActiveUserNums.getString(1);
            BackUserDTO backuser = resultMap.get(serverid);
            if (null == backuser) {
                backuser = new BackUserDTO();
                resultMap.put(serverid, backuser);
            }
            backuser.setDayVipUserActive(vipActiveUserNums.getInt(2));
        }
        vipActiveUserNums.close();
        vipActiveUserNums = null;
        
        // vip回流用户数
        ResultSet backVipNums = queryStatement
                .executeQuery("select a.serverid,count(distinct a.userid) from (select distinct a.serverid, a.userid from dayuseractive a "+join+" where a.dt = '" + date
                        + "' and a.timezone="+timezone + userid + ") as a join "
                        + "(select distinct serverid,userid from totaluserlastlogin where dt = '" + lastLoginTimeCondition + "' and timezone="+timezone+" and serverid > 0 and platform = 0 and channel ='0' and lastlogintime<='"
                        + lastLoginTime + "') b on a.userid = b.userid and a.serverid = b.serverid  "
                        + "join (select distinct serverid,userid from viplevelup where "+selectDt+" and afterlevel>0)"
                        + " c on a.userid = c.userid and a.serverid = c.serverid"
                        + " group by a.serverid;");
        // VIP returning users must pass both joins: a snapshot last login at or before the cutoff
        // (<=) and a qualifying level-up on the same server.
        while (backVipNums.next()) {
            String serverid = backVipNums.getString(1);
            BackUserDTO backuser = resultMap.get(serverid);
            if (null == backuser) {
                backuser = new BackUserDTO();
                resultMap.put(serverid, backuser);
            }
            backuser.setDayVipBackUser(backVipNums.getInt(2));
        }
        backVipNums.close();
        backVipNums = null;

        return resultMap;
    }

    /**
     * Holds the four counts for one server; any count no query sets stays 0.
     */
    private static final class BackUserDTO {
        private int dayUserActive = 0;
        private int dayBackUser = 0;
        private int dayVipUserActive = 0;
        private int dayVipBackUser = 0;

        public BackUserDTO() {
        }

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
         * Divides returning users by active users as a double, e.g. 5 of 20 gives 0.25, and
         * returns 0 when there are no active users.
         */
        public double getDayBackRate() {
            return dayUserActive==0 ? 0: (((double)dayBackUser * 1) / dayUserActive);
        }
        
        /**
         * Same rule for the VIP counts: 0 VIP active users yields 0 instead of a division by zero.
         */
        public double getDayVipBackRate() {
            return dayVipUserActive == 0 ? 0 : (((double)dayVipBackUser * 1) / dayVipUserActive);
        }

        @Override
        public String toString() {
            return "BackUserDTO [dayUserActive=" + dayUserActive + ", dayBackUser=" + dayBackUser + ", dayVipUserActive="
                    + dayVipUserActive + ", dayVipBackUser=" + dayVipBackUser + "]";
        }
        
        
    }

    /**
     * Runs only with exactly date, statementId and timezone and a date that DateUtil.getDay
     * accepts; otherwise it returns doing nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
        	new BackUserDays().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
