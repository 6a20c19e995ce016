/*
 * Computes daily device-return ("回流") counts and rates for old and new users over 7-, 14- and
 * 30-day windows and writes them into back_mac_7day, back_mac_14day and back_mac_30day.
 * selectAndInsertMysql runs getBackMacInfo once per window against the big-data source, and
 * getBackMacInfo fills a BackMacDTO from four count queries. Each non-null DTO is then written
 * into its table as a single all-server row (serverid, platformid and channelid all '0'). The DTO
 * derives both rates from its counts.
 */
package com.fennolor.bi.compute_timezone.offline.all;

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
 * 玩家召回-设备回流
 *
 */
public class BackMacDays extends SQLBase{
	private static final Logger LOGGER= LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String day, String source,String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, source, timezone);
		TimeUtil timeUtil = new TimeUtil();
		Statement statement = null;
		ResultSet rs = null;
		PreparedStatement ps7 = null;
		PreparedStatement ps14= null;
		PreparedStatement ps30= null;
		// Day column value shared by all three inserts. DateUtil.getDay must return non-null for
		// day; main checks this before calling.
		Timestamp dayStamp = new Timestamp(DateUtil.getDay(day).getTime());
		
		try {
			// This one statement runs all queries in order: four per window, up to twelve in
			// total.
			statement = getBigDataStatement(source);
			
			// A window comes back null when the day shifted by its offset is not an opened date.
			// That can leave some windows unwritten while others are written.
			BackMacDTO data7 = getBackMacInfo(statement, rs, day, -7, timezone);
			BackMacDTO data14 = getBackMacInfo(statement, rs, day, -14, timezone);
			BackMacDTO data30 = getBackMacInfo(statement, rs, day, -30, timezone);
			
			// The method skips only when every window is null. Otherwise each non-null window is
			// written on its own.
			if(null==data7&&null==data14&&null==data30){
				LOGGER.info("result is empty, skip!");
				return;
			}
			
			if(null!=data7){
				// timezone is spliced into the SQL unquoted, so it must be a bare numeric value.
				// The '0' keys match the all-server, all-platform, all-channel filter the source
				// queries use.
				ps7 = getMysqlStatement("insert into back_mac_7day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,"
					+ "activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",'0','0','0',?,?,?,?,?,?)");
				// The delete is queued before the insert's addBatch, so the batch removes any
				// earlier row for this day and timezone before inserting. Rerunning the same day
				// replaces the row rather than duplicating it.
				ps7.addBatch("delete from back_mac_7day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+timezone+"");
				ps7.setTimestamp(1, dayStamp);
				ps7.setInt(2, data7.getDayMacOldUser());
				ps7.setInt(3, data7.getDayMacNewUser());
				ps7.setInt(4, data7.getActiveOldUserMacs());
				ps7.setInt(5, data7.getActiveNewUserMacs());
				ps7.setDouble(6, data7.getOldUserMacRate());
				ps7.setDouble(7, data7.getNewUserMacRate());
				ps7.addBatch();
				ps7.executeBatch();
				// Each table is committed separately, so an exception on a later table leaves the
				// earlier windows' rows already committed.
				ps7.getConnection().commit();
			}
			
			// Same delete-then-insert pattern as the 7-day table, using the 14-day counts.
			if(null!=data14){
				ps14 = getMysqlStatement("insert into back_mac_14day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,"
					+ "activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",'0','0','0',?,?,?,?,?,?)");
				ps14.addBatch("delete from back_mac_14day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+timezone+"");
				ps14.setTimestamp(1, dayStamp);
				ps14.setInt(2, data14.getDayMacOldUser());
				ps14.setInt(3, data14.getDayMacNewUser());
				ps14.setInt(4, data14.getActiveOldUserMacs());
				ps14.setInt(5, data14.getActiveNewUserMacs());
				ps14.setDouble(6, data14.getOldUserMacRate());
				ps14.setDouble(7, data14.getNewUserMacRate());
				ps14.addBatch();
				ps14.executeBatch();
				ps14.getConnection().commit();
			}
			
			// Same delete-then-insert pattern, using the 30-day counts.
			if(null!=data30){
				ps30 = getMysqlStatement("insert into back_mac_30day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,"
					+ "activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"+timezone+",'0','0','0',?,?,?,?,?,?)");
				ps30.addBatch("delete from back_mac_30day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+timezone+"");
				ps30.setTimestamp(1, dayStamp);
				ps30.setInt(2, data30.getDayMacOldUser());
				ps30.setInt(3, data30.getDayMacNewUser());
				ps30.setInt(4, data30.getActiveOldUserMacs());
				ps30.setInt(5, data30.getActiveNewUserMacs());
				ps30.setDouble(6, data30.getOldUserMacRate());
				ps30.setDouble(7, data30.getNewUserMacRate());
				ps30.addBatch();
				ps30.executeBatch();
				ps30.getConnection().commit();
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Runs whether the method returns early, finishes or throws. Statements for skipped
			// windows are still null at this point.
			closeAllConnection(ps7, ps14, ps30,statement, rs);
		}
	}

	/**
	 * 获取基本回流数据   
	 * 老用户、新用户的回流设备数及活跃设备数
	 * @param statement
	 * @param rs
	 * @param day
	 * @throws SQLException
	 */
	private BackMacDTO getBackMacInfo(Statement statement, ResultSet rs, String day, int offsetDay,String timezone) throws SQLException{
		//day+offsetDay 尚未开服则不统计
		if(!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, offsetDay))){
			// Null tells the caller not to write this window at all, as opposed to writing zeros.
			return null;
		}
		
		BackMacDTO result = new BackMacDTO();
		// The last-login and user-create snapshots are read from the previous day's partition, so
		// logins on day itself don't count toward "last login".
		String dayStr = DateUtil.getFewDaysAgoString(day, -1);
		// Cut-off for "seen before the window". For offsetDay -7 it is the date reached by
		// shifting day by -7, plus " 23:59:59". A device counts as returning only if its last
		// login before today is no later than this.
		String beforeDeviceLoginEnd = DateUtil.getFewDaysAgoString(day, offsetDay) + " 23:59:59";
		//当前用户，登录上一个周期的设备号
		//老用户回流设备数
		rs = statement.executeQuery("select count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
				+ day +"' and timezone="+timezone+") as a  join (select distinct deviceid from totalmaclastlogin "
				+" where dt = '"
				+ dayStr+"' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel ='0' and lastlogintime<='"+beforeDeviceLoginEnd+"') b on a.deviceid = b.deviceid "
				+" join (select userid from totalusercreate where dt >= '"
				+ mOpenDate+"' and dt <= '"
				+ dayStr+"' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel = '0' ) as c on a.userid = c.userid;");	
		// The query above counts distinct devices active on day whose last all-server login was at
		// or before the cut-off, used by users created from mOpenDate through the previous day.
		// That is the old-user return device count.
		while (rs.next()) {
			result.setDayMacOldUser(rs.getInt(1));
		}
		// The statement is reused for the next query, so this result set is closed first.
		rs.close();
		rs = null;
		
		//老用户活跃设备数
		rs = statement.executeQuery("select count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
				+ day +"' and timezone="+timezone+") as a  join (select userid from totalusercreate where dt >= '"
				+ mOpenDate+"' and dt <= '"
				+ dayStr+"' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel = '0') as b on a.userid = b.userid limit 1;");	
		// Distinct devices active on day used by the same old users, with no last-login condition.
		// This is the divisor for the old-user rate.
		while (rs.next()) {
			result.setActiveOldUserMacs(rs.getInt(1));
		}
		rs.close();
		rs = null;
		
		
		//当前用户，登录上一个周期的设备号
		//新用户回流设备数 
		rs = statement.executeQuery("select count(distinct a.deviceid) from (select distinct userid, deviceid from dayuseractive where dt = '"
				+ day+"' and timezone="+timezone+") as a  join (select distinct deviceid from totalmaclastlogin "
				+" where dt = '"
				+ dayStr+"' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel ='0' and lastlogintime<='"+beforeDeviceLoginEnd+"') b on a.deviceid = b.deviceid "
				+" join (select userid from totalusercreate where dt='"
				+ day +"' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel = '0') as c on a.userid = c.userid;");	
		// Same as the old-user return count, except the users must have been created on day
		// itself.
		while (rs.next()) {
			result.setDayMacNewUser(rs.getInt(1));
		}
		rs.close();
		rs = null;
		
		//新用户活跃设备数
		rs = statement.executeQuery("select count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
				+ day +"' and timezone="+timezone+" ) as a  join (select userid from totalusercreate where dt='"
				+ day +"' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel = '0') as b on a.userid = b.userid limit 1;");	
		// Distinct devices active on day used by users created on day. This is the divisor for the
		// new-user rate.
		while (rs.next()) {
			result.setActiveNewUserMacs(rs.getInt(1));
		}
		rs.close();
		rs = null;
		// Any count whose query returned no row keeps its default of 0.
		return result;
	}
	
	/**
	 * 回流设备数 
	 * 回流设备占比
	 *
	 */
	private final static class BackMacDTO {
		/**
		 * Return device counts for old and new users, then active device counts for the same
		 * groups.
		 */
		private int dayMacOldUser = 0;
		private int dayMacNewUser = 0;
		private int activeOldUserMacs = 0;
		private int activeNewUserMacs = 0;

		public BackMacDTO(){ }
		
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
			// Return share among active devices. For example, 12 return devices of 48 active gives
			// 0.25. Zero active devices gives 0 instead of dividing by zero.
			return activeOldUserMacs==0?0:(dayMacOldUser*1.0/activeOldUserMacs);
		}
		public double getNewUserMacRate() {
			return activeNewUserMacs==0?0:(dayMacNewUser*1.0/activeNewUserMacs);
		}
		@Override
		public String toString() {
			return "BackMacDTO [dayMacOldUser=" + dayMacOldUser + ", dayMacNewUser=" + dayMacNewUser
					+ ", activeOldUserMacs=" + activeOldUserMacs + ", activeNewUserMacs=" + activeNewUserMacs + "]";
		}
	}
	
	
	
	public static void main(String[] args) throws Exception {
		// Expects the day, the source id and the timezone. With any other argument count, or a day
		// getDay rejects, it does nothing.
		if (args.length == 3&&DateUtil.getDay(args[0])!=null) {
			BackMacDays task = new BackMacDays();
			task.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
