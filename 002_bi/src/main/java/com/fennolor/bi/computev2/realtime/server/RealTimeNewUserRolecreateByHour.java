/*
 * Counts, for each hour of a given day and each server, the users whose earliest role creation on
 * that server falls on that day and who have no earlier creation record for that server and
 * timezone, then rewrites those counts in realtime_newuser_rolecreate_byhour. selectAndInsertMysql
 * builds one read query whose day filter depends on the inherited is_multi_timezone flag, and
 * binds its placeholders in the order they appear in the text. It then deletes the day's
 * per-server rows and batch-inserts the new counts on the write connection before committing. main
 * runs the job from the command line.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewUserRolecreateByHour extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_newuser_rolecreate_byhour";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null;
		PreparedStatement pq = null;
		ResultSet rs = null;
		
		try {
			String remove_userid_from = "";
			String remove_userid_where = "";		
			// When remove_userid is "true", users listed in remove_userid from mOpenDate onward
			// with usertype 1 are joined in and then dropped by the matching "c.userid is null"
			// condition.
			if (remove_userid != null && remove_userid.equals("true")) {
				remove_userid_from =
						" left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate + "' and c.usertype = 1 ";
				remove_userid_where = " and c.userid is null ";
			}	
			
			// Characters 12-13 of a "yyyy-MM-dd HH:mm:ss" logtime are the hour, taken from each
			// user's earliest event on each server.
			String sql = "select substring(c.logtime,12,2) as hour, c.serverid, count(distinct c.userid) from " +
						"(select "; 
			
			String where="";
			String dayInt = null;
			if (is_multi_timezone.equals("true")) {
				String preDay = DateUtil.getFewDaysAgoString(day,-1);
				preDay = preDay.replaceAll("-","");
				String afterDay = DateUtil.getFewDaysAgoString(day, 1);			
				afterDay = afterDay.replaceAll("-","");
				
				long beginInt =  TimeUtil.strToTimestamp(day+" "+"00:00:00", timezone);
				long endInt = TimeUtil.strToTimestamp(day+" "+"23:59:59", timezone);
					
				// The placeholder receives the timezone and shifts each event by (timezone-8)
				// hours, so timezone "9" adds 60 minutes and "0" subtracts 480. The logday range
				// covers the day before and the day after, and the eventtime bounds then select
				// the local day.
				sql = sql+
						" min(date_add(FROM_UNIXTIME(a.eventtime),interval ((?-8)*60) minute))logtime ";
				where = " a.logday >=" + preDay +" and a.logday <="+afterDay+" and a.eventtime >="+beginInt+" and a.eventtime <="+endInt+" ";
			} else {
				// In single-timezone mode logday is matched against the day with its dashes
				// removed, and this value is bound last.
				dayInt = day.replaceAll("-","");
				sql = sql+
						" min(a.logtime)logtime ";
				where = " a.logday = ? "; 	
			}
			sql = sql +
					" ,a.serverid,a.userid " +
					" from realtime_rolecreate a " +
					" left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid " +
					" and b.createday < ? and b.timezone = ?"+remove_userid_from+" where "+where+remove_userid_where+
					" and b.userid is null " +
					" group by a.serverid,a.userid)c" +
					" group by hour, c.serverid";
			pq = getMysqlReadStatement(sql);
			// Placeholders are bound in text order: the timezone in the select list, in
			// multi-timezone mode only; then the cut-off day and timezone for the earlier-creation
			// join; then the logday, in single-timezone mode only.
			int index = 1;
			if (is_multi_timezone.equals("true")) {
				pq.setString(index++, timezone);
			}
			pq.setString(index++, day);
			pq.setString(index++, timezone);
			if (dayInt != null) {
				pq.setString(index++, dayInt);
			}
			rs = pq.executeQuery();
				
			sql = "insert into realtime_newuser_rolecreate_byhour (day,hour,timezone,serverid,channelid,platformid,newuser_rolecreate) values (?,?,?,?,?,?,?)";
			ps = getMysqlStatement(sql);
			// Removing the day's per-server rows (channel and platform "0") first lets a rerun
			// replace earlier counts instead of adding duplicates.
			PreparedStatement pd = ps.getConnection().prepareStatement("delete from realtime_newuser_rolecreate_byhour where day = ? and timezone = ? and serverid != '0' and channelid = '0' and platformid = '0'");
			try {
				pd.setString(1, day);
				pd.setString(2, timezone);
				pd.executeUpdate();
			} finally {
				pd.close();
			}
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				String hour = rs.getString(1);
				
				// A null hour cannot be parsed into the int hour column, so such groups are
				// skipped.
				if(hour == null) continue;
				
				ps.setTimestamp(1, time);
				ps.setInt(2, Integer.parseInt(hour));
				ps.setString(3, timezone);
				ps.setString(4, rs.getString(2));
				ps.setString(5, "0");
				ps.setString(6, "0");
				ps.setInt(7, rs.getInt(3));
				ps.addBatch();
			}
			ps.executeBatch();
			
			// The delete and the inserts share this connection, so this commit covers both.
			ps.getConnection().commit();
				
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally  {
			closeAllConnection(pq, ps, rs);
		}
	}
		
	public static void main(String[] args) throws Exception {
		
		// The job runs only with exactly three arguments (day, statement id, timezone) and a day
		// that DateUtil can parse; otherwise it returns without doing anything.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null)  {
			RealTimeNewUserRolecreateByHour c = new RealTimeNewUserRolecreateByHour();
			c.selectAndInsertMysql(args[0],args[1],args[2]);
		}
		
	}

}
