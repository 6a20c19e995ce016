/*
 * Counts, for one date and timezone, the distinct users who first show an addcash event in each
 * five-minute slot of that day, per platform, and also per user tag when the Spark flag is set,
 * then rewrites these counts in realtime_addcash_user. Both query branches drop rows whose
 * platform is '0', which fits the delete that clears only rows with platformid != 0. Results are
 * read through getBigDataStatement. The delete and all inserts go out as one batch on a single
 * MySQL statement, followed by a commit.
 */
package com.fennolor.bi.computev3.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUser extends SQLBase {

	private final static Logger logger = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String date, String id, String timeZone) throws Exception {
		logger.info("start, day={}, statementId={}, timezone={}", date, id, timeZone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement preparedStatement = null;
		Statement bdStatement = null;
		ResultSet resultSet = null;
		try {
			
			String selectFields = "select ";
			String where = "";
			String fiveMinute = "";
			String time = "";
			// With multiple timezones, rows are limited by eventtime to the start and end of date
			// in timeZone. The dt range still covers the neighbouring partitions, because an
			// event's partition date can differ from its local date.
			if (is_multi_timezone.equals("true")) {// 分时区
				String yestodayStr = DateUtil.getFewDaysAgoString(date, -1);
				String tomorrowStr = DateUtil.getFewDaysAgoString(date, 1);
				// 全部时区情况下统计时间区间
				long beginTime = TimeUtil.strToTimestamp(date + " " + "00:00:00",timeZone);
				long endTime = TimeUtil.strToTimestamp(date + " " + "23:59:59",timeZone);
				time = " eventtime ";
				// floor(eventtime/300)*300 snaps a time to its five-minute slot, so 1000 becomes
				// 900. The formatted slot is then moved by timeZone hours.
				fiveMinute = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timeZone + ") as fiveMinute ";
				where = " a.dt >= '" + yestodayStr + "' and a.dt <= '" + tomorrowStr + "' and a.eventtime >= " + beginTime + " and a.eventtime <= " + endTime + " ";
			} else {
				time = " logtime ";
				fiveMinute  = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
				where = " a.dt = '" + date + "' ";
			}

			bdStatement = getBigDataStatement(id);
			if(ifornot_spark.equals("1")) {
				// The inner query takes each user's earliest addcash time per platform and tag, so
				// every user falls in exactly one slot per tag group. The tag rows come from
				// partitions mOpenDate through date.
				String sql = selectFields + fiveMinute + ", platform, tagvalue, count(distinct a.userid) from " +
						" (select min(" + time + ") as " + time + ", platform, b.tagvalue, userid" + " from addcash a" +
						" inner join tag b on a.userid = b.id" + " where " + where + " and a.platform != '0' and b.dt >= '" + mOpenDate + "'" +
						" and b.dt <= '" + date + "' " + " group by platform, userid, b.tagvalue) a group by fiveMinute, platform, tagvalue";
				resultSet = bdStatement.executeQuery(sql);
				
				String sqlInsert = "insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values (?," + timeZone + ",?,0,0,?,?,?)";
				preparedStatement = getMysqlStatement(sqlInsert);
				// Queued before the inserts so old rows for this day and timezone are removed
				// first. If no rows come back, the day's platform rows are simply cleared.
				String sqlDelete ="delete from realtime_addcash_user where day = '" + date + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid != 0";
				preparedStatement.addBatch(sqlDelete);
				
				Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
				while (resultSet.next()) {
					preparedStatement.setTimestamp(1, day);
					// Positions 11 to 15 of the slot text give "HH:mm", for example 14:35.
					preparedStatement.setString(2, resultSet.getString(1).substring(11, 16));
					preparedStatement.setInt(3, resultSet.getInt(2));
					preparedStatement.setString(4, resultSet.getString(3));
					preparedStatement.setInt(5, resultSet.getInt(4));
					preparedStatement.addBatch();
				}
				preparedStatement.executeBatch();
				preparedStatement.getConnection().commit();
				
			}else{
				String sql = selectFields + fiveMinute + ", platform, count(distinct a.userid) from " +
						" (select min(" + time + ") as " + time + ", platform, userid" + " from addcash a" +
						" where " + where + " and a.platform != '0' group by platform,userid) a group by fiveMinute,platform";
				resultSet = bdStatement.executeQuery(sql);
				
				// This table variant has no tagvalue column, so the count moves to parameter 4.
				String sqlInsert = "insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,addcash_user) values (?," + timeZone + ",?,0,0,?,?)";
				preparedStatement = getMysqlStatement(sqlInsert);
				String sqlDelete ="delete from realtime_addcash_user where day = '" + date + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid != 0";
				preparedStatement.addBatch(sqlDelete);
				
				Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
				while (resultSet.next()) {
					preparedStatement.setTimestamp(1, day);
					preparedStatement.setString(2, resultSet.getString(1).substring(11, 16));
					preparedStatement.setInt(3, resultSet.getInt(2));
					preparedStatement.setInt(4, resultSet.getInt(3));
					preparedStatement.addBatch();
				}
				preparedStatement.executeBatch();
				preparedStatement.getConnection().commit();
			}

			logger.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, bdStatement, resultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		// Exactly three arguments are required, and the date must give a non-null day from
		// DateUtil.getDay; otherwise nothing runs.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeAddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
