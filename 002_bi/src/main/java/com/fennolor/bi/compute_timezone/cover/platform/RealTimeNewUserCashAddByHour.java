/*
 * Sums the cash added by users who are listed as new users of the given day in the chosen
 * timezone, per hour and platform, and writes the sums to the MySQL hourly new-user cash table.
 * After the timezone is checked to be numeric, is_multi_timezone chooses the time expression and
 * the filter on the cash table. ifornot_spark then chooses the output shape: with tag value and a
 * two-digit hour read straight from the result, or without tag value and grouped through a helper
 * map. In both branches the day's platform rows are deleted at once, the inserts are batched and
 * committed, and statements are closed in finally.
 */
package com.fennolor.bi.compute_timezone.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewUserCashAddByHour extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeNewUserCashAddByHour test = new RealTimeNewUserCashAddByHour();
			test.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
	
	@Override
	public void selectAndInsertMysql(String day, String statementID, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementID, timezone);
		// matches must cover the whole string, so "8", "-5" and "+5.5" pass, while "", " 8" and
		// "8h" are rejected before the value is spliced into any SQL text.
		if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("timezone must be numeric: " + timezone);
		}
		TimeUtil t = new TimeUtil();
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try{
			String eventTime = " logtime ";
			String hour = " ac.logtime ";
			String condition = " dt = '"+day+"' ";
			// In this mode rows are chosen by the epoch eventtime falling between the day's first
			// and last second in the given timezone, both ends inclusive. The dt range is widened
			// from beforeDay to afterDay so that rows stored under a neighbouring dt, but inside
			// that window, are still read.
			if (is_multi_timezone.equals("true")) {
				String beforeDay = DateUtil.getFewDaysAgoString(day, -1);
				String afterDay = DateUtil.getFewDaysAgoString(day, 1);
				long startTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

				eventTime = " eventtime ";
				// hours_add shifts the formatted eventtime by the timezone's hours, and the cast
				// to String lets the later substring take hour characters by position, just as it
				// does on logtime.
				hour = " cast(hours_add(from_unixtime(ac.eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) ";
				
				condition = " dt >= '" + beforeDay + "' and dt <= '" + afterDay + "' and eventtime >= "
						+ startTimestamp + " and eventtime <= " + endTimestamp + " ";
			}
			stmt = getBigDataStatement(statementID);
			if (ifornot_spark.equals("1")) {
				// Characters 12 and 13 of the time text are the two-digit hour. The inner query
				// first sums cashadd per user and time value, and the join keeps only users found
				// among the day's new users for this timezone.
				resultSet = stmt.executeQuery("select substring(" + hour + ",12,2) as hour, uc.platform, uc.tagvalue, sum(ac.tcash) from " +
						"(select userid, "+eventTime+" as "+eventTime+", sum(cashadd) as tcash from addcash where " + condition + " group by userid, " + eventTime + ") as ac " +
								"inner join (select distinct platform, tagvalue, userid from totalusercreate where dt='" + day + "' and timezone=" + timezone + 
								" and platform !=0 and serverid = 0 and channel = '0') as uc  on ac.userid = uc.userid " +
								"group by hour, uc.platform, uc.tagvalue");
				pstmt = getMysqlStatement("insert into realtime_new_user_cashadd_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values (?,"+timezone+",?,'0','0',?,?,?)");
				// execute runs the delete at once, before any insert is queued, so rows written by
				// an earlier run for this day and timezone are gone before the batch starts.
				pstmt.execute("delete from realtime_new_user_cashadd_by_hour where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");
				Timestamp mDay = new Timestamp(DateUtil.getDay(day).getTime());
				while (resultSet.next()) {
					pstmt.setTimestamp(1, mDay);
					// The hour text, for example "07", is read as the int 7.
					pstmt.setInt(2, resultSet.getInt(1));
					pstmt.setString(3, resultSet.getString(2));
					pstmt.setString(4, resultSet.getString(3));
					pstmt.setInt(5, resultSet.getInt(4));
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				pstmt.getConnection().commit();
			} else {
				// This branch keeps the 13-character date-and-hour prefix, and uses
				// RealTimeComputeUtil to fold the rows into a map keyed by hour and platform id.
				resultSet = stmt.executeQuery("select substring(" + hour + ",1,13) as hour, uc.platform, sum(ac.tcash) from " +
						"(select userid, "+eventTime+" as "+eventTime+", sum(cashadd) as tcash from addcash where " + condition + " group by userid, " + eventTime + ") as ac " +
								"inner join (select distinct logtime,platform,userid from totalusercreate where dt='" + day + "' and timezone=" + timezone + 
								" and platform !=0 and serverid = 0 and channel = '0') as uc  on ac.userid = uc.userid " +
								"group by hour, uc.platform");
				Map<HourAndIdBean, Integer> map = RealTimeComputeUtil.getNewUserCashAddMapByHour(resultSet, day);
				pstmt = getMysqlStatement("insert into realtime_new_user_cashadd_by_hour (day,timezone,hour,serverid,channelid,platformid,new_user_cashadd) values (?,"+timezone+",?,'0','0',?,?)");
				pstmt.execute("delete from realtime_new_user_cashadd_by_hour where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");
				Timestamp mDay = new Timestamp(DateUtil.getDay(day).getTime());
				// Each map entry becomes one insert with day, hour, platformid and the summed cash
				// in that order.
				for (Map.Entry<HourAndIdBean, Integer> entry : map.entrySet()) {
					HourAndIdBean mHourAndIdBean = entry.getKey();
					Integer newUserCashAdd = entry.getValue();
					pstmt.setTimestamp(1, mDay);
					pstmt.setInt(2, mHourAndIdBean.getHour());
					pstmt.setString(3, mHourAndIdBean.getId());
					pstmt.setInt(4, newUserCashAdd);
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				pstmt.getConnection().commit();
			}
			
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally{
			closeAllConnection(pstmt, stmt, resultSet);
		}
	}
}
