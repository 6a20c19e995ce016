/*
 * Counts, per server and hour, the users first active on a given day who have no creation record
 * before that day in the same timezone. It writes those counts for that day and timezone into
 * realtime_new_user_by_hour. The SQL depends on the remove_userid and is_multi_timezone flags.
 * RealTimeComputeUtil turns the grouped rows into a map keyed by hour and server id. Old
 * per-server rows for the day are deleted, then each entry is batched into the insert and
 * committed once.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增用户数(小时)
 */
public class RealTimeNewUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_by_hour";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement selectStatement = null;
		ResultSet rs = null;
		
		try {

			String remove_user_sql = "";
			String remove_user_cond = "";
			// When the flag is "true", users with a remove_userid row of usertype 1 dated on or
			// after mOpenDate are joined and then dropped by remove_user_cond.
			if (remove_userid != null && remove_userid.equals("true")) {
				//判断测试账号
				remove_user_sql = " left join remove_userid c on a.userid = c.userid "
					+ "and c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
				
				remove_user_cond = " and c.userid is null ";
			}
			
			//条件
			String conditions = "";
			String loginTime = "";
			if (is_multi_timezone.equals("true")) {
			
				String pre_day = "";
				String next_day = "";
				long starttime = 0l;
				long endtime = 0l;
				
				pre_day = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				// The logday range spans the neighbouring dates at offsets -1 and 1. The eventtime
				// bounds trim it to the local day in timezone.
				next_day = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// Takes each user's earliest eventtime, shifted by (timezone-8) hours in minutes,
				// so timezone 10 adds 120 minutes.
				loginTime = " min(date_add(FROM_UNIXTIME(a.eventtime),interval (("+timezone+"-8)*60) minute))logtime ";
				conditions = " a.logday >=" + pre_day + " and a.logday <=" + next_day + " and a.eventtime >=" + starttime + " and a.eventtime <=" + endtime + " ";
			
			} else {
				
				String logday = day.replaceAll("-", "");
				// Without multiple timezones, the stored logtime is used as is.
				loginTime = " min(a.logtime)logtime ";
				conditions = " a.logday = " + logday + " ";
			}
			
			// The inner query yields one first-login time per user and server. The outer query
			// buckets it by its first 13 characters, yyyy-MM-dd HH, so a user counts only in the
			// hour of first activity.
			String query_sql = "select left(c.logtime,13) as hour,c.serverid,count(distinct c.userid) from ("
					+ "select "+loginTime+",a.serverid,a.userid from realtime_activeuser a "
					+ "left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid "
					+ "and b.createday < '"+day+"' and b.timezone = "+timezone
					+ remove_user_sql
					+ " where " + conditions + " and b.userid is null "+remove_user_cond
					+ " group by a.userid,a.serverid)c group by hour,c.serverid ";
			
			selectStatement = getMysqlReadStatement(query_sql);
			rs = selectStatement.executeQuery();
			Map<HourAndIdBean, Integer> resultMap = RealTimeComputeUtil.getNewUserMapByHour(rs, day);
			
			ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,new_user) values (?,"+ timezone +",?,?,'0','0',?)");
			
			// Deletes every per-server row for the day and timezone, not just some hours, before
			// the batch refills it.
			ps.execute("delete from " + TABLE +" where day = '"+day+"' and timezone = "+timezone+" " 
					+ "and channelid = '0' and platformid = '0' and serverid != '0' ");
			Timestamp calTime = new Timestamp(DateUtil.getDay(day).getTime());
			
			for (Map.Entry<HourAndIdBean, Integer> temp : resultMap.entrySet()) {
				HourAndIdBean key = temp.getKey();
				Integer value = temp.getValue();
				ps.setTimestamp(1, calTime);
				ps.setInt(2, key.getHour());
				ps.setString(3, key.getId()); 
				ps.setInt(4, value);
				ps.addBatch();
			}
			
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} finally {
			closeAllConnection(selectStatement, ps, rs);
		}
		
	}
	
	/**
	 * Does nothing unless given exactly three arguments and a day that DateUtil.getDay accepts.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeNewUserByHour test = new RealTimeNewUserByHour();
			test.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
