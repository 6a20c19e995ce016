/*
 * Counts, for one day and timezone, how many distinct users made their first top-up in each
 * five-minute slot of realtime_addcash. It replaces that day's all-zero server, channel and
 * platform rows of realtime_addcash_user with one row per slot. Its rows are among those summed by
 * RealTimeAddCashDevice.insertOfflineTable.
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

/**
 * 实时充值用户
 */
public class RealTimeAddCashUser extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet rs = null;
		// Timestamps are rounded down to 300-second slots and shifted by (timezone − 8) hours;
		// this ? is bound first, ahead of the where parameters.
		String sql = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((? -8)*60) minute) as fiveMinute ";
		try {
			String wheresql = "";
			Object[] params;
			// Multi-timezone mode widens the logday scan to the values around day and trims rows
			// to the local day with eventtime bounds. Single mode reads only the logday equal to
			// day without dashes.
			if (is_multi_timezone.equals("true")) {
				String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long starteventTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endeventTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				wheresql += " logday >= ? and logday <= ? and eventtime >= ? and eventtime <= ? ";
				params = new Object[] { timezone, startDay, endDay, starteventTime, endeventTime };
			} else {
				String logDay = day.replaceAll("-", "");
				wheresql = " logday = ? ";
				params = new Object[] { timezone, logDay };
			}
			// Grouping by userid first with min(eventtime) puts each user in one slot only, so the
			// slot counts sum to the day's distinct paying users.
			selectStatement = getMysqlReadStatement(
					"select " + sql + ", count(distinct c.userid) from (select min(eventtime) as eventtime,userid from realtime_addcash where " + wheresql + " group by userid)c group by fiveMinute");
			for (int i = 0; i < params.length; i++) {
				selectStatement.setObject(i + 1, params[i]);
			}
			rs = selectStatement.executeQuery();
			
			insertStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,addcash_user) values (?,?,?,?,?,?,?)");
			// Deleting before the batch makes a rerun replace, not duplicate, the day's rows.
			try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement(
					"delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'")) {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}
			Timestamp dayT = new Timestamp(DateUtil.getDay(day).getTime());
			
			while (rs.next()) {
				insertStatement.setTimestamp(1, dayT);
				insertStatement.setString(2, timezone);
				// Keeps the HH:mm part of the slot value.
				insertStatement.setString(3, rs.getString(1).substring(11, 16));
				insertStatement.setString(4, "0");
				insertStatement.setString(5, "0");
				insertStatement.setString(6, "0");
				insertStatement.setInt(7, rs.getInt(2));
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
	 * Runs only for exactly three arguments, day first, with a day that DateUtil.getDay accepts.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			RealTimeAddCashUser rt = new RealTimeAddCashUser();
			rt.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
