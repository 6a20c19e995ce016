/*
 * Computes, for each server and each five-minute slot of a day, an online count from
 * realtime_onlinenum and stores it in realtime_onlinenum_by_quantum, with the slot written as hour
 * and minute text. selectAndInsertMysql queries the counts and calls delete to clear only the
 * latest stored slots. It then batch-inserts with insert ignore, so a row whose key already exists
 * is skipped rather than failing the batch, and commits. formatQuantum turns a slot number into
 * text through formatPad.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeOnlineNumByQuantum extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_onlinenum_by_quantum";
	
	/**
	 * The number is prefixed with Pads[n], so n must be a valid index into Pads; the only caller
	 * passes hours and minutes.
	 */
	private static String formatPad(long n) {
		return Pads[(int)n] + n;
	}
	
	/**
	 * A slot is five minutes: slot 100 gives 500 minutes, that is hour 8 and minute 20, written as
	 * formatPad(8) + ":" + formatPad(20).
	 */
	private String formatQuantum(long quantum) {
		long minutes =quantum*5;
		long hour = minutes / 60;
		long minute = minutes % 60;
		return formatPad(hour) + ":" + formatPad(minute);
	}
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement pq = null;
		PreparedStatement pa = null;
		ResultSet rs = null;
		ResultSet rsa = null;
		try {
			// Within each server, channel and slot, only the earliest reported num is kept (the
			// first element of the logtime-ordered group_concat). Those values are then summed
			// across channels for each server and slot.
			String sql = "select serverid, quantum, sum(num) from (" +
							"select serverid, channelid, quantum, substring_index(group_concat(distinct num order by logtime),',',1) as num from " +
							"(select serverid, channelid, num, logtime, ";
			String where="";
			String dayInt = null;
			if (is_multi_timezone.equals("true")) {
				String preDay = DateUtil.getFewDaysAgoString(day,-1);
				preDay = preDay.replaceAll("-","");
				String afterDay = DateUtil.getFewDaysAgoString(day, 1);			
				afterDay = afterDay.replaceAll("-","");
				
				long beginInt =  TimeUtil.strToTimestamp(day+" "+"00:00:00", timezone);
				long endInt = TimeUtil.strToTimestamp(day+" "+"23:59:59", timezone);
				
				// The placeholders take the day and the timezone, so slot 0 starts at the day's
				// beginning shifted by (timezone-8) hours. Adding 150 seconds before dividing by
				// 300 assigns each event to the nearest five-minute mark.
				sql = sql+" floor((eventtime- unix_timestamp(?)-28800+?*3600+150)/300) as quantum ";
				where = " logday >=" + preDay +" and logday <="+afterDay+" and eventtime >="+beginInt+" and eventtime <="+endInt+" ";
			} else {
				dayInt = day.replaceAll("-","");
				// Slot boundaries sit 150 seconds before each five-minute mark: an event at
				// 00:02:29 gives floor(299/300) = 0, and one at 00:02:30 gives slot 1.
				long zeroTime = DateUtil.getDay(day).getTime()/1000 -150;
				
				sql = sql+" floor((unix_timestamp(logtime)- "+zeroTime+")/300) as quantum ";
				where = " logday = ? "; 
			}
			// 288 slots of five minutes cover 24 hours, so the filter drops slots past the end of
			// the day.
			sql = sql + " from realtime_onlinenum where "+ where +")a " +
					 "group by serverid, channelid, quantum)a where a.quantum <288 group by serverid, quantum";
			
			pq = getMysqlReadStatement(sql);
			// dayInt is null only in multi-timezone mode, whose two placeholders are the day and
			// the timezone; otherwise the single placeholder is the logday.
			if (dayInt == null) {
				pq.setString(1, day);
				pq.setString(2, timezone);
			} else {
				pq.setString(1, dayInt);
			}
			rs = pq.executeQuery();
			
			sql = "insert ignore into realtime_onlinenum_by_quantum (day,timezone,quantum,serverid,channelid,platformid,onlinenum) values (?,?,?,?,'0','0',?)";
			ps = getMysqlStatement(sql);
			delete(ps,pa,rsa,day,timezone);
			
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
                // 参数的获取
				String serverId = rs.getString(1);
				String quantumTime = formatQuantum(rs.getLong(2));
				Long onlineNum = rs.getLong(3);
			
				ps.setTimestamp(1, time);
				ps.setString(2, timezone);
				ps.setString(3, quantumTime);
				ps.setString(4, serverId);
				ps.setLong(5, onlineNum);
				ps.addBatch();
			}
			ps.executeBatch();
			
			ps.getConnection().commit();
	
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally  {
			closeAllConnection(ps,pq,pa,rs,rsa);
		}
	}
	
	/**
	 * Reads the largest stored slot text for the day and timezone. It then deletes the per-server
	 * rows at that slot and at the slot DateUtil.getHourMinute derives from it with step 5, so
	 * those slots are recomputed while earlier slots keep their stored rows. When no row exists,
	 * max returns null and nothing is deleted.
	 */
	public void delete(PreparedStatement ps,PreparedStatement pa, ResultSet rsa, String day,String timezone) throws Exception {
		String day_delete = "";
		pa = getMysqlReadStatement("select max(quantum) from realtime_onlinenum_by_quantum where day = ? and timezone = ?");
		pa.setString(1, day);
		pa.setString(2, timezone);
    		rsa = pa.executeQuery();
    		// max returns a single row, so the loop leaves day_delete holding that one value.
    		while(rsa.next()) {
    			day_delete = rsa.getString(1);
    		}
    		if(day_delete != null && !day_delete.isEmpty()) {
    			String day_delete1 = DateUtil.getHourMinute(day_delete, 5); 
    			// The delete runs on the insert statement's connection, so the commit in
    			// selectAndInsertMysql covers it.
    			PreparedStatement pd = ps.getConnection().prepareStatement("delete from realtime_onlinenum_by_quantum where day = ? and timezone = ? and serverid != '0' and channelid = '0' and platformid = '0' and quantum in (?, ?)");
    			try {
    				pd.setString(1, day);
    				pd.setString(2, timezone);
    				pd.setString(3, day_delete);
    				pd.setString(4, day_delete1);
    				pd.executeUpdate();
    			} finally {
    				pd.close();
    			}
    		}
	}
	
	
	public static void main(String[] args) throws Exception {
		
		// The job runs only with exactly three arguments and a day that DateUtil can parse.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null)  {
			RealTimeOnlineNumByQuantum c = new RealTimeOnlineNumByQuantum();
			c.selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
