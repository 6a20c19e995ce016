/*
 * Counts, for one day and timezone, how many distinct devices made their first top-up in each
 * five-minute slot, and rewrites those counts as the all-zero server, channel and platform rows of
 * realtime_addcash_device. selectAndInsertMysql reads realtime_addcash, deletes the day's earlier
 * rows, batches one insert per slot and commits. insertOfflineTable reads the summed slot counts
 * of this table and of realtime_addcash_user and writes them as one daily row of addcash_user, so
 * both real-time tables should be filled for the day before it runs.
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
public class RealTimeAddCashDevice extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_device";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet rs = null;
		// Rounds each device's first eventtime down to a 300-second boundary and shifts it by
		// (timezone − 8) hours: eventtime 1000 becomes 900, and timezone 9 adds 60 minutes. This ?
		// is the first bound parameter, which is why timezone leads both params arrays.
		String sql = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((? -8)*60) minute) as fiveMinute";
		try {
			String wheresql = "";
			Object[] params;
			// In multi-timezone mode the logday values from the two DateUtil offsets around day
			// are scanned, and rows are cut to the local day by eventtime bounds from 00:00:00 to
			// 23:59:59 in timezone. Otherwise only the logday equal to day without dashes is read.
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
			// The inner query keeps one row per device at its earliest eventtime. Each device is
			// therefore counted in exactly one slot, and the slot counts add up to the day's
			// distinct devices.
			selectStatement = getMysqlReadStatement(
					"select " + sql + ", count(distinct c.deviceid) from (select min(eventtime) as eventtime,deviceid from realtime_addcash where " + wheresql + " group by deviceid)c group by fiveMinute");
			for (int i = 0; i < params.length; i++) {
				selectStatement.setObject(i + 1, params[i]);
			}
			rs = selectStatement.executeQuery();
			
			insertStatement = getMysqlStatement("insert into " + TABLE + " (day, timezone, time, serverid, channelid, platformid, addcash_device) values (?,?,?,?,?,?,?)");
			// Clearing the day's rows on the insert's connection before inserting lets a rerun
			// replace earlier counts; if the query returns no rows, the day is left empty.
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
				// Characters 11 to 15 of the yyyy-MM-dd HH:mm:ss slot value are its HH:mm part, so
				// a slot ending in 13:25:00 is stored as "13:25".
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
	
	public void insertOfflineTable(String day, String timezone) throws Exception{
		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		PreparedStatement selectStatement2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		try{
			// Both sums stay 0 when no matching rows exist, since getInt returns 0 for the SQL
			// NULL that sum gives over an empty set.
			int sumAddcash_user = 0;
			int sumAddcash_device = 0;
			selectStatement = getMysqlReadStatement("select sum(addcash_user) from realtime_addcash_user where day = ? and timezone = ? and serverid = 0 and channelid ='0' and platformid = 0 ");
			selectStatement.setString(1, day);
			selectStatement.setString(2, timezone);
			rs = selectStatement.executeQuery();
			selectStatement2 = getMysqlReadStatement("select sum(addcash_device) from realtime_addcash_device where day = ? and timezone = ? and serverid = 0 and channelid ='0' and platformid = 0 ");
			selectStatement2.setString(1, day);
			selectStatement2.setString(2, timezone);
			rs2 = selectStatement2.executeQuery();
			while(rs.next()){
				sumAddcash_user = rs.getInt(1);
			}
			while(rs2.next()){
				sumAddcash_device = rs2.getInt(1);
			}
			// One row per day and timezone is kept: startday and endday both hold day, and
			// tagvalue is empty.
			insertStatement = getMysqlStatement("insert into addcash_user (startday,endday,timezone,tagvalue,serverid,channelid,platformid,addcash_user,addcash_device) values (?,?,?,?,?,?,?,?,?)");
			try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement(
					"delete from addcash_user where endday = ? and serverid = '0' and channelid = '0' and platformid = '0' and timezone = ?")) {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}
			insertStatement.setString(1,day);
			insertStatement.setString(2,day);
			insertStatement.setString(3, timezone);
			insertStatement.setString(4, "");
			insertStatement.setString(5, "0");
			insertStatement.setString(6, "0");
			insertStatement.setString(7, "0");
			insertStatement.setInt(8,sumAddcash_user);
			insertStatement.setInt(9,sumAddcash_device);
			insertStatement.addBatch();
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
		}finally {
			closeAllConnection(insertStatement,selectStatement,selectStatement2,rs,rs2);
		}
	}

	/**
	 * Expects day, statementId and timezone in that order and does nothing unless there are
	 * exactly three arguments and DateUtil.getDay accepts the first; statementId is only logged.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			RealTimeAddCashDevice rt = new RealTimeAddCashDevice();
			rt.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
