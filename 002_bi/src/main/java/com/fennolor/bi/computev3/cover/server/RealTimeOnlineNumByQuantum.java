/*
 * Rebuilds one day's per-server online-player counts in 5-minute slots for one timezone, at
 * channel 0 and platform 0. Each onlinenum reading is mapped to a rounded slot number from 0 to
 * 287. The latest reading per server, platform, channel and slot is kept, and these are summed per
 * server and slot. Each slot number is rendered as "HH:mm" before insertion. The day's old rows
 * for non-zero servers are deleted first, and all inserts are committed together.
 */
package com.fennolor.bi.computev3.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeOnlineNumByQuantum extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Two zeros prepended for left-padding before the last two characters are kept.
	 */
	private static final String Pad = "00";
	
	// 时区参数会直接拼入SQL，必须是数值
	private static String requireNumeric(String timezone) {
		new BigDecimal(timezone);
		return timezone;
	}
	
	/**
	 * Prefixes "00" and keeps the last two characters. 7 becomes "007" and then "07"; 45 becomes
	 * "0045" and then "45". Within the ranges used here (hours 0–23, minutes 0–55) this always
	 * gives two digits.
	 */
	private String formatPad(long num) {
		String ret = Pad + num;
		return ret.substring(ret.length() - 2);
	}
	
	// 5分钟一个时间段的序号转换为 HH:mm
	private String formatQuantum(long quantum) {
		// Turns the slot index into minutes since midnight. For example, slot 100 is 500 minutes,
		// which is 8 hours and 20 minutes, or "08:20".
		quantum *= 5;
		return formatPad(quantum / 60) + ":" + formatPad(quantum % 60);
	}
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
		// The timezone is multiplied into the slot arithmetic below, so it must be numeric before
		// it is concatenated.
		timezone = requireNumeric(timezone);
		TimeUtil timeUtil = new TimeUtil();	
		PreparedStatement insertMysql_ps = null;
		Statement s_bigDataCon = null;
		ResultSet rs_bigDataCon = null;
		String selectQuantum = null;
		String timeCondition = null;
			try{
				 /**
				  * 根据is_multi_timezone参数的不同设置不同的时间条件
				  * **/
				if(is_multi_timezone.equals("true")){
					// 提前一天和延后一天，xxxx-xx-dt，xxxx-xx-(dt+1)
					String yesterdayForOneLess = DateUtil.getFewDaysAgoString(day, -1);
					String tomorrowForOneMore = DateUtil.getFewDaysAgoString(day, 1);
					long startTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
					long endTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
					// Seconds from midnight, shifted by timezone*3600 to local time. Adding 150 (half
					// a slot) before dividing by 300 rounds to the nearest slot. For example,
					// 00:02:40 (160s) goes to slot 1.
					selectQuantum = " floor((eventtime- unix_timestamp('" + day + "','yyyy-MM-dd')+" +
							timezone+"*3600+150)/300) as quantum ";
					timeCondition = " dt >= '"+ yesterdayForOneLess +"' and dt <= '"+ tomorrowForOneMore 
								+ "' and eventtime >= "+ startTimestamp + " and eventtime <= "+ endTimestamp+" ";
				}else{
					// Same rounding as above, using the stored local logtime. For example,
					// 23:58:00 is 86280 s; adding 150 gives 86430, and dividing by 300 and
					// flooring gives slot 288.
					selectQuantum = " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('" + day + "', 'yyyy-MM-dd') + 150)/300) as quantum ";
					timeCondition = " dt = '"+ day + "' ";
				}
				String bigdataTablename = "onlinenum";
				// 从大数据库中取出数据
				s_bigDataCon = getBigDataStatement(statementId);
				// first_value ordered by logtime desc takes the last reading in each server,
				// platform, channel and slot, and distinct collapses the duplicate rows the window
				// produces. The outer sum adds platforms and channels per server. quantum < 288
				// drops slot 288, which holds readings rounded up past 23:57:30.
				rs_bigDataCon = s_bigDataCon.executeQuery("select serverid, quantum, sum(onlinenum) from ("
						+ "select distinct serverid, platform, channel, quantum, onlinenum from "
						+ "(select serverid, platform, channel, quantum, first_value(onlinenum) over "
						+ "(partition by serverid, platform, channel, quantum order by logtime desc)as onlinenum"
						+ " from (select serverid, platform, channel, onlinenum, logtime, " + selectQuantum + " from " 
						+ bigdataTablename + " where " + timeCondition +") a ) as a ) as a where a.quantum <288 group by serverid, quantum");
				insertMysql_ps = getMysqlStatement("insert into realtime_onlinenum_by_quantum "
						+ "(day,timezone,quantum,serverid,channelid,platformid,onlinenum) values (?,"+timezone+",?,?,0,0,?)");
				// The delete runs right away, before the inserts are batched, so a rerun replaces
				// the day's rows for this timezone.
				insertMysql_ps.execute("delete from realtime_onlinenum_by_quantum where day = '" 
						+ day + "' and timezone = "+timezone+" and channelid = 0 and platformid = 0 and serverid != 0");
				Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs_bigDataCon.next()) {
					String serverid = rs_bigDataCon.getString(1);
					// The slot number is stored as its "HH:mm" label, not as an integer.
					String format_quantum = formatQuantum(rs_bigDataCon.getLong(2));
					Long onlinenum = rs_bigDataCon.getLong(3);
					insertMysql_ps.setTimestamp(1, today);
					insertMysql_ps.setString(2, format_quantum);
					insertMysql_ps.setString(3, serverid);
					insertMysql_ps.setLong(4, onlinenum);
					insertMysql_ps.addBatch();
				}
				insertMysql_ps.executeBatch();
				insertMysql_ps.getConnection().commit();
				LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			}finally{
				this.closeAllConnection(insertMysql_ps, s_bigDataCon, rs_bigDataCon);
			}
	}
	
	/**
	 * Runs only with exactly three arguments (day, statementId, timezone) and a parseable day.
	 */
	public static void main(String[] args) throws Exception {
		/** 检查参数个数以及是不是正常的日期 **/
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new RealTimeOnlineNumByQuantum().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
