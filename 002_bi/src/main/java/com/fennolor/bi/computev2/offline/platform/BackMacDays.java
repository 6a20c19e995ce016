/*
 * Counts, per platform, devices active on a day that came back after a 7-, 14- or 30-day absence.
 * Counts are split into users created before that day and users created on it, and stored with
 * their share of all active devices in back_mac_7day, back_mac_14day and back_mac_30day.
 * selectAndInsertMysql asks getBackMacInfo for each window on one big-data statement. For each
 * non-null result it deletes the day's platform-level rows, batch-inserts one row per platform and
 * commits. getBackMacInfo runs four queries and merges their counts into BackMacDTO objects keyed
 * by platform, and the DTO derives the two rates.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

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
 * 设备回流用户计算（7/14/30天）
 */
public class BackMacDays extends SQLBase{
	/**输出日志*/
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    	TimeUtil timeUtil = new TimeUtil();
    	Statement statement = null;
    	ResultSet resultSet = null;
    	PreparedStatement daysMysqlStatement7 = null;
    	PreparedStatement daysMysqlStatement14 = null;
    	PreparedStatement daysMysqlStatement30 = null;
    	// The day is parsed before the try block, so a day that does not parse fails before any
    	// statement is opened.
    	Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
	    try{
	    	statement = getBigDataStatement(statementId);
	    	
	        // All three windows reuse the same statement; each call closes its cursor after every
	        // query before running the next.
	        Map<String, BackMacDTO> resultSet7 = getBackMacInfo(statement, resultSet, day, -7, timezone);
	        Map<String, BackMacDTO> resultSet14 = getBackMacInfo(statement, resultSet, day, -14, timezone);
	        Map<String, BackMacDTO> resultSet30 = getBackMacInfo(statement, resultSet, day, -30, timezone);
	        
	        if(null == resultSet7 && null == resultSet7 && null == resultSet30){
	        	LOGGER.info("result is empty, skip!");
	        	return;
	        }
	        // A null map means that window's start date was not accepted as open, so its table is
	        // left untouched for this day.
	        if (null != resultSet7) {
	        	daysMysqlStatement7 = getMysqlStatement("insert into back_mac_7day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",'0',?,'0',?,?,?,?,?,?)");
	        	// The delete runs at once, before any insert is batched, so a rerun replaces this
	        	// timezone's platform-level rows for the day (serverid and channelid '0').
	        	daysMysqlStatement7.execute("delete from back_mac_7day where day = '"+ day+"' and serverid ='0' and platformid != '0' and channelid='0' and timezone="+timezone+"");
		    	// One row per platform key; a count that a query did not return for that platform
		    	// stays 0 in the DTO.
		    	for(Map.Entry<String, BackMacDTO> entry : resultSet7.entrySet()){
		    	    daysMysqlStatement7.setTimestamp(1, timestamp);
		    	    daysMysqlStatement7.setString(2, entry.getKey());
		    	    daysMysqlStatement7.setInt(3, entry.getValue().getDayMacOldUser());
		    	    daysMysqlStatement7.setInt(4, entry.getValue().getDayMacNewUser());
		    	    daysMysqlStatement7.setInt(5, entry.getValue().getActiveOldUserMacs());
		    	    daysMysqlStatement7.setInt(6, entry.getValue().getActiveNewUserMacs());
		    	    daysMysqlStatement7.setDouble(7, entry.getValue().getOldUserMacRate());
		    	    daysMysqlStatement7.setDouble(8, entry.getValue().getNewUserMacRate());
		    	    daysMysqlStatement7.addBatch();
		    	}
		    	daysMysqlStatement7.executeBatch();
		    	// Each window commits on its own, so a failure while writing a later window leaves
		    	// the earlier windows' rows committed.
		    	daysMysqlStatement7.getConnection().commit();
	        }
	        // Same layout as the 7-day block, using the 14-day map and table.
	        if (null != resultSet14) {
	        	daysMysqlStatement14 = getMysqlStatement("insert into back_mac_14day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",'0',?,'0',?,?,?,?,?,?)");
		    	daysMysqlStatement14.execute("delete from back_mac_14day where day = '"+ day+"' and serverid ='0' and platformid != '0' and channelid='0' and timezone="+timezone+"");
		    	for(Map.Entry<String, BackMacDTO> entry : resultSet14.entrySet()){
		    	    daysMysqlStatement14.setTimestamp(1, timestamp);
		    	    daysMysqlStatement14.setString(2, entry.getKey());
		    	    daysMysqlStatement14.setInt(3, entry.getValue().getDayMacOldUser());
		    	    daysMysqlStatement14.setInt(4, entry.getValue().getDayMacNewUser());
		    	    daysMysqlStatement14.setInt(5, entry.getValue().getActiveOldUserMacs());
		    	    daysMysqlStatement14.setInt(6, entry.getValue().getActiveNewUserMacs());
		    	    daysMysqlStatement14.setDouble(7, entry.getValue().getOldUserMacRate());
		    	    daysMysqlStatement14.setDouble(8, entry.getValue().getNewUserMacRate());
		    	    daysMysqlStatement14.addBatch();
		    	}
		    	daysMysqlStatement14.executeBatch();
		    	daysMysqlStatement14.getConnection().commit();
	        }
	        // Same layout again, using the 30-day map and table.
	        if (null != resultSet30) {
	        	daysMysqlStatement30 = getMysqlStatement("insert into back_mac_30day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",'0',?,'0',?,?,?,?,?,?)");
		    	daysMysqlStatement30.execute("delete from back_mac_30day where day = '"+ day+"' and serverid ='0' and platformid != '0' and channelid='0' and timezone="+timezone+"");
		    	for(Map.Entry<String, BackMacDTO> entry : resultSet30.entrySet()){
		    	    daysMysqlStatement30.setTimestamp(1, timestamp);
		    	    daysMysqlStatement30.setString(2, entry.getKey());
		    	    daysMysqlStatement30.setInt(3, entry.getValue().getDayMacOldUser());
		    	    daysMysqlStatement30.setInt(4, entry.getValue().getDayMacNewUser());
		    	    daysMysqlStatement30.setInt(5, entry.getValue().getActiveOldUserMacs());
		    	    daysMysqlStatement30.setInt(6, entry.getValue().getActiveNewUserMacs());
		    	    daysMysqlStatement30.setDouble(7, entry.getValue().getOldUserMacRate());
		    	    daysMysqlStatement30.setDouble(8, entry.getValue().getNewUserMacRate());
		    	    daysMysqlStatement30.addBatch();
		    	}
		    	daysMysqlStatement30.executeBatch();
		    	daysMysqlStatement30.getConnection().commit();
	        }
	        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
	  	} finally {
    		closeAllConnection(daysMysqlStatement7, daysMysqlStatement14, daysMysqlStatement30, statement, resultSet);
    	}
    }
    
    
    /**
     * 返回每天每个平台下mac地址回流用户和活跃用户相关信息
     * @param statement
     * @param dt
     * @param days
     * @return
     * @throws SQLException
     */
    private Map<String, BackMacDTO> getBackMacInfo(Statement statement, ResultSet resultSet, String dt, int days, String timezone) throws SQLException{
        // Skips the window entirely when DateUtil.isOpenedDate rejects the date that lies days
        // before dt. For days = -30 that is the start of the 30-day window; if it is rejected,
        // null is returned and the caller writes nothing to that table.
        if(!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(dt, days))){
            return null;
        }
        Map<String, BackMacDTO> result = new HashMap<String, BackMacDTO>();
        
        // This is the day before dt. The lifetime snapshots are read as of that
        // day, so they do not yet include dt's own activity.
        String oneDayAgoStr = DateUtil.getFewDaysAgoString(dt, -1);
        String fewDaysAgoStr = DateUtil.getFewDaysAgoString(dt, days);
        // A device counts as returning only if, in the prior day's snapshot, its last login is no
        // later than the end of the window's start day. For days = -7 that means no login in the
        // six days in between, then activity on dt.
        String checkSqlTime = fewDaysAgoStr + " 23:59:59";
            
        /*
         * d天前的mac地址回流老用户数
         */
        String sql = "select c.platform,count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
                + dt
                + "' and timezone="
                + timezone
                + ") as a "
                + " join (select distinct deviceid from totalmaclastlogin where dt = '"
                + oneDayAgoStr
                + "' and timezone="
                + timezone
                + " and serverid = 0 and platform = 0 and channel ='0' and lastlogintime<='"+checkSqlTime+"') b on a.deviceid = b.deviceid"
                + " join (select distinct platform,userid from totalusercreate where dt >= '"
                + mOpenDate
                + "' and dt <= '"
                + oneDayAgoStr
                + "' and timezone="
                + timezone
                + " and serverid = 0 and channel = '0' and platform > 0 ) as c on a.userid = c.userid group by c.platform;";
        
        // Old returning devices: dt's active user-device pairs, joined to the returning-device set
        // and to users created from mOpenDate through the day before dt, counted distinct per
        // creating platform. The snapshot is limited to its server-, platform- and channel-wide
        // rows (0, 0, '0').
        resultSet = statement.executeQuery(sql);
        // Any of the four queries may be first to see a platform, so each one creates the DTO on
        // demand and sets only its own field.
        while(resultSet.next()){
            String platform = resultSet.getString(1);
            BackMacDTO backMacDTO = result.get(platform);
            if(null == backMacDTO){
                backMacDTO = new BackMacDTO();
                result.put(platform, backMacDTO);
            }
            backMacDTO.setDayMacOldUser(resultSet.getInt(2));
        }
        // Closing and nulling the cursor before the next query keeps only one result set open at a
        // time on the shared statement.
        resultSet.close();
        resultSet = null;
        
        /*
         * 活跃老用户设备数（每天每个平台）
         */
        sql = "select b.platform,count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
                + dt
                + "' and timezone="
                + timezone
                + ") as a "
                + " join (select distinct platform,userid from totalusercreate where dt >= '"
                + mOpenDate
                + "' and dt <= '"
                + oneDayAgoStr
                + "' and timezone="
                + timezone
                + " and serverid = 0 and channel = '0' and platform > 0 ) as b on a.userid = b.userid group by b.platform";
        
        // Active old-user devices: the same join without the returning-device filter, which gives
        // the denominator of the old-user rate.
        resultSet = statement.executeQuery(sql);
        while(resultSet.next()){
            String platform = resultSet.getString(1);
            BackMacDTO backMacDTO = result.get(platform);
            if(null == backMacDTO){
                backMacDTO = new BackMacDTO();
                result.put(platform, backMacDTO);
            }
            backMacDTO.setActiveOldUserMacs(resultSet.getInt(2));
        }
        resultSet.close();
        resultSet = null;
        
        /*
         * 每天每个平台的mac地址回流新用户数
         */
        sql = "select c.platform,count(distinct a.deviceid) from (select distinct userid, deviceid from dayuseractive where dt = '"
                + dt
                + "' and timezone="
                + timezone
                + ") as a "
                + " join (select distinct deviceid from totalmaclastlogin where dt = '"
                + oneDayAgoStr+"' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel ='0' and lastlogintime<='"+checkSqlTime+"') b on a.deviceid = b.deviceid"
                + " join (select distinct platform,userid from totalusercreate"
                + " where dt='"
                + dt
                + "' and timezone="
                + timezone
                + " and serverid = 0 and channel = '0' and platform > 0) as c on a.userid = c.userid group by c.platform;";
        // New returning devices: as in the first query, but only users whose creation row is dated
        // dt itself.
        resultSet = statement.executeQuery(sql);
        while(resultSet.next()){
            String platform = resultSet.getString(1);
            BackMacDTO backMacDTO = result.get(platform);
            if(null == backMacDTO){
                backMacDTO = new BackMacDTO();
                result.put(platform, backMacDTO);
            }
            backMacDTO.setDayMacNewUser(resultSet.getInt(2));
        }
        resultSet.close();
        resultSet = null;
        
        /*
         * 每天每个平台的活跃新用户设备数
         */

        sql = "select b.platform,count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
                + dt
                + "' and timezone="
                + timezone
                + ") as a "
                + " join (select distinct platform,userid from totalusercreate where dt='"
                + dt
                + "' and timezone="
                + timezone
                + " and serverid = 0 and channel = '0' and platform > 0) as b on a.userid = b.userid group by b.platform";
        
        // Active new-user devices: dt's devices of users created on dt, the denominator of the
        // new-user rate.
        resultSet = statement.executeQuery(sql);
        while(resultSet.next()){
            String platform = resultSet.getString(1);
            BackMacDTO backMacDTO = result.get(platform);
            if(null == backMacDTO){
                backMacDTO = new BackMacDTO();
                result.put(platform, backMacDTO);
            }
            backMacDTO.setActiveNewUserMacs(resultSet.getInt(2));
        }
        resultSet.close();
        resultSet = null;
        
        // A platform found by only some queries keeps 0 for the others; the map is empty, not
        // null, when every query returns nothing.
        return result;
        
    }
    /**
     * Runs only with exactly three arguments and a day that parses.
     */
    public static void main(String[] args) throws Exception {
        if(args.length == 3&& DateUtil.getDay(args[0]) != null){
        	new BackMacDays().selectAndInsertMysql(args[0], args[1], args[2]);
        }
        
    }
    /**
     * Mutable holder of one platform's four device counts for one window; all start at 0.
     */
    private static final class BackMacDTO{
        private int dayMacOldUser = 0;
        private int dayMacNewUser = 0;
        private int activeOldUserMacs = 0;
        private int activeNewUserMacs = 0;
        
        public BackMacDTO(){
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
         * Share of active old-user devices that were returning: 3 returning of 12 active gives
         * 0.25. With 0 active it returns 0 instead of dividing by zero.
         */
        public double getOldUserMacRate(){
            if(activeOldUserMacs == 0){
                return 0;
            }
            return dayMacOldUser * 1.0 / activeOldUserMacs;
        }
        
        /**
         * Same ratio for new users. Multiplying by 1.0 forces floating-point division, so 1 of 3
         * gives about 0.333 rather than 0.
         */
        public double getNewUserMacRate(){
            if(activeNewUserMacs == 0){
                return 0;
            }
            return dayMacNewUser * 1.0 / activeNewUserMacs;
        }

        @Override
        public String toString() {
            return "BackMacDTO [dayMacOldUser=" + dayMacOldUser
                    + ", dayMacNewUser=" + dayMacNewUser
                    + ", activeOldUserMacs=" + activeOldUserMacs
                    + ", activeNewUserMacs=" + activeNewUserMacs
                    + "]";
        }
        
    }
}
