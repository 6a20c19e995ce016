/*
 * Counts, in five-minute buckets, users active on the given day that have no totalusercreate row
 * in this timezone before that day, per channel and platform, and writes them to
 * realtime_new_user. Each user is reduced to the channel, platform and time of their earliest
 * activity row, so they fall into one bucket only. Users listed in remove_userid can be excluded.
 * The day's non-zero channel and platform rows are deleted in the same batch, ahead of the
 * inserts, with one commit at the end.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewUser extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_new_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		validateArguments(day, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement stmtInsert = null;
		PreparedStatement stmtMySQL = null;
		ResultSet resultSet = null;
		
		try {
			
			String join = "";
			String where = "";
			// The exclusion applies only when the inherited remove_userid setting is exactly
			// "true"; it drops users listed with usertype 1 since mOpenDate.
			if(remove_userid != null && remove_userid.equals("true")){
				join = " left join remove_userid c on a.userid = c.userid and c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
				where = " and c.userid is null ";
			}
			String logtime;
			String fiveMinute;
			String dayCondition;
			// Multi-timezone mode widens logday by one day on each side and relies on eventtime
			// bounds, midnight to 23:59:59 in the requested timezone.
			if(is_multi_timezone.equals("true")){
				String begin_logday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
				String end_logday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");
				long begin_time = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long end_time = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				logtime = " eventtime ";
				// Rounds down to five minutes, so eventtime 1000 becomes 900, then shifts by
				// (timezone-8) hours; timezone 0 moves the bucket back 480 minutes.
				fiveMinute = " date_add(from_unixtime(floor(eventtime/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute ";
				dayCondition = " logday >=" + begin_logday + " and logday <=" + end_logday + " and eventtime >=" + begin_time + " and eventtime <=" + end_time +" ";
			}else{
				String logday = day.replaceAll("-","");
				logtime = " logtime ";
				// Single mode rounds logtime itself to five minutes through unix_timestamp, with
				// no timezone shift.
				fiveMinute = " from_unixtime(floor(unix_timestamp(a.logtime)/300)*300) as fiveMinute ";
				dayCondition = " logday = " + logday + " ";
			}

			// The inner query keeps, per user, the first channel and platform by time and the
			// earliest time. The left join, kept where b.userid is null, retains only users with
			// no creation row before the day in this timezone.
			String sql = "select "+ fiveMinute + ", a.channelid, a.platform, count(distinct a.userid)"
					+" from (select substring_index(group_concat(distinct channelid order by " + logtime + "),',',1) as channelid, substring_index(group_concat(distinct platform order by " + logtime + "),',',1) as platform, userid," 
					+"min(" + logtime + ") as " + logtime + " from realtime_activeuser where " + dayCondition
					+" group by userid) a left join totalusercreate b on a.userid = b.userid and b.createday < '" + day 
					+ "' and b.timezone = "+timezone+join
					+ " where b.userid is null and a.channelid != '0' and a.platform != '0' " + where
					+" group by fiveMinute, a.channelid, a.platform";
			stmtMySQL = getMysqlReadStatement(sql);
			resultSet = stmtMySQL.executeQuery();
	        
			sql = "insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,new_user)"
					+ " values (?,"+timezone+",?,0,?,?,?)";
	        stmtInsert = getMysqlStatement(sql);
	        
	        // Runs before the inserts in the same batch, so a rerun for this day and timezone
	        // replaces the earlier rows.
	        String deleteSQL = "delete from " + TABLE + " where day = '" + day+ "' and timezone = "+timezone + " and serverid = 0 and platformid != 0 and channelid != 0";
	        stmtInsert.addBatch(deleteSQL);

	        Timestamp nowTimestamp = new Timestamp(DateUtil.getDay(day).getTime());
	        while (resultSet.next()) {
	            stmtInsert.setTimestamp(1, nowTimestamp);
	            // 2016-07-25 16:40:00 --> 16:40:00 --> 16:40
	            stmtInsert.setString(2, resultSet.getString(1).substring(11, 16));
	            stmtInsert.setInt(3, resultSet.getInt(2));
	            stmtInsert.setInt(4, resultSet.getInt(3));
	            stmtInsert.setInt(5, resultSet.getInt(4));
	            stmtInsert.addBatch();
	        }
	        
	        stmtInsert.executeBatch();
	        stmtInsert.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} finally {
			closeAllConnection(stmtMySQL, stmtInsert, resultSet);
		}
		
	}
	
	private static void validateArguments(String day, String timezone) {
		try {
			LocalDate.parse(day);
			new BigDecimal(timezone);
		} catch (DateTimeParseException | NumberFormatException e) {
			throw new IllegalArgumentException("invalid day or timezone: " + day + ", " + timezone, e);
		}
	}

	/**
	 * Runs only with exactly three arguments and a parsable day; otherwise it exits silently.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0])!=null){
			new RealTimeNewUser().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
