/*
 * Builds, per channel, an online-count series in five-minute slots 0–287 for one day and time
 * zone, and rewrites it into realtime_onlinenum_by_quantum. The query takes one num per server,
 * channel and slot, namely the one from the earliest logtime. It then sums those over servers.
 * Result rows get HH:mm labels through formatQuantum and formatPad and are batch-inserted after
 * the day's channel rows are deleted.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeOnlineNumByQuantum extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_onlinenum_by_quantum";
	
	/**
	 * Prepends the Pads element at index number, so number must be a valid index of Pads. For
	 * slots 0–287, formatQuantum passes hours 0–23 and minutes 0–55.
	 */
	private String formatPad(long number){
		return Pads[(int)number]+number;
	}
	
	// converts a 5-minute slot index into HH:mm
	private String formatQuantum(long number){
		// Example: slot 14 is 70 minutes, which gives hour 1 and minute 10.
		number = number*5;
		return formatPad(number/60)+":"+formatPad(number%60);
	}

	@Override
	public void selectAndInsertMysql(String calDay, String statementId, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", calDay, statementId, timeZone);
		
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement psInsert = null;
		PreparedStatement psSelect = null;
		ResultSet rs = null;
		
		try {

			String sql = "select channelid, quantum, sum(num) from "
			+ "(select serverid, channelid, quantum, substring_index(group_concat(distinct num order by logtime),',',1) as num from "
			+ "(select serverid, channelid, num, logtime, ";
			String eventStr = "";
			String loganDay = "";
			String[] selectParams;
			
			if(is_multi_timezone.equals("true")){
				String startDay = DateUtil.getFewDaysAgoString(calDay,-1).replaceAll("-", "");
				String endDay = DateUtil.getFewDaysAgoString(calDay,1).replaceAll("-", "");
				long timestamp1 =  TimeUtil.strToTimestamp(calDay+" 00:00:00", timeZone);
				long timestamp2 =  TimeUtil.strToTimestamp(calDay+" 23:59:59", timeZone);
				// Two ? here, bound as calDay and then timeZone. The expression takes eventtime,
				// subtracts unix_timestamp(calDay) and 28800 seconds, adds timeZone hours plus 150
				// seconds, then divides by 300.
				eventStr = " floor((eventtime- unix_timestamp(?)-28800+?*3600+150)/300) as quantum ";
				loganDay = " logday >="+startDay+" and logday <="+endDay+" and eventtime >="+timestamp1+" and eventtime <="+timestamp2+" ";
				selectParams = new String[]{calDay, timeZone};
			}else{
				// Subtracting 150 seconds from the day start makes floor(.../300) round to the
				// nearest five minutes. 00:02:29 gives 299/300, which is slot 0, and 00:02:30
				// gives slot 1. From 23:57:30 on, the slot is 288, which the outer filter drops.
				Long timeStamp = DateUtil.getDay(calDay).getTime()/1000 - 150; 
				loganDay = calDay.replaceAll("-", "");
				eventStr = " floor((unix_timestamp(logtime)- "+timeStamp+")/300) as quantum ";
				selectParams = new String[]{loganDay};
				loganDay = " logday = ? ";
			}
			
			// group_concat of distinct num ordered by logtime, cut at the first comma, keeps the
			// num of the earliest record in each server, channel and slot.
			sql +=eventStr+" from realtime_onlinenum where "+loganDay+")a group by serverid, channelid, quantum)a where a.quantum <288 group by channelid, quantum";
			
			psSelect = getMysqlReadStatement(sql);
			for (int i = 0; i < selectParams.length; i++) {
				psSelect.setString(i + 1, selectParams[i]);
			}
			rs = psSelect.executeQuery();
			
			psInsert = getMysqlStatement("insert into " + TABLE + " (day,timezone,quantum,serverid,channelid,platformid,onlinenum) values (?,?,?,'0',?,'0',?)");
			// Clears this day's channel-level rows for the time zone first, so a rerun replaces
			// them.
			PreparedStatement psDelete = psInsert.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and platformid = '0' and channelid != '0' ");
			try {
				psDelete.setString(1, calDay);
				psDelete.setString(2, timeZone);
				psDelete.execute();
			} finally {
				psDelete.close();
			}
			Timestamp day = new Timestamp(DateUtil.getDay(calDay).getTime());
			while (rs.next()) {
				
				String channelid = rs.getString(1);
				String quantum = formatQuantum(rs.getLong(2));
				Long onlinenum = rs.getLong(3);
				
				psInsert.setTimestamp(1, day);
				psInsert.setString(2, timeZone);
				psInsert.setString(3, quantum);
				psInsert.setString(4, channelid);
				psInsert.setLong(5, onlinenum);
				psInsert.addBatch();
			}
			psInsert.executeBatch();
			psInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		
		}finally{
			closeAllConnection(psSelect, psInsert, rs);
		}
	}

	public static void main(String[] args) throws Exception{
		// Needs exactly three arguments and a day that DateUtil.getDay accepts; otherwise it
		// returns without doing anything.
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}

		new RealTimeOnlineNumByQuantum().selectAndInsertMysql(args[0], args[1], args[2]);
	}
	
}
