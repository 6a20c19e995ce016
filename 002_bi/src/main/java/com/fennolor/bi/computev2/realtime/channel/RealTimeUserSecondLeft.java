/*
 * Computes, per channel, how many users were created on creatDay and how many of them have a
 * realtime_activeuser row within calDay. creatDay is what DateUtil.getFewDaysAgoString returns for
 * calDay and -1. Both counts and a retention value go into realtime_user_second_left, dated
 * creatDay. ComputeUtil.country30Left chooses the cohort source: tagtotalusercreate, or
 * totalusercreate users with no earlier createDay in the time zone. ComputeUtil gathers both
 * queries' counts into one map keyed by channel. Each map entry becomes one row after the day's
 * channel rows are deleted.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_user_second_left";
	
	@Override
	public void selectAndInsertMysql(String calDay, String statementId, String timeZone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", calDay, statementId, timeZone);
				
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement psSelect = null; 
		PreparedStatement psSelect2 = null;
		PreparedStatement psInsert = null;
		
		ResultSet rs = null;
		ResultSet rs2 = null;
			
		// The queries, the delete and the insert all use creatDay, so output rows carry the
		// cohort's creation day rather than calDay.
		String creatDay = DateUtil.getFewDaysAgoString(calDay,-1);
		
		try{
			String whereStr = "";
			String logDay = null;
			// Multi-timezone mode bounds a.logday by the neighbouring days and a.eventtime by
			// calDay's start and end in timeZone, using literals. Otherwise a.logday = ? needs
			// logDay bound after every other parameter.
			if(is_multi_timezone.equals("true")){
				String loganDay = DateUtil.getFewDaysAgoString(calDay,-1).replaceAll("-", "");
				String logan2Day = DateUtil.getFewDaysAgoString(calDay,1).replaceAll("-", "");
				long timestamp1 =  TimeUtil.strToTimestamp(calDay+" 00:00:00", timeZone);
				long timestamp2 =  TimeUtil.strToTimestamp(calDay+" 23:59:59", timeZone);
				whereStr = " a.logday >="+loganDay+" and a.logday <="+logan2Day+" and a.eventtime >="+timestamp1+" and a.eventtime <="+timestamp2+" ";
			}else{
				String loganDay = calDay.replaceAll("-", "");
				whereStr = " a.logday = ? ";
				logDay = loganDay;
			}
			// with 30-day retention enabled, new users are read from tagtotalusercreate
			ComputeUtil computeUtil = new ComputeUtil();
			// With this flag set, the cohort comes from tagtotalusercreate, limited to platform 0,
			// serverid 0 and non-'0' channels.
			if (computeUtil.country30Left()) {
				String sql = "select channel, count(distinct userid) from tagtotalusercreate where createDay = ? and timezone = ? and platform = 0 and serverid = 0 and channel != '0' group by channel";
				psSelect = getMysqlReadStatement(sql);
				psSelect.setString(1, creatDay);
				psSelect.setString(2, timeZone);
			} else {
				// This is an anti-join: b matches the same user's rows with an earlier createDay
				// in this time zone, so b.userid is null keeps only users first created on
				// creatDay.
				String sql = "select a.channel,count(distinct a.userid) from totalusercreate a"
						+ " left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay < ?"
						+ " where a.createDay = ?  and a.timezone = ? and b.userid is null group by a.channel";
				psSelect = getMysqlReadStatement(sql);
				psSelect.setString(1, timeZone);
				psSelect.setString(2, creatDay);
				psSelect.setString(3, creatDay);
				psSelect.setString(4, timeZone);
			}
			
			rs = psSelect.executeQuery();
			Map<String,UserDayLeftBean> map = new HashMap<String,UserDayLeftBean>();
			// Fills map from the per-channel cohort counts; the login counts read below are merged
			// into the same map.
			ComputeUtil.computeLeftUserCreateNum(rs, map);
			
			if (computeUtil.country30Left()) {
				// The inner join keeps cohort users that have at least one realtime_activeuser row
				// in the window. whereStr follows both ?, so logDay, when used, is parameter 3.
				String sql2 = "select a.channel, count(distinct a.userid) from "
					+ " (select distinct channel, userid from tagtotalusercreate where createDay = ? and timezone = ? and platform = 0 and serverid = 0 and channel != '0')a "
					+ " inner join (select distinct userid from realtime_activeuser a where  "+whereStr+" )b on a.userid = b.userid group by a.channel";
				psSelect2 = getMysqlReadStatement(sql2);
				
				psSelect2.setString(1, creatDay);
				psSelect2.setString(2, timeZone);
				if (logDay != null) {
					psSelect2.setString(3, logDay);
				}
			} else {
				
				// b ties each active user to a creatDay row in the time zone, and c rejects users
				// with an earlier createDay. Counts are grouped by b's channel. whereStr follows
				// the four join parameters, so logDay, when used, is parameter 5.
				String sql2 = "select b.channel,count(distinct a.userid) from realtime_activeuser a "
						+ " left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay = ? "
						+ " left join totalusercreate c on c.userid = b.userid and c.timezone = ? and c.createDay < ? "
						+ " where "+whereStr+" and b.userid is not null and c.userid is null group by b.channel";
				psSelect2 = getMysqlReadStatement(sql2);
				
				psSelect2.setString(1, timeZone);
				psSelect2.setString(2, creatDay);
				psSelect2.setString(3, timeZone);
				psSelect2.setString(4, creatDay);
				if (logDay != null) {
					psSelect2.setString(5, logDay);
				}
			}

			rs2 = psSelect2.executeQuery();
			
			ComputeUtil.computeLeftLoginUserNum(rs2, map);
			
			psInsert = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,'0',?,'0',?,?,?)");
			// Clears creatDay's channel-level rows for the time zone so a rerun replaces them.
			PreparedStatement psDelete = psInsert.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and platformid = '0' and channelid != '0' ");
			try {
				psDelete.setString(1, creatDay);
				psDelete.setString(2, timeZone);
				psDelete.execute();
			} finally {
				psDelete.close();
			}
			
			Timestamp day = new Timestamp(DateUtil.getDay(creatDay).getTime());
			Iterator<Map.Entry<String, UserDayLeftBean>> it = map.entrySet().iterator();
			
			while (it.hasNext()) {
			    
				Map.Entry<String, UserDayLeftBean> entry = it.next();
				UserDayLeftBean udlBean = entry.getValue();
				
				psInsert.setTimestamp(1, day);
				psInsert.setString(2, timeZone);
				psInsert.setString(3, udlBean.getId());
				psInsert.setInt(4, udlBean.getUserCreateNum());
				psInsert.setInt(5, udlBean.getLoginUserNum());
				psInsert.setFloat(6, udlBean.getDayLeft());
				
				psInsert.addBatch();
			}			
			psInsert.executeBatch();
			psInsert.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		
		}finally{
			closeAllConnection(psInsert, psSelect, psSelect2, rs, rs2);
		}
	}
	
	public static void main(String[] args) throws Exception{
		// Needs exactly three arguments and a day that DateUtil.getDay accepts; otherwise it
		// returns without doing anything.
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}

		new RealTimeUserSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
