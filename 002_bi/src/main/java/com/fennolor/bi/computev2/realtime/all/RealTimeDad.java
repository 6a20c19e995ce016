/*
 * Counts, for one day and timezone, how many devices first appear in each five-minute slot, and
 * rolls the day's totals into a daily table. selectAndInsertMysql takes each device's earliest
 * eventtime from realtime_activeuser, buckets it into a timezone-shifted five-minute slot, and
 * replaces the day's aggregate rows (serverid, channelid and platformid '0') in realtime_dad.
 * insertOfflineTable sums realtime_dau and realtime_dad for the day into one dau row, so it needs
 * both realtime tables filled first.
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

public class RealTimeDad extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_dad";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		checkTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement statement = null;
		PreparedStatement statement2 = null;
		ResultSet rs = null;
		// Floors eventtime to a multiple of 300 and shifts it by (timezone-8)*60 minutes;
		// eventtime 1000 becomes 900, and timezone 0 moves it back 480 minutes.
		String five = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
		try {
			String ex = "", ex1 = "";
			// When adid_deviceid_num is set, the left join plus the null test drop devices listed
			// in remove_deviceid with devicetype 1 since mOpenDate.
			if(null != adid_deviceid_num){
				ex = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '"+mOpenDate+"' and c.devicetype = 1 ";
				ex1 = " where c.deviceid is null ";
			}
			String del = "";
			// A local day can span neighbouring logday partitions, so this branch reads logday
			// offsets -1 to 1 around day and bounds eventtime by the local day's 00:00:00 and
			// 23:59:59.
			if(is_multi_timezone.equals("true")){
				String logday1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String logday2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				del = " logday >="+logday1+" and logday <="+logday2+" and eventtime >="+start+" and eventtime <="+end+" ";
			}else{
				String logday = day.replaceAll("-", "");
				del = " logday = "+logday+" ";
			}
			// Grouping by deviceid with min(eventtime) puts each device in one slot only, so the
			// slot counts add up to the day's distinct devices.
			statement = getMysqlReadStatement(
					"select "+five+", count(distinct a.deviceid) from "
					+ "(select min(eventtime) as eventtime, deviceid from realtime_activeuser where "+del+" "
					+ "group by deviceid)a "+ex+""+ex1+" group by fiveMinute");
			rs = statement.executeQuery();
			statement2 = getMysqlStatement("insert into realtime_dad "
					+ "(day,timezone,time,serverid,channelid,platformid,dad) "
					+ "values (?,"+timezone+",?,?,?,?,?)");
			// Clearing the day's aggregate rows first lets a rerun replace them instead of
			// duplicating them.
			statement2.execute("delete from realtime_dad where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp day_stamp = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
				statement2.setTimestamp(1, day_stamp);
				// Characters 11 to 16 of the slot text are its HH:mm, so a 13:05:00 slot is stored
				// as "13:05".
				statement2.setString(2, rs.getString(1).substring(11, 16));
				statement2.setString(3, "0");
				statement2.setString(4, "0");
				statement2.setString(5, "0");
				statement2.setInt(6, rs.getInt(2));
				statement2.addBatch();
			}
			statement2.executeBatch();
			statement2.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(statement, statement2, rs);
		}
	}

	public void insertOfflineTable(String day, String timezone) throws Exception {
		checkTimezone(timezone);
		PreparedStatement statement2 = null;
		PreparedStatement pst1 =null;
		PreparedStatement pst2 =null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		try {
			int dau = 0;
			int dad = 0;
			String sql1 = "select sum(dau) from "
						+ "realtime_dau where day = '"+day+"' and timezone = "+timezone+" and serverid = 0 and channelid ='0' and platformid = 0 ";
			pst1 = getMysqlReadStatement(sql1);
			rs1 = pst1.executeQuery();
			String sql2 = "select sum(dad) from "
					+ "realtime_dad where day = '"+day+"' and timezone = "+timezone+" and serverid = 0 and channelid ='0' and platformid = 0 ";
			pst2 = getMysqlReadStatement(sql2);
			rs2 = pst2.executeQuery();

			// A sum over no rows is NULL, which getInt reads as 0, so a day with no realtime rows
			// writes zeros.
			while (rs1.next()) {
				dau = rs1.getInt(1);
			}
			
			while (rs2.next()) {
				dad = rs2.getInt(1);
			}


			statement2 = getMysqlStatement("insert into dau "
					+ "(startday, endday, timezone, tagvalue, serverid, channelid, platformid, dau, dad) "
					+ "values (?,?,"+timezone+",?,?,?,?,?,?)");
			statement2.execute("delete from dau where endday = '"+day+"' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone);
		
			statement2.setString(1, day);
			statement2.setString(2, day);
			statement2.setString(3, "");
			statement2.setString(4, "0");
			statement2.setString(5, "0");
			statement2.setString(6, "0");
			statement2.setInt(7, dau);
			statement2.setInt(8, dad);
			statement2.addBatch();

			statement2.executeBatch();
			statement2.getConnection().commit();
		} finally {
			closeAllConnection(statement2, pst1, pst2, rs1, rs2);
		}
	}
	
	/**
	 * Accepts an optional sign, digits and an optional fraction, such as "8" or "-5.5"; null or
	 * any other text is rejected because the value is concatenated into SQL.
	 */
	private static void checkTimezone(String timezone) {
		if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
	}

	/**
	 * Does nothing unless given exactly day, statementId and timezone, with a day that
	 * DateUtil.getDay parses.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeDad().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
