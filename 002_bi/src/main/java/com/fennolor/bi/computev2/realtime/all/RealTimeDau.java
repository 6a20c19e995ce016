/*
 * Counts, per five-minute slot of one day in the given timezone, the users whose earliest
 * realtime_activeuser event falls in that slot, and replaces the day's aggregate rows in
 * realtime_dau. It uses the same slot expression, day window and delete-then-batch-insert steps as
 * the device job, but keys on userid.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDau extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_dau";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		checkTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement statement = null;
		PreparedStatement statement2 = null;
		ResultSet rs = null;
		String five = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
		try {
			String ex = "", ex1 = "";
			// Only when remove_userid is "true" are users listed in remove_userid with usertype 1
			// since mOpenDate excluded; the join sits inside the grouping subquery, so excluded
			// users never reach the count.
			if(null != remove_userid && remove_userid.equals("true")){
				ex = " left join remove_userid c on a.userid = c.userid and c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
				ex1 = " and c.userid is null ";
			}
			String del = "";
			// The multi-timezone branch reads three logday partitions but keeps only events
			// between the local day's first and last second.
			if(is_multi_timezone.equals("true")){
				String logday1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String logday2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				del = " a.logday >="+logday1+" and a.logday <="+logday2+" and a.eventtime >="+start+" and a.eventtime <="+end+" ";
			}else{
				String logday = day.replaceAll("-", "");
				del = " a.logday = "+logday+" ";
			}
			// Each userid keeps only its min(eventtime), so it is counted in one slot; summing all
			// slots gives the day's distinct users.
			statement = getMysqlReadStatement(
					"select "+five+", count(distinct c.userid) from "
					+ "(select min(eventtime) as eventtime,a.userid from realtime_activeuser a "+ex+""
					+ " where "+del+""+ex1+" "
					+ "group by a.userid)c group by fiveMinute");
			
			rs = statement.executeQuery();
			statement2 = getMysqlStatement("insert into realtime_dau "
					+ "(day,timezone,time,serverid,channelid,platformid,dau) "
					+ "values (?,"+timezone+",?,?,?,?,?)");
			// Runs before the inserts so repeated runs for the same day and timezone leave one set
			// of rows.
			statement2.execute("delete from realtime_dau where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp day_stamp = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
				statement2.setTimestamp(1, day_stamp);
				// Keeps the HH:mm part of the slot's datetime text.
				statement2.setString(2, rs.getString(1).substring(11, 16));
				statement2.setString(3, "0");
				statement2.setString(4, "0");
				statement2.setString(5, "0");
				statement2.setInt(6, rs.getInt(2));
				statement2.addBatch();
			}
			statement2.executeBatch();
			statement2.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(statement, statement2, rs);
		}
	}

	/**
	 * Same check as the other jobs: a signed integer or decimal hours value and nothing else.
	 */
	private static void checkTimezone(String timezone) {
		if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeDau().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
