/*
 * Counts logins for one day in a given timezone, as total login events and distinct users. It
 * writes the total, the user count and their ratio as the all-server row in da_logintimes. The
 * login query runs on the big-data source, and its single result row becomes one insert queued
 * after a delete of any earlier row for the same day and timezone.
 */
package com.fennolor.bi.compute_timezone.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.NumberUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每日登录次数指标
 *
 */
public class DaLoginTimes extends SQLBase{
	private static final Logger LOGGER= LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String day, String source,String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, source, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null;
		Statement statement = null;
		ResultSet rs = null;
		// The dt range spans day-1 to day+1, and the eventtime bounds below cut it to day as seen
		// in the timezone. Logins filed under a neighbouring dt are therefore still counted.
		String dayStr = DateUtil.getFewDaysAgoString(day, -1);
		String dayAddStr = DateUtil.getFewDaysAgoString(day, 1);
		long start = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
		long end = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
		
		try {
			statement = getBigDataStatement(source);
			rs = statement.executeQuery("select count(userid), count(distinct userid) from userlogin"+
					" where dt >= '"+dayStr+"' and dt<='"+ dayAddStr +"' and eventtime >=" + start +
					" and eventtime<=" + end);
			
			ps = getMysqlStatement("insert into da_logintimes (day,timezone,serverid,channelid,platformid,totaltimes,usernums,averagetimes) values (?,"
					+ timezone + ",?,?,?,?,?,?)");
			// Added before the insert so the batch clears any earlier row first, which makes
			// reruns replace the row.
			ps.addBatch("delete from da_logintimes where day = '" + day
					+ "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
			Timestamp dayStamp = new Timestamp(DateUtil.getDay(day).getTime());
			// An aggregate query without GROUP BY yields one row, so exactly one insert is queued.
			while (rs.next()) {
				ps.setTimestamp(1, dayStamp);
				ps.setString(2, "0");
				ps.setString(3, "0");
				ps.setString(4, "0");
				ps.setLong(5, rs.getLong(1));
				
				// With no logins, 1 is used as both the stored usernums and the divisor. For
				// example, 0 logins gives totaltimes 0, usernums 1.
				int userCount = rs.getInt(2)==0?1:rs.getInt(2);
				ps.setInt(6, userCount);
				// Average logins per user. For example, 250 logins by 100 users gives about 2.5.
				ps.setDouble(7,NumberUtil.doubleKeepTwoNumber(rs.getLong(1)*1.0)/userCount);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps, statement, rs);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Expects day, source and timezone. It silently does nothing otherwise.
		if (args.length == 3&&DateUtil.getDay(args[0])!=null) {
			DaLoginTimes task = new DaLoginTimes();
			task.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
