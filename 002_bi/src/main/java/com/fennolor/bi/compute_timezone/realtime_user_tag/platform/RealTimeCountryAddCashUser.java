/*
 * Upserts, per platform and user tag, the number of distinct users with a positive cash add within
 * the given day in one timezone. Each row is stamped with the latest five-minute slot seen for
 * that platform. One query builds the per-platform and per-tag counts and joins them to each
 * platform's slot. Each result row is then batched into an insert that overwrites the count when a
 * row with the same key already exists.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryAddCashUser extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user_tag";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement insertPs = null;
		PreparedStatement selectPs = null;
		ResultSet resultSet = null;
		// The logday window runs from the day before to the day after, without dashes; eventtime
		// then limits rows to the given day in this timezone.
		String yesterday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		// This is the first second of day in the given timezone, as an epoch value from TimeUtil.
		long todayValue = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long todayEndValue = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			// fiveMinute floors the newest payment's eventtime to 300 s, then shifts by (timezone - 8)
			// hours, which assumes from_unixtime renders in UTC+8. Example: timezone 0 moves 12:05
			// back to 04:05.
			String selectSql = "select b.fiveMinute, a.platform, a.tagvalue, a.nums from "
					+ "(select b.tagvalue, a.platform, count(distinct a.userid) as nums from realtime_addcash a "
					+ "inner join realtime_tag b on a.userid=b.userid where a.logday >="+yesterday+" and a.logday <="+tomorrow
					+" and a.eventtime >="+todayValue+" and a.eventtime <="+todayEndValue+" and a.cashadd > 0 and a.platform != '0' group by b.tagvalue, a.platform)a "
					+ "inner join (select platform, date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute "
					+ "from realtime_addcash where logday >="+yesterday+" and logday <="+tomorrow
					+" and eventtime >="+todayValue+" and eventtime <="+todayEndValue+" and cashadd > 0 group by platform)b on a.platform = b.platform";
			
			selectPs = getMysqlReadStatement(selectSql);
			resultSet = selectPs.executeQuery();
			
			// ON DUPLICATE KEY UPDATE makes reruns within the same slot replace addcash_user. A
			// new slot adds a new row, and earlier slots are never deleted.
			String insertSql = "insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) "
					+ "values (?," + timezone + ",?,'0','0',?,?,?) ON DUPLICATE KEY UPDATE " + "addcash_user=VALUES(addcash_user)";
			insertPs = getMysqlStatement(insertSql);
			// The day column holds midnight of day from DateUtil.getDay; the slot goes in the
			// separate time column.
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while(resultSet.next()) {
				insertPs.setTimestamp(1, time);
				// For a fiveMinute string shaped "yyyy-MM-dd HH:mm:ss", characters 11 to 15 are
				// "HH:mm", so only the hour and minute are stored.
				insertPs.setString(2, resultSet.getString(1).substring(11, 16));
				insertPs.setString(3, resultSet.getString(2));
				// A null tag is stored as "UnknownUser" so the row still gets a tag value.
				insertPs.setString(4, resultSet.getString(3) == null ? "UnknownUser" : resultSet.getString(3));
				insertPs.setInt(5, resultSet.getInt(4));
				insertPs.addBatch();
			}
			
			insertPs.executeBatch();
			// Every row in the batch becomes visible at this commit.
			insertPs.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(selectPs, insertPs, resultSet);
		}
	}
	
	/**
	 * Needs exactly day, statementId and timezone, with a day that DateUtil.getDay can parse;
	 * otherwise it quietly returns.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) == null) {
				return;
			}
            new RealTimeCountryAddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
        } else {
            return;
        }
	}
}
