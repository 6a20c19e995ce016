/*
 * Counts new users per five-minute bucket and channel for one day and rewrites the channel-level
 * rows of realtime_new_user. By default, each user's earliest activity in realtime_activeuser is
 * taken along with the channel of that earliest event. Users are then kept only if totalusercreate
 * has no record for them in this timezone with an earlier createday, and those listed in
 * remove_userid are optionally excluded. When realtime_compute_byHour is "true", the count is read
 * straight from totalusercreate for the window returned by ComputeUtil.computeLogtime. In that
 * mode only rows from the window's starting hour onward are deleted and replaced.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 
 *五分钟粒度的新增用户数
 */
public class RealTimeNewUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");

	private static final String TABLE = "realtime_new_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement mysqlInsertPS = null;
		PreparedStatement mysqlSelectPS = null;

		ResultSet rs = null;
		
		// Floors eventtime to a 300-second boundary and shifts it by (timezone - 8) hours, so
		// eventtime 1000 floors to 900 and timezone "0" subtracts 480 minutes. Its ? is always the
		// first bound parameter.
		String fiveMins = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((?-8)*60) minute) as fiveMinute " ;
		// Parameters are collected in placeholder order and bound as strings in a single loop
		// after the SQL is final.
		List<String> selectParams = new ArrayList<String>();
		
		try {
			String removeSql_A = "";
			String removeSql_B = "";
			// The left join plus "c.userid is null" keeps only users with no remove_userid row of
			// usertype 1 dated on or after mOpenDate, which is concatenated into the SQL as a
			// quoted literal.
			if(remove_userid!=null && remove_userid.equals("true")){
				removeSql_A = " left join remove_userid c on a.userid = c.userid and c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
				removeSql_B = " and c.userid is null ";
			}
			String selectSql = "";
			if(is_multi_timezone.equals("true")){
				String logdayStart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String logdayEnd = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
				long timestampStart = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long timestampEnd = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				String whereSql = " logday >="+logdayStart+" and logday <="+logdayEnd+" and eventtime >="+timestampStart+" and eventtime <="+timestampEnd+" ";

				// The subquery gives one row per user, holding the first channel in eventtime
				// order from group_concat and the minimum eventtime. The outer query then keeps
				// users with no earlier creation record in this timezone.
				selectSql = "select "+fiveMins+",a.channelid,count(distinct a.userid) from "
				+"(select substring_index(group_concat(distinct channelid order by eventtime),',',1) as channelid,userid,min(eventtime) as eventtime from realtime_activeuser where "+whereSql+" group by userid) a "
				+"left join totalusercreate b "
				+"on a.userid = b.userid and b.createday < ? and b.timezone = ?"+removeSql_A
				+" where b.userid is null "+removeSql_B
				+"group by fiveMinute,a.channelid";
				// Order matches the placeholders: timezone for the bucket shift, day for
				// createday, then timezone for the join. This branch binds no logday.
				selectParams.add(timezone);
				selectParams.add(day);
				selectParams.add(timezone);
			}else{
				String whereSql = " logday = ? ";
				selectSql = "select "+fiveMins+",a.channelid,count(distinct a.userid) from "
				+"(select substring_index(group_concat(distinct channelid order by eventtime),',',1) as channelid,userid,min(eventtime) as eventtime from realtime_activeuser where "+whereSql+" group by userid) a "
				+"left join totalusercreate b "
				+"on a.userid = b.userid and b.createday < ? and b.timezone = ?"+removeSql_A
				+" where b.userid is null "+removeSql_B
				+"group by fiveMinute,a.channelid";
				// Single-timezone order: timezone for the bucket shift, compact logday, day for
				// createday, then timezone for the join.
				selectParams.add(timezone);
				selectParams.add(day.replaceAll("-", ""));
				selectParams.add(day);
				selectParams.add(timezone);
			}
			String lastHourTimeSql = "";
			String lastHourTime = null;
			if("true".equals(realtime_compute_byHour)){
				String logtime = ComputeUtil.computeLogtime(day, timezone);
				// computeLogtime returns start and end joined by "|". The hour is cut from the
				// start's "HH:mm:ss" part, so a start at 13:25:00 gives lastHourTime "13:00".
				String startLogtime = logtime.split("\\|")[0];
				String endLogtime = logtime.split("\\|")[1];
				String starthour = startLogtime.split(" ")[1].split(":")[0];
				lastHourTimeSql = " and time >= ?";
				lastHourTime = starthour+":00";
				// This query replaces the default entirely and reads the channel column of
				// totalusercreate, so remove_userid exclusion does not apply in hourly mode.
				selectSql = "select from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute,channel,count(distinct userid) from totalusercreate "
						+"where createday = ? and timezone = ? and logtime >= ? and logtime <= ? "
						+"group by fiveMinute,channel ";
				// The list is cleared so that only this query's four parameters are bound.
				selectParams.clear();
				selectParams.add(day);
				selectParams.add(timezone);
				selectParams.add(startLogtime);
				selectParams.add(endLogtime);
			}
			
			mysqlSelectPS = getMysqlReadStatement(selectSql);
			for (int i = 0; i < selectParams.size(); i++) {
				mysqlSelectPS.setString(i + 1, selectParams.get(i));
			}

			rs = mysqlSelectPS.executeQuery();
			mysqlInsertPS = getMysqlStatement("insert into " + TABLE
					+ " (day,"
					+ "timezone,"
					+ "time,"
					+ "serverid,"
					+ "channelid,"
					+ "platformid,"
					+ "new_user) values (?,?,?,'0',?,'0',?)");
			
				// In hourly mode, "time >= ?" limits the delete to buckets from the start hour on,
				// and earlier buckets are kept. The string comparison works because time is
				// zero-padded "HH:mm".
				PreparedStatement mysqlDeletePS = mysqlInsertPS.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ?"
						+" and serverid = '0'"+" and platformid = '0' "+" and channelid != '0'"+ lastHourTimeSql);
				try {
					mysqlDeletePS.setString(1, day);
					mysqlDeletePS.setString(2, timezone);
					if (lastHourTime != null) {
						mysqlDeletePS.setString(3, lastHourTime);
					}
					mysqlDeletePS.executeUpdate();
				} finally {
					mysqlDeletePS.close();
				}
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			
			while(rs.next()){
					mysqlInsertPS.setTimestamp(1, timestamp);
					mysqlInsertPS.setString(2, timezone);
					// Characters 11 to 16 of a "yyyy-MM-dd HH:mm:ss" bucket give the "HH:mm"
					// stored in the time column.
					mysqlInsertPS.setString(3, rs.getString(1).substring(11, 16));
					mysqlInsertPS.setString(4, rs.getString(2));
					mysqlInsertPS.setInt(5, rs.getInt(3));
					mysqlInsertPS.addBatch();	
			}
			mysqlInsertPS.executeBatch();
			mysqlInsertPS.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {

			closeAllConnection(mysqlSelectPS ,mysqlInsertPS , rs);
		}

	}

	/**
	 * Runs only with exactly three arguments and a day DateUtil.getDay accepts; otherwise it
	 * returns silently.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length==3 && DateUtil.getDay(args[0]) != null) {
			String day = args[0];
			String statementId = args[1];
			String timezone = args[2];
			new RealTimeNewUser().selectAndInsertMysql(day, statementId, timezone);
		}

	}
}
