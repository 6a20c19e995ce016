/*
 * Counts, for one date and timezone, the distinct devices that first show an addcash event in each
 * five-minute slot of that day, per platform, and also per device tag when the Spark flag is set.
 * selectAndInsertMysql first builds the time column, the bucket expression and the date filter
 * from the inherited is_multi_timezone flag. It then reads the counts through getBigDataStatement.
 * It queues a delete and one insert per result row on a single MySQL statement, then runs them as
 * a batch and commits.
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

public class RealTimeAddCashDevice extends SQLBase {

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
			// In multi-timezone mode the day is bounded in epoch seconds from the start to the end
			// of date in timeZone. The dt filter also takes the partitions on either side of date,
			// so events whose partition date differs from the local date are still read.
			if (is_multi_timezone.equals("true")) {// 分时区
				String yestodayStr = DateUtil.getFewDaysAgoString(date, -1);
				String tomorrowStr = DateUtil.getFewDaysAgoString(date, 1);
				// 全部时区情况下统计时间区间
				long beginTime = TimeUtil.strToTimestamp(date + " " + "00:00:00",timeZone);
				long endTime = TimeUtil.strToTimestamp(date + " " + "23:59:59",timeZone);
				time = " eventtime ";
				// A bucket rounds down to a multiple of 300 seconds (eventtime 1000 gives 900),
				// and hours_add then shifts it by timeZone hours, so timeZone is used as a plain
				// number.
				fiveMinute = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timeZone + ") as fiveMinute ";
				where = " a.dt >= '" + yestodayStr + "' and a.dt <= '" + tomorrowStr + "' and a.eventtime >= " + beginTime + " and a.eventtime <= " + endTime + " ";
			} else {
				time = " logtime ";
				fiveMinute  = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
				where = " a.dt = '" + date + "' ";
			}

			bdStatement = getBigDataStatement(id);
			if(ifornot_spark.equals("1")) {
				// The inner query keeps each device's earliest time per platform and tag, so a
				// device is counted only in the slot of its first addcash. The tag join reads
				// devicetag partitions from mOpenDate through date.
				String sql = selectFields + fiveMinute + ", platform, tagvalue, count(distinct a.deviceid) from " +
						"(select min(" + time + ") as " + time + ", platform, b.tagvalue, deviceid" + " from addcash a" +
						" inner join devicetag b on a.deviceid = b.id" + " where " + where + " and b.dt >= '" + mOpenDate + "'" +
						" and b.dt <= '" + date + "' " + " group by platform, deviceid, b.tagvalue) a group by fiveMinute, platform, tagvalue";
				resultSet = bdStatement.executeQuery(sql);
				
				String sqlInsert = "insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device) values (?," + timeZone + ",?,0,0,?,?,?)";
				preparedStatement = getMysqlStatement(sqlInsert);
				String sqlDelete ="delete from realtime_addcash_device where day = '" + date + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid != 0";
				// The delete is queued ahead of the inserts, so a rerun replaces this day's rows
				// for nonzero platforms instead of adding to them. With an empty result, only the
				// delete runs.
				preparedStatement.addBatch(sqlDelete);
				
				Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
				while (resultSet.next()) {
					preparedStatement.setTimestamp(1, day);
					// Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" value are its HH:mm part, for
					// example 09:05.
					preparedStatement.setString(2, resultSet.getString(1).substring(11, 16));
					preparedStatement.setInt(3, resultSet.getInt(2));
					preparedStatement.setString(4, resultSet.getString(3));
					preparedStatement.setInt(5, resultSet.getInt(4));
					preparedStatement.addBatch();
				}
				preparedStatement.executeBatch();
				preparedStatement.getConnection().commit();
			}else{
				String sql = selectFields + fiveMinute + ", platform, count(distinct a.deviceid) from " +
						"(select min(" + time + ") as " + time + ", platform, deviceid" + " from addcash a" +
						" where " + where + " group by platform, deviceid) a group by fiveMinute,platform";
				resultSet = bdStatement.executeQuery(sql);
				
				String sqlInsert = "insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, addcash_device) values (?," + timeZone + ",?,0,0,?,?)";
				preparedStatement = getMysqlStatement(sqlInsert);
				String sqlDelete ="delete from realtime_addcash_device where day = '" + date + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid != 0";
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
		// Runs only with exactly three arguments (date, statement id, timezone) and when
		// DateUtil.getDay returns a non-null day for the date; otherwise it does nothing.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeAddCashDevice().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
