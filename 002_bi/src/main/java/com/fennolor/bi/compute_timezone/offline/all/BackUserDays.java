/*
 * Computes daily player-return figures for 7-, 14- and 30-day windows and writes them into
 * back_user_7day, back_user_14day and back_user_30day. For each window, getBackUserInfo runs four
 * count queries on the big-data source: active users, returning users, active VIP users and
 * returning VIP users. A BackUserDTO holds these counts and derives the two rates.
 * selectAndInsertMysql replaces the all-server row for each window that returned data, committing
 * table by table.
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
 * 玩家召回-玩家回流
 *
 */
public class BackUserDays extends SQLBase{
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
		// DateUtil.getDay must accept day; main checks this before calling.
		Timestamp dayStamp = new Timestamp(DateUtil.getDay(day).getTime());
		
		try {
			statement = getBigDataStatement(source);
			
			// Null for a window means day shifted by that offset is not an opened date, so that
			// table is left untouched.
			BackUserDTO data7 = getBackUserInfo(statement, rs, day, -7, timezone);
			BackUserDTO data14 = getBackUserInfo(statement, rs, day, -14, timezone);
			BackUserDTO data30 = getBackUserInfo(statement, rs, day, -30, timezone);
			
			if(null==data7&&null==data14&&null==data30){
				LOGGER.info("result is empty, skip!");
				return;
			}
			
			if(null!=data7){
				ps7 = getMysqlStatement("insert into back_user_7day (day,timezone,serverid,platformid,channelid,activeuser,"
					+ "backuser,activevipuser,backvipuser,backrate,backviprate) values (?,"+timezone+",'0','0','0',?,?,?,?,?,?)");
				// Queued ahead of the insert so the batch deletes this day's all-server row for
				// the timezone first. This makes reruns replace rather than duplicate. timezone is
				// spliced unquoted and must be numeric.
				ps7.addBatch("delete from back_user_7day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+timezone+"");
				ps7.setTimestamp(1, dayStamp);
				ps7.setInt(2, data7.getDayUserActive());
				ps7.setInt(3, data7.getDayBackUser());
				ps7.setInt(4, data7.getDayVipUserActive());
				ps7.setInt(5, data7.getDayVipBackUser());
				ps7.setDouble(6, data7.getDayBackRate());
				ps7.setDouble(7, data7.getDayVipBackRate());
				ps7.addBatch();
				ps7.executeBatch();
				// Committed per table, so a failure on the 14- or 30-day write leaves this row
				// committed.
				ps7.getConnection().commit();
			}
			
			// Same delete-then-insert pattern, filled from the 14-day counts.
			if(null!=data14){
				ps14 = getMysqlStatement("insert into back_user_14day (day,timezone,serverid,platformid,channelid,activeuser,"
					+ "backuser,activevipuser,backvipuser,backrate,backviprate) values (?,"+timezone+",'0','0','0',?,?,?,?,?,?)");
				ps14.addBatch("delete from back_user_14day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+timezone+"");
				ps14.setTimestamp(1, dayStamp);
				ps14.setInt(2, data14.getDayUserActive());
				ps14.setInt(3, data14.getDayBackUser());
				ps14.setInt(4, data14.getDayVipUserActive());
				ps14.setInt(5, data14.getDayVipBackUser());
				ps14.setDouble(6, data14.getDayBackRate());
				ps14.setDouble(7, data14.getDayVipBackRate());
				ps14.addBatch();
				ps14.executeBatch();
				ps14.getConnection().commit();
			}
			
			// Same delete-then-insert pattern, filled from the 30-day counts.
			if(null!=data30){
				ps30 = getMysqlStatement("insert into back_user_30day (day,timezone,serverid,platformid,channelid,activeuser,"
					+ "backuser,activevipuser,backvipuser,backrate,backviprate) values (?,"+timezone+",'0','0','0',?,?,?,?,?,?)");
				ps30.addBatch("delete from back_user_30day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+timezone+"");
				ps30.setTimestamp(1, dayStamp);
				ps30.setInt(2, data30.getDayUserActive());
				ps30.setInt(3, data30.getDayBackUser());
				ps30.setInt(4, data30.getDayVipUserActive());
				ps30.setInt(5, data30.getDayVipBackUser());
				ps30.setDouble(6, data30.getDayBackRate());
				ps30.setDouble(7, data30.getDayVipBackRate());
				ps30.addBatch();
				ps30.executeBatch();
				ps30.getConnection().commit();
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps7, ps14, ps30,statement, rs);
		}
	}

	/**
	 * 获取基本回流数据   
	 * 活跃用户数，回流用户数，活跃vip用户数，vip回流用户数
	 * @param statement
	 * @param rs
	 * @param day
	 * @throws SQLException
	 */
	private BackUserDTO getBackUserInfo(Statement statement, ResultSet rs, String day, int offsetDay,String timezone) throws SQLException{
		//day+offsetDay 尚未开服则不统计
		if(!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, offsetDay))){
			// Skipping with null rather than zero counts keeps windows that reach back before
			// opening out of the tables.
			return null;
		}
		
		BackUserDTO result = new BackUserDTO();
		String dayStr = DateUtil.getFewDaysAgoString(day, -1);
		// The next day's partition is included because the VIP queries bound events by eventtime
		// instead. Events filed under the following dt but still within day in this timezone are
		// therefore kept.
		String dayAddOne = DateUtil.getFewDaysAgoString(day, +1);
		TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
		// Upper bound for VIP level-up events, compared directly against eventtime.
		long dayEndTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
		// Cut-off for "last seen before the window". For offsetDay -14 it is day shifted by -14
		// plus " 23:59:59".
		String beforeLastLoginEnd = DateUtil.getFewDaysAgoString(day, offsetDay) + " 23:59:59";
		//当前用户，登录上一个周期的用户
		rs = statement.executeQuery("select count(distinct userid) from dayuseractive where dt = '"
				+ day+"' and timezone="+timezone+" limit 1;");	
		// The query above counts distinct users active on day. The later rates divide by this.
		while (rs.next()) {
			result.setDayUserActive(rs.getInt(1));
		}
		rs.close();
		rs = null;
		
		rs = statement.executeQuery("select count(distinct a.userid) from (select distinct userid from dayuseractive where dt = '"
				+ day+"' and timezone="+timezone+") as a join (select distinct userid from totaluserlastlogin "
				+" where dt = '"
				+ dayStr+"' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel ='0' and lastlogintime<'"+beforeLastLoginEnd+"') b on a.userid = b.userid;");	
		// Active users whose last login in the previous day's all-server snapshot is before the
		// cut-off. This count is written as backuser.
		while (rs.next()) {
			result.setDayBackUser(rs.getInt(1));
		}
		rs.close();
		rs = null;
		
		//当前vip>0的活跃用户，及其中上一个周期之前登录过的回流用户
		rs = statement.executeQuery("select count(distinct a.userid) from (select distinct userid from dayuseractive where dt = '"
				+ day+"' and timezone="+timezone+") as a join (select distinct userid from viplevelup "
				+" where dt>='"
				+ mOpenDate +"' and dt<='"
				+ dayAddOne+"' and eventtime <= "+dayEndTime+" and afterlevel>0) b on a.userid = b.userid;");	
		// Active users who reached a VIP level above 0 at any point from mOpenDate up to the end
		// of day. It is the divisor of the VIP rate.
		while (rs.next()) {
			result.setDayVipUserActive(rs.getInt(1));
		}
		rs.close();
		rs = null;
		
		rs = statement.executeQuery("select count(distinct a.userid) from (select distinct userid from dayuseractive where dt = '"
				+ day+"' and timezone="+timezone+") as a join (select distinct userid from totaluserlastlogin "
				+" where dt = '"
				+ dayStr+"' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel ='0' and lastlogintime<='"+beforeLastLoginEnd+"') b on a.userid = b.userid "
				+" join (select distinct userid from viplevelup where dt>='"
				+ mOpenDate+"' and dt<='" 
				+ dayAddOne+"' and afterlevel>0  and eventtime <= "+dayEndTime+") c on a.userid = c.userid;");	
		// Intersection of the two previous conditions: active, last seen by the cut-off and VIP
		// above 0. This query uses <= on lastlogintime.
		while (rs.next()) {
			result.setDayVipBackUser(rs.getInt(1));
		}
		rs.close();
		rs = null;
		// Counts whose query returned no row stay 0.
		return result;
	}
	
	/**
	 * 回流数 回流占比
	 *
	 */
	private final static class BackUserDTO {
		/**
		 * The four counts filled by getBackUserInfo, each defaulting to 0.
		 */
		private int dayUserActive = 0;
		private int dayBackUser = 0;
		private int dayVipUserActive = 0;
		private int dayVipBackUser = 0;

		public BackUserDTO(){ }
		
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
		public double getDayBackRate() {
			// Example: 30 returning users of 600 active gives 0.05. With no active users the rate
			// is 0 rather than a division by zero.
			return dayUserActive==0?0:(dayBackUser*1.0/dayUserActive);
		}
		public double getDayVipBackRate() {
			return dayVipUserActive==0?0:(dayVipBackUser*1.0/dayVipUserActive);
		}
		@Override
		public String toString() {
			return "BackUserDTO [dayUserActive=" + dayUserActive + ", dayBackUser=" + dayBackUser
					+ ", dayVipUserActive=" + dayVipUserActive + ", dayVipBackUser=" + dayVipBackUser + "]";
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments (day, source, timezone) and a day getDay accepts.
		if (args.length == 3&&DateUtil.getDay(args[0])!=null) {
			BackUserDays task = new BackUserDays();
			task.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
