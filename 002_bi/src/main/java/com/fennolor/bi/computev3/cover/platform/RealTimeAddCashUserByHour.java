/*
 * Counts, for one date and timezone, the distinct users with addcash events in each hour of that
 * day, per platform, and also per user tag when the Spark flag is set, and rewrites these counts
 * in realtime_addcash_user_by_hour. The hour comes from a text timestamp chosen by the
 * is_multi_timezone flag. The big-data query results are copied into a batch that starts with a
 * delete of the day's rows, and the batch is then committed.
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

public class RealTimeAddCashUserByHour extends SQLBase {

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
			String timeColumn = "";
			// The eventtime bounds cut the day at local midnight in timeZone. The dt range spans
			// the adjacent partitions so that rows stored under a neighbouring partition date are
			// not lost.
			if (is_multi_timezone.equals("true")) {// 分时区
				String yestodayStr = DateUtil.getFewDaysAgoString(date, -1);
				String tomorrowStr = DateUtil.getFewDaysAgoString(date, 1);
				// 全部时区情况下统计时间区间
				long beginTime = TimeUtil.strToTimestamp(date + " " + "00:00:00",timeZone);
				long endTime = TimeUtil.strToTimestamp(date + " " + "23:59:59",timeZone);
				// eventtime is formatted, shifted by timeZone hours and cast to text, so the same
				// substring works for both modes.
				timeColumn = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timeZone + ") as String) ";
				where = " a.dt >= '" + yestodayStr + "' and a.dt <= '" + tomorrowStr + "' and a.eventtime >= " + beginTime + " and a.eventtime <= " + endTime + " ";
			} else {
				timeColumn = " logtime ";
				where = " a.dt = '" + date + "' ";
			}

			bdStatement = getBigDataStatement(id);
			if(ifornot_spark.equals("1")) {
				// SQL substring is 1-based, so positions 12 and 13 of "yyyy-MM-dd HH:mm:ss" hold
				// the hour. There is no earliest-time step, so a user active in three hours is
				// counted in all three.
				String sql = selectFields + "substring(" + timeColumn + ",12,2) as hour,platform, tagvalue, count(distinct userid)"
					+ " from addcash a inner join tag b on a.userid = b.id" + " where " + where + " and b.dt >= '" + mOpenDate + "'"
					+ " and b.dt <= '" + date + "' group by hour, platform, tagvalue";
				resultSet = bdStatement.executeQuery(sql);
				
				String sqlInsert = "insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values (?," + timeZone + ",?,0,0,?,?,?)";
				preparedStatement = getMysqlStatement(sqlInsert);
				// Placed first in the batch, so a rerun replaces this day's nonzero-platform rows
				// rather than duplicating them.
				String sqlDelete ="delete from realtime_addcash_user_by_hour where day = '" + date + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid != 0";
				preparedStatement.addBatch(sqlDelete);
				
				Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
				while (resultSet.next()) {
					preparedStatement.setTimestamp(1, day);
					// getInt turns hour text such as "07" into 7.
					preparedStatement.setInt(2, resultSet.getInt(1));
					preparedStatement.setInt(3, resultSet.getInt(2));
					preparedStatement.setString(4, resultSet.getString(3));
					preparedStatement.setInt(5, resultSet.getInt(4));
					preparedStatement.addBatch();
				}
				preparedStatement.executeBatch();
				preparedStatement.getConnection().commit();
			}else{
				String sql = selectFields + "substring(" + timeColumn + ",12,2) as hour, platform, count(distinct userid)"
						+ " from addcash a where " + where + " group by hour,platform";
					resultSet = bdStatement.executeQuery(sql);
					
					// Without tags, parameter 4 takes the user count from column 3.
					String sqlInsert = "insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,addcash_user) values (?," + timeZone + ",?,0,0,?,?)";
					preparedStatement = getMysqlStatement(sqlInsert);
					String sqlDelete ="delete from realtime_addcash_user_by_hour where day = '" + date + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid != 0";
					preparedStatement.addBatch(sqlDelete);
					
					Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
					while (resultSet.next()) {
						preparedStatement.setTimestamp(1, day);
						preparedStatement.setInt(2, resultSet.getInt(1));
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
		// Needs exactly three arguments and a date for which DateUtil.getDay returns non-null.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeAddCashUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
