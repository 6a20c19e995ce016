/*
 * Counts, per server and five-minute slot, the users active on a given day who have no earlier
 * creation record, and rewrites those counts for that day and timezone in realtime_new_user. The
 * SQL is assembled from the remove_userid, is_multi_timezone and realtime_compute_byHour flags.
 * The query runs first, then the old per-server rows are deleted, then each result row is batched
 * into the insert. One commit follows the batch.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增用户数(分服)
 */
public class RealTimeNewUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement selectStatement = null;
		ResultSet rs = null;
		// Buckets eventtime to five minutes and then shifts it by (timezone-8) hours, expressed in
		// minutes. For example, eventtime 1000 gives floor(1000/300)*300 = 900, and timezone 9
		// adds 60 minutes.
		String time = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
		try {

			String remove_user_sql = "";
			String remove_user_cond = "";
			
			// A null or non-"true" flag means no exclusion. Otherwise, users with a remove_userid
			// row of usertype 1 dated on or after mOpenDate are dropped through remove_user_cond.
			if (remove_userid != null && remove_userid.equals("true")) {
				//判断测试账号
				remove_user_sql = " left join remove_userid c on a.userid = c.userid "
					+ "and c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
				
				remove_user_cond = " and c.userid is null ";
				
			}
			
			String query_sql = "";
			String conditions = "";
			if (is_multi_timezone.equals("true")) {
			
				String pre_day = "";
				String next_day = "";
				long starttime = 0l;
				long endtime = 0l;
				
				// Widens logday to the dates at offsets -1 and 1, with dashes stripped for the
				// unquoted numeric compare. The eventtime bounds then cut the range back to the
				// local day in timezone.
				pre_day = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				next_day = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				conditions = " a.logday >=" + pre_day + " and a.logday <=" + next_day + " and a.eventtime >=" + starttime + " and a.eventtime <=" + endtime + " ";
			
			} else {
				
				String logday = day.replaceAll("-", "");
				conditions = " a.logday = " + logday + " ";
			}
			
			// The inner query takes each user's earliest eventtime per server. The anti-join on
			// b.userid drops pairs created before day, so each remaining pair counts once, in the
			// slot of its first activity.
			query_sql = "select "+time+",c.serverid,count(distinct c.userid) from " +
					"(select min(a.eventtime) eventtime, a.serverid, a.userid from realtime_activeuser a " +
					"left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid " +
					"and b.createday < '"+day+"' and b.timezone = "+timezone +
					remove_user_sql +" where " + conditions + remove_user_cond +
					" and b.userid is null group by a.userid,a.serverid)c group by fiveMinute,c.serverid ";
			
			// Stays empty outside the by-hour mode, so the delete then clears the whole day.
			String hour = "";//只删除起始小时之后的数据
			if ("true".equals(realtime_compute_byHour)) {
				// computeLogtime returns "start|end". A start whose time part is 13:27 makes the
				// delete keep rows before '13:00'.
				String realtime_logtime = ComputeUtil.computeLogtime(day, timezone);
				String starttime = realtime_logtime.split("\\|")[0];
				String endtime = realtime_logtime.split("\\|")[1];
				
				query_sql = "select from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute, " +
						"serverid, count(distinct userid) from totalusercreate_server " +
						"where createday = '"+day+"' and timezone = "+timezone+" and logtime >= '"+starttime+"' and logtime <= '"+endtime+"' group by fiveMinute, serverid";
				
				hour = " and time >='"+starttime.split(" ")[1].split(":")[0] +":00'";
				
			}
			selectStatement = getMysqlReadStatement(query_sql);
			rs = selectStatement.executeQuery();
			ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,new_user) values (?,"+ timezone +",?,?,'0','0',?)");
			// Runs after the select and removes only rows with serverid other than '0' for this
			// day and timezone.
			ps.execute("delete from " + TABLE +" where day = '"+day+"' and timezone = "+timezone+" " 
					+ "and channelid = '0' and platformid = '0' and serverid != '0'"+hour);
			Timestamp calTime = new Timestamp(DateUtil.getDay(day).getTime());
			
			while (rs.next()) {
				
				ps.setTimestamp(1, calTime);
				// Expects column 1 as yyyy-MM-dd HH:mm:ss; characters 11 to 16 are HH:mm.
				ps.setString(2, rs.getString(1).substring(11, 16));
				ps.setString(3, rs.getString(2));
				ps.setInt(4, rs.getInt(3));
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
	 * statementId is only logged.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeNewUser test = new RealTimeNewUser();
			test.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
