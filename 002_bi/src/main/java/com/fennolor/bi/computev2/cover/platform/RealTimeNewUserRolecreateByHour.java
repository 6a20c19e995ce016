/*
 * Counts, per platform and hour, how many users created on a given day also created a role that
 * day, and rewrites those counts in MySQL for the day and timezone. Each user's earliest
 * rolecreate time decides the hour, and users are joined to that day's new-user list. The results
 * of the single query are batch-inserted behind a queued delete and then committed.
 */
package com.fennolor.bi.computev2.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewUserRolecreateByHour extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeNewUserRolecreateByHour test = new RealTimeNewUserRolecreateByHour();
			test.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
	
	@Override
	public void selectAndInsertMysql(String day, String statementID, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementID, timezone);
		// The timezone is pasted into the SQL as a number, so a non-numeric value fails here,
		// before any query runs.
		if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("timezone must be numeric: " + timezone);
		}
		TimeUtil t = new TimeUtil();
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try{
			String eventTime = " min(logtime) as logtime ";
			String condition = " dt = '"+day+"' ";
			if (is_multi_timezone.equals("true")) {
				String beforeDay = DateUtil.getFewDaysAgoString(day, -1);
				String afterDay = DateUtil.getFewDaysAgoString(day, 1);
				long startTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

				// The minimum is taken over the shifted time as text. Strings in 'yyyy-MM-dd
				// HH:mm:ss' form sort in time order, so the minimum is still the earliest role
				// creation.
				eventTime = " min(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as logtime ";
				condition = " dt >= '" + beforeDay + "' and dt <= '" + afterDay + "' and eventtime >= "
						+ startTimestamp + " and eventtime <= " + endTimestamp + " ";
			}
			stmt = getBigDataStatement(statementID);
			// Subquery a has one row per user, so the count is the number of new users whose first
			// role fell in each hour. substring(a.logtime,12,2) extracts the two-digit hour.
			resultSet = stmt.executeQuery("select substring(a.logtime,12,2) hour, b.platform, count(distinct a.userid) "+
					  "from (select userid, "+eventTime+" from rolecreate where "+condition+" group by userid) a "+
					  "inner join "+
					  " (select distinct userid,platform from totalusercreate where dt = '"+day+"' and timezone = "+timezone+" and platform != 0 and serverid = 0 and channel = '0') b "+
					  "on a.userid = b.userid group by b.platform,hour");
			pstmt = getMysqlStatement("insert into realtime_newuser_rolecreate_byhour (day,hour,timezone,serverid,channelid,platformid,newuser_rolecreate) values (?,?," + timezone + ",?,?,?,?)");
			// The delete is queued as the first batch entry, so it runs ahead of the inserts
			// inside executeBatch and clears this day's and timezone's non-zero-platform rows.
			pstmt.addBatch("delete from  realtime_newuser_rolecreate_byhour  where day = '" + day + "' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");
			Timestamp mDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				String hour = resultSet.getString(1);
				// A null hour can't be parsed as an int, so such rows are skipped and the rest of
				// the batch still goes through.
				if (hour == null) {
					continue;
				}
				pstmt.setTimestamp(1, mDay);
				// For example, "07" parses to 7.
				pstmt.setInt(2, Integer.parseInt(hour));
				pstmt.setString(3, "0");
				pstmt.setString(4, "0");
				pstmt.setString(5, resultSet.getString(2));
				pstmt.setInt(6, resultSet.getInt(3));
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.getConnection().commit();
			
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally{
			closeAllConnection(pstmt, stmt, resultSet);
		}
	}
}
