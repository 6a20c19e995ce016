/*
 * Counts, for one day and timezone, the distinct users active per channel in each five-minute
 * slot, and rewrites those rows in realtime_dau. selectAndInsertMysql builds the time filter from
 * the inherited is_multi_timezone flag, can exclude listed users, reads the counts and writes them
 * back in one batch. Each user is counted once per channel, in the slot of their earliest activity
 * that day.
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

public class RealTimeDau extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_dau";
	
	/**
	 * Runs only with exactly three arguments (day, statement id, timezone) and only when
	 * DateUtil.getDay accepts the day; otherwise it returns doing nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			String mDay = args[0];
			Date date = DateUtil.getDay(mDay);
			if (date != null) {
				new RealTimeDau().selectAndInsertMysql(args[0], args[1], args[2]);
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
			String extraCondition = "";
			String extraLeftJoin = "";
			
			//是否去掉指定的userid
			if (remove_userid != null && remove_userid.equals("true")) {
				// Matches users listed in remove_userid with usertype 1 on or after mOpenDate; the
				// condition below keeps only unmatched rows, so those users are not counted.
				extraLeftJoin = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate
						+ "' and c.usertype = 1 ";
				extraCondition = " and c.userid is null ";
			}
			
			String timeColumn;
			String selectColumn;
			String logTimeCondition;
			//多时区，需按照时间戳划分
			if (is_multi_timezone.equals("true")) {
				int intDay = 24*60*60;
	            // intDay/(-86400) is -1 and intDay/86400 is 1, so these are the yyyyMMdd logday
	            // partitions either side of mDay, into which a local day in another timezone can
	            // spill.
	            String logdayPrevDay = DateUtil.getFewDaysAgoString(mDay, intDay/(-86400)).replaceAll("-", "");
	            String logdayNextDay = DateUtil.getFewDaysAgoString(mDay, intDay/86400).replaceAll("-", "");
	            
	            // Bounds of mDay in the given timezone, inclusive; the eventtime filter cuts the
	            // three-partition range back to that one day.
	            long startTimestamp = TimeUtil.strToTimestamp(mDay + " 00:00:00", maxtimezone);
	            long endTimestamp = TimeUtil.strToTimestamp(mDay + " 23:59:59", maxtimezone);
				timeColumn = " eventtime ";
				// floor(eventtime/300)*300 snaps to a five-minute slot start (1000 becomes 900),
				// then the slot is shifted by (timezone-8) hours, e.g. timezone 0 moves it back
				// 480 minutes.
				selectColumn = " date_add(from_unixtime(floor(eventtime/300)*300),interval (("+ maxtimezone + "-8)*60) minute) as fiveMinute ";
				logTimeCondition = " a.logday >=" + logdayPrevDay + " and a.logday <=" + logdayNextDay + " and a.eventtime >="
						+ startTimestamp + " and a.eventtime <=" + endTimestamp + " ";
			} else {
				String logday = mDay.replaceAll("-", "");
				timeColumn = " logtime ";
				selectColumn = " from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute ";
				logTimeCondition = " a.logday = " + logday + " ";
			}
			
			mysqlReadStatement = this.getMysqlReadStatement(
					"select " + selectColumn + ", channelid, count(distinct c.userid) from "
							+ "(select min(" + timeColumn + ") as " + timeColumn
							+ ", a.channelid, a.userid from realtime_activeuser a" + extraLeftJoin + " where " + logTimeCondition
							+ extraCondition + " and a.channelid != '0' group by a.userid, a.channelid)"
							+ "c group by fiveMinute, channelid");
			mysqlResultSet = mysqlReadStatement.executeQuery();
			
			mysqlWriteStatement = this.getMysqlStatement(
					"insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,dau) values (?," + maxtimezone + ",?,0,?,0,?)");
			// Queued ahead of the inserts so this day's channel rows (serverid 0, platformid 0,
			// channelid not 0) for the timezone are cleared before new counts go in.
			mysqlWriteStatement.addBatch("delete from realtime_dau where day = '" + mDay 
					+ "' and timezone = " + maxtimezone + " and serverid = 0 and platformid = 0 and channelid != 0");
			
			//统计dau, realtime_dau数据写入
			Timestamp date = new Timestamp(DateUtil.getDay(mDay).getTime());
			while (mysqlResultSet.next()) {

				mysqlWriteStatement.setTimestamp(1, date);
				// Characters 11 to 15 of the slot's datetime string are its HH:mm part.
				mysqlWriteStatement.setString(2, mysqlResultSet.getString(1).substring(11,16));
				mysqlWriteStatement.setInt(3, mysqlResultSet.getInt(2));
				mysqlWriteStatement.setInt(4, mysqlResultSet.getInt(3));
				
				mysqlWriteStatement.addBatch();
			}
			mysqlWriteStatement.executeBatch();
			mysqlWriteStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			this.closeAllConnection(mysqlReadStatement, mysqlWriteStatement,
					mysqlResultSet);
		}
	}
}
