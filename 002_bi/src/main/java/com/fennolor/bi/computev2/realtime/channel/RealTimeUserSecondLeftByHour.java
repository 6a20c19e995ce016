/*
 * Computes hourly second-day retention per channel. The cohort is users created on creatDay
 * (DateUtil.getFewDaysAgoString of calDay and -1) with no earlier createDay in the time zone,
 * grouped by channel and the hour of their earliest logtime. Each group's creation count is set
 * against how many of those users have a realtime_activeuser row within calDay. The two queries
 * fill LinkedHashMaps keyed by (channel, 'yyyy-MM-dd HH') pairs. The first map drives the insert
 * into realtime_user_second_left_by_hour, and login counts are looked up in the second.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeftByHour extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("manager");
	private static final String TABLE = "realtime_user_second_left_by_hour";
	
	@Override
	public void selectAndInsertMysql(String calDay, String statementId, String timeZone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", calDay, statementId, timeZone);
		
		TimeUtil timeUtil = new TimeUtil();
				
		PreparedStatement psSelect = null;
		PreparedStatement psSelect1 = null;
		PreparedStatement psInsert = null;
		
		ResultSet rs1 = null;
		ResultSet rs2 = null;
			
		// The cohort day: both queries, the delete and the inserted day column use it.
		String creatDay = DateUtil.getFewDaysAgoString(calDay,-1);
		
		try{
			
			String realtimeRemoveUserClause = "";
			String realtimeRemoveUserWhereClause = "";
			
			String whereStr = "";
			String logDay = null;
			// Multi-timezone mode puts literal logday and eventtime bounds on c. Otherwise
			// c.logday = ? adds logDay as a parameter inside c's join condition.
			if(is_multi_timezone.equals("true")){
				String loganDay = DateUtil.getFewDaysAgoString(calDay,-1).replaceAll("-", "");
				String logan2Day = DateUtil.getFewDaysAgoString(calDay,1).replaceAll("-", "");
				long timestamp1 =  TimeUtil.strToTimestamp(calDay+" 00:00:00", timeZone);
				long timestamp2 =  TimeUtil.strToTimestamp(calDay+" 23:59:59", timeZone);
				whereStr = " c.logday >="+loganDay+" and c.logday <="+logan2Day+" and c.eventtime >="+timestamp1+" and c.eventtime <="+timestamp2+" ";
			}else{
				String loganDay = calDay.replaceAll("-", "");
				whereStr = " c.logday = ? ";
				logDay = loganDay;
			}
			
			// substring(logtime,1,13) keeps 'yyyy-MM-dd HH'. The subquery takes each user's
			// earliest logtime on creatDay, and b.userid is null drops users with an earlier
			// createDay in this time zone.
			String sql1 = "select a.channel,substring(a.logtime,1,13) as logtime,count(distinct a.userid) from (select min(logtime)logtime, channel, userid from totalusercreate where createDay = ? and timezone = ? group by userid) a"
					+ " left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay < ?"+realtimeRemoveUserClause+" where b.userid is null "+realtimeRemoveUserWhereClause+" group by a.channel, logtime";
			
			psSelect = getMysqlReadStatement(sql1);
			psSelect.setString(1,creatDay);
			psSelect.setString(2,timeZone);
			psSelect.setString(3,timeZone);
			psSelect.setString(4,creatDay);
			rs1 = psSelect.executeQuery();
			
			// AbstractMap.SimpleEntry compares both key and value, so a (channel, hour) pair from
			// map1 finds the equal pair in map2.
			Map<AbstractMap.SimpleEntry<String, String>,Integer> map1 = new LinkedHashMap<AbstractMap.SimpleEntry<String, String>, Integer>();
			
			while (rs1.next()) {
				String channelid = rs1.getString(1);
				String hour = rs1.getString(2);
				Integer num = rs1.getInt(3);
				map1.put(new AbstractMap.SimpleEntry<String, String>(channelid ,hour), num);
			}
			
			// Same cohort as sql1, but c.userid is not null keeps only users with an activity row
			// in the calDay window. The inner group by userid collapses each user's many activity
			// rows before they are counted.
			String sql2 ="select a.channel,substring(a.logtime,1,13) as hour,count(distinct a.userid) from (select min(a.logtime)logtime, a.channel, a.userid from totalusercreate a"
					+ " left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay < ?"
					+ " left join realtime_activeuser c on a.userid = c.userid and "+whereStr +realtimeRemoveUserClause
					+ " where a.createDay = ? and a.timezone = ?"+realtimeRemoveUserWhereClause
					+ " and b.userid is null and c.userid is not null group by a.userid , a.channel)a group by a.channel, hour";
			
			psSelect1 = getMysqlReadStatement(sql2);
			// Parameters bind in text order: timeZone and creatDay for b, then logDay inside c's
			// join when used, then creatDay and timeZone in the where clause.
			int idx = 1;
			psSelect1.setString(idx++, timeZone);
			psSelect1.setString(idx++, creatDay);
			if (logDay != null) {
				psSelect1.setString(idx++, logDay);
			}
			psSelect1.setString(idx++, creatDay);
			psSelect1.setString(idx, timeZone);
			rs2 = psSelect1.executeQuery();
			
			Map<AbstractMap.SimpleEntry<String, String>,Integer> map2 = new LinkedHashMap<AbstractMap.SimpleEntry<String, String>, Integer>();
			
			while (rs2.next()) {
				String channelid = rs2.getString(1);
				String hour = rs2.getString(2);
				Integer num = rs2.getInt(3);
				map2.put(new AbstractMap.SimpleEntry<String, String>(channelid ,hour), num);
			}
			
			psInsert = getMysqlStatement("insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,?,?,?,?,?,?,?)");
			// Removes every hour of creatDay's channel rows for the time zone before the rows are
			// reinserted.
			PreparedStatement psDelete = psInsert.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and platformid = '0' and channelid != '0' ");
			try {
				psDelete.setString(1, creatDay);
				psDelete.setString(2, timeZone);
				psDelete.execute();
			} finally {
				psDelete.close();
			}
			
			Timestamp day = new Timestamp(DateUtil.getDay(creatDay).getTime());
			// Only (channel, hour) pairs from the creation counts are written. A pair found only
			// in map2 is dropped, and a pair missing from map2 gets loginnum 0.
			Iterator<Map.Entry<AbstractMap.SimpleEntry<String, String>,Integer>> it = map1.entrySet().iterator();
			while (it.hasNext()) {
				
				Map.Entry<AbstractMap.SimpleEntry<String, String>,Integer> entry = it.next();
				String hour =entry.getKey().getValue();
				String channelid = entry.getKey().getKey();
				
				// Skips the date and the space. With a creatDay of 10 characters, substring(11) of
				// 'yyyy-MM-dd HH' is HH, so '07' becomes 7. This relies on logtime's date prefix
				// having creatDay's length.
				Integer hourgroup = Integer.valueOf(hour.substring(creatDay.length()+1));
				Integer usercreatenum = entry.getValue();
				Integer loginnum = null == map2.get(entry.getKey()) ? 0: map2.get(entry.getKey());
				
				psInsert.setTimestamp(1, day);
				psInsert.setString(2, timeZone);
				psInsert.setInt(3, hourgroup);
				psInsert.setString(4, "0");
				psInsert.setString(5, channelid);
				psInsert.setString(6, "0");
				psInsert.setInt(7, usercreatenum);
				psInsert.setInt(8, loginnum);
				// A zero creation count would give NaN from 0f/0, so 0 is stored instead.
				// Otherwise, for example, 3 logins of 8 created users gives 0.375, passed through
				// retainFourDecimal.
				if (0 == usercreatenum) {
					psInsert.setFloat(9, (float)0);
				}else {
					psInsert.setFloat(9, ComputeUtil.retainFourDecimal((float)loginnum/usercreatenum));
				}
				psInsert.addBatch();
			}
			psInsert.executeBatch();
			psInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		
		}finally{
			closeAllConnection(psInsert, psSelect, psSelect1, rs1, rs2);
		}
	}
	
	public static void main(String[] args) throws Exception{
		// Needs exactly three arguments and a day that DateUtil.getDay accepts; otherwise it
		// returns without doing anything.
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}

		new RealTimeUserSecondLeftByHour().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
