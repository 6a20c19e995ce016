/*
 * Sums the cashadd amount per platform and five-minute slot of day, split by tag when
 * ifornot_spark is "1", and writes the sums to realtime_cashadd. The time column and filter are
 * chosen once. In multi-timezone mode, eventtime is bucketed, shifted by timezone hours and
 * limited to day by event bounds across the neighbouring dt partitions. Otherwise logtime is
 * bucketed within the single dt partition. The result feeds a batch that first deletes day's
 * platform rows and then inserts one row per result.
 */
package com.fennolor.bi.compute_timezone.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCashAdd extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil clock = new TimeUtil();
		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			String timeColumn;
			String whereCondition;
			if(is_multi_timezone.equals("true")){
				String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
				String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
				// These bounds, not the dt range, decide which events belong to day in the given
				// timezone.
				long startTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				// floor(eventtime/300)*300 drops the seconds past the last five-minute mark, so
				// 07:13:42 falls into the 07:10:00 slot before the timezone shift.
				timeColumn = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss'),"+timezone+") as fiveMinute ";
				whereCondition = " a.dt >= '"+dayBefore+"' and a.dt <= '"+dayAfter+"' and a.eventtime >= "+startTimestamp+" and a.eventtime <= "+endTimestamp+" ";
			}else {
				timeColumn = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
				whereCondition = " a.dt = '"+day+"' ";
			}
			
			stmt = getBigDataStatement(statementId);
			if (ifornot_spark.equals("1")) {
				// Every payment is summed, not only first ones. The tag join reads tag partitions
				// from mOpenDate through day.
				rs = stmt.executeQuery("select " + timeColumn + ", platform, tagvalue, sum(cashadd) from addcash a "
						+ "inner join tag b on a.userid = b.id where " + whereCondition + " and b.dt >= '"+ mOpenDate +"' and b.dt <= '"+day+"' "
						+ "group by fiveMinute, platform, tagvalue");
				
				ps = getMysqlStatement("insert into realtime_cashadd (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) values (?,"+timezone+",?,'0','0',?,?,?)");
				ps.addBatch("delete from realtime_cashadd where day = '"+ day +"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");
				
				Timestamp now = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					ps.setTimestamp(1, now);
					// Characters 11 to 15 of 'yyyy-MM-dd HH:mm:ss' are 'HH:mm', so the 07:10:00
					// slot is stored as '07:10'.
					ps.setString(2, rs.getString(1).substring(11, 16));
					ps.setString(3, rs.getString(2));
					ps.setString(4, rs.getString(3));
					// The sum is read and written with getInt and setInt, so it is stored as a
					// whole number.
					ps.setInt(5, rs.getInt(4));
					ps.addBatch();
				}
				
				ps.executeBatch();
				ps.getConnection().commit();
			} else {
				// Without tags, the sum is grouped by slot and platform only, and the insert below
				// has no tagvalue column.
				rs = stmt.executeQuery("select " + timeColumn + ", platform, sum(cashadd) from addcash a where "+whereCondition+" group by fiveMinute,platform");
				
				ps = getMysqlStatement("insert into realtime_cashadd (day,timezone,time,serverid,channelid,platformid,cashadd) values (?,"+timezone+",?,'0','0',?,?)");
				ps.addBatch("delete from realtime_cashadd where day = '"+ day +"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");
				
				Timestamp now = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					ps.setTimestamp(1, now);
					ps.setString(2, rs.getString(1).substring(11, 16));
					ps.setString(3, rs.getString(2));
					ps.setInt(4, rs.getInt(3));
					ps.addBatch();
				}
				
				ps.executeBatch();
				ps.getConnection().commit();
			}
			
			LOGGER.info("end, useTime={}", clock.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmt, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only with exactly day, statement id and timezone, and a day that DateUtil can
		// parse.
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				RealTimeCashAdd solve = new RealTimeCashAdd();
				solve.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
