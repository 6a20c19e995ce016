/*
 * Counts, for one day and timezone, the users who paid that day for the first time, per channel
 * and platform, and rewrites those rows in realtime_first_pay_user. Each paying user is attributed
 * to the first channel and platform in their time-ordered payment records that day. A user counts
 * as new when payuser holds no row for them created from mOpenDate up to the day before, in the
 * same timezone.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeFirstPayUser extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_first_pay_user";
	
	/**
	 * Needs exactly three arguments and a day that DateUtil.getDay accepts; otherwise nothing
	 * runs.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length ==3){
			String mDay = args[0];
			Date date = DateUtil.getDay(mDay);
			if (null != date) {
				new RealTimeFirstPayUser().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
	
	@Override
	public void selectAndInsertMysql(String mDay, String statementId, String maxtimezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", mDay, statementId, maxtimezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlWriteStatement = null;
		PreparedStatement mysqlReadStatement = null;
		ResultSet mysqlResultSet = null;
		
		try {
			String timeColumn;
			String logTimeCondition;
			//多时区，需按照时间戳划分
			if (is_multi_timezone.equals("true")) {
				int intDay = 24*60*60;
	            // -1 and 1 days around mDay as yyyyMMdd partitions; the eventtime bounds below
	            // then keep only mDay's own local hours.
	            String logdayPrevDay = DateUtil.getFewDaysAgoString(mDay, intDay/(-86400)).replaceAll("-", "");
	            String logdayNextDay = DateUtil.getFewDaysAgoString(mDay, intDay/86400).replaceAll("-", "");
	            
	            long startTimestamp = TimeUtil.strToTimestamp(mDay + " 00:00:00", maxtimezone);
	            long endTimestamp = TimeUtil.strToTimestamp(mDay + " 23:59:59", maxtimezone);
				timeColumn = " eventtime ";
				logTimeCondition = " logday >=" + logdayPrevDay + " and logday <=" + logdayNextDay + " and eventtime >="
						+ startTimestamp + " and eventtime <=" + endTimestamp + " ";
			} else {
				timeColumn = " logtime ";
				String logday = mDay.replaceAll("-", "");
				logTimeCondition = " logday = " + logday + " ";
			}
			
			// group_concat orders each user's channels and platforms by time and substring_index
			// keeps the first item, e.g. "7,3" gives 7; the left join then drops anyone already in
			// payuser before mDay.
			String realTimeFirstPayUserSql = "select a.channelid, a.platform, count(distinct a.userid) from "
				+ "(select substring_index(group_concat(distinct channelid order by "+ timeColumn + "),',',1) as channelid, "
				+ "substring_index(group_concat(distinct platform order by " + timeColumn + "),',',1) as platform, "
				+ "userid from realtime_addcash where " 
				+ logTimeCondition
				+ "group by userid) a left join payuser b on a.userid = b.userid and "
				+ "b.createday >='"+ mOpenDate + "' and b.createday < '" + mDay + "' and b.timezone = " + maxtimezone + " "
				+ "where b.userid is null and a.channelid != '0' and a.platform != '0' group by a.channelid, a.platform";
			mysqlReadStatement = this.getMysqlReadStatement(realTimeFirstPayUserSql);
			mysqlResultSet = mysqlReadStatement.executeQuery();
			
			mysqlWriteStatement = this.getMysqlStatement(
					"insert into realtime_first_pay_user (day, timezone, serverid, channelid, platformid, first_pay_user) values (?," + maxtimezone + ",0,?,?,?)");
			// Queued before the inserts so this day's rows with serverid 0 and non-zero channel
			// and platform are replaced, not added to.
			mysqlWriteStatement.addBatch(
					"delete from realtime_first_pay_user where day = '" + mDay
							+ "' and timezone = " + maxtimezone + " and serverid = 0 and platformid != 0 and channelid != 0");
			Timestamp createdate = new Timestamp(DateUtil.getDay(mDay).getTime());
			while (mysqlResultSet.next()) {
				
				mysqlWriteStatement.setTimestamp(1, createdate);
				// Channel and platform are compared as text in the query but read here as ints for
				// the numeric columns.
				mysqlWriteStatement.setInt(2, mysqlResultSet.getInt(1));
				mysqlWriteStatement.setInt(3, mysqlResultSet.getInt(2));
				mysqlWriteStatement.setInt(4, mysqlResultSet.getInt(3));
				
				mysqlWriteStatement.addBatch();
			}
			mysqlWriteStatement.executeBatch();
			mysqlWriteStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			this.closeAllConnection(mysqlReadStatement, mysqlWriteStatement, mysqlResultSet);
		}
	}
}
