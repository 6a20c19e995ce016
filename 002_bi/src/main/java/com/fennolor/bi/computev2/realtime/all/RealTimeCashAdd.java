/*
 * Sums top-up amounts per five-minute slot of one day and timezone from realtime_addcash and
 * replaces the day's all-zero server, channel and platform rows of realtime_cashadd. When the
 * inherited realtimeDataInsertOffline flag is set, the slot sums are also added up while the batch
 * is built. After the real-time rows are committed, insertOfflineTable then writes that total as
 * the day's single row of total_cash.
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
 * 实时充值
 */
public class RealTimeCashAdd extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_cashadd";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet rs = null;
		// Slots are eventtime rounded down to 300 seconds and shifted by (timezone − 8) hours, so
		// eventtime 650 falls in slot 600. This ? is bound first from params.
		String sql = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((? -8)*60) minute) as fiveMinute ";
		try {
			String wheresql = "";
			Object[] params;
			// Multi-timezone mode scans the logday values around day and keeps rows whose
			// eventtime lies within the local day. Single mode reads only the logday equal to day
			// without dashes.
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
			// Every top-up row is summed, with no per-user step, so the slot sums add up to the
			// day's whole amount.
			selectStatement = getMysqlReadStatement("select " + sql + ", sum(cashadd) from realtime_addcash where " + wheresql + " group by fiveMinute");
			for (int i = 0; i < params.length; i++) {
				selectStatement.setObject(i + 1, params[i]);
			}
			rs = selectStatement.executeQuery();
			
			insertStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,cashadd) values (?,?,?,?,?,?,?)");
			try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement(
					"delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'")) {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}
			Timestamp dayT = new Timestamp(DateUtil.getDay(day).getTime());
			// Starts at 0, so the offline total is 0 when the query returns no rows; slots of 120
			// and 80 give 200.
			Integer cashaddTotal = 0;
			while (rs.next()) {
				int cashadd = rs.getInt(2);
				insertStatement.setTimestamp(1, dayT);
				insertStatement.setString(2, timezone);
				insertStatement.setString(3, rs.getString(1).substring(11, 16));
				insertStatement.setString(4, "0");
				insertStatement.setString(5, "0");
				insertStatement.setString(6, "0");
				insertStatement.setInt(7, cashadd);
				insertStatement.addBatch();
				
				if(realtimeDataInsertOffline)
					cashaddTotal += cashadd;
			}
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			
			// Runs only after the commit above, so if it fails, the real-time rows are already
			// saved.
			if(realtimeDataInsertOffline)
				insertOfflineTable(day,timezone,cashaddTotal);
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectStatement, insertStatement, rs);
		}
	}

	/**
	 * Replaces the day's all-zero row of total_cash with one row in which tagvalue and addtype are
	 * empty, cash and cashcount are 0, and total_cash holds cashAddTotal.
	 */
	public void insertOfflineTable(String day, String timezone, Integer cashAddTotal) throws Exception{
		PreparedStatement insertStatement = null;
		try{
			insertStatement = getMysqlStatement("insert into total_cash (day,timezone,tagvalue,serverid,channelid,platformid,addtype,cash,cashcount,total_cash) values (?,?,?,?,?,?,?,?,?,?)");
			try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement(
					"delete from total_cash where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'")) {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}
			insertStatement.setTimestamp(1, new Timestamp(DateUtil.getDay(day).getTime()));
			insertStatement.setString(2, timezone);
			insertStatement.setString(3, "");
			insertStatement.setString(4, "0");
			insertStatement.setString(5, "0");
			insertStatement.setString(6, "0");
			insertStatement.setString(7, "");
			insertStatement.setInt(8, 0);
			insertStatement.setInt(9, 0);
			insertStatement.setLong(10, cashAddTotal);
			insertStatement.addBatch();
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
		}finally {
			closeAllConnection(insertStatement);
		}
	}
	
	/**
	 * Runs only for three arguments, day first, with a day that DateUtil.getDay accepts.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			RealTimeCashAdd rt = new RealTimeCashAdd();
			rt.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
