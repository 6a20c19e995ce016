/*
 * Counts distinct paying users per hour of one day and timezone from realtime_addcash and replaces
 * the day's all-zero server, channel and platform rows of realtime_addcash_user_by_hour. The query
 * yields hour labels with their counts, and RealTimeComputeUtil.getAddCashUserByHourByAll turns
 * them into an hour-to-count map. After the old rows are deleted, each map entry becomes one
 * batched insert, and the batch is committed.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时充值
 */
public class RealTimeAddCashUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet rs = null;
		
		try {
			String sql = "";
			String wheresql = "";
			Object[] params;
			// Multi-timezone mode derives the hour from eventtime shifted by (timezone − 8) hours
			// and keeps the first 13 characters, yyyy-MM-dd HH; that expression holds a ?, so
			// timezone leads params. Single mode takes the hour straight from logtime and binds
			// only logDay.
			if (is_multi_timezone.equals("true")) {
				String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long starteventTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endeventTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				sql = " left(date_add(FROM_UNIXTIME(eventtime),interval ((? -8)*60) minute),13)as hour ";
				wheresql += " logday >= ? and logday <= ? and eventtime >= ? and eventtime <= ? ";
				params = new Object[] { timezone, startDay, endDay, starteventTime, endeventTime };
			} else {
				String logDay = day.replaceAll("-", "");
				sql = " left(logtime,13)as hour ";
				wheresql = " logday = ? ";
				params = new Object[] { logDay };
			}
			selectStatement = getMysqlReadStatement(
					"select " + sql + ", count(distinct userid) from realtime_addcash where " + wheresql + " group by hour");
			for (int i = 0; i < params.length; i++) {
				selectStatement.setObject(i + 1, params[i]);
			}
			rs = selectStatement.executeQuery();
			
			Map<Integer, Integer> m = RealTimeComputeUtil.getAddCashUserByHourByAll(rs,day);
			insertStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,addcash_user) values (?,?,?,?,?,?,?)");
			// Deleting first lets a rerun replace the day's hourly rows; the delete runs even when
			// the map is empty.
			try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement(
					"delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'")) {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}
			Timestamp dayT = new Timestamp(DateUtil.getDay(day).getTime());
			
			for (Map.Entry<Integer, Integer> e : m.entrySet()) {
				Integer hour = e.getKey();
				Integer addCashUser = e.getValue();
				insertStatement.setTimestamp(1, dayT);
				insertStatement.setString(2, timezone);
				insertStatement.setInt(3, hour);
				insertStatement.setString(4, "0");
				insertStatement.setString(5, "0");
				insertStatement.setString(6, "0");
				insertStatement.setInt(7, addCashUser);
				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectStatement, insertStatement, rs);
		}
	}


	/**
	 * Runs only for three arguments with a day that DateUtil.getDay accepts.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			RealTimeAddCashUserByHour rt = new RealTimeAddCashUserByHour();
			rt.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
