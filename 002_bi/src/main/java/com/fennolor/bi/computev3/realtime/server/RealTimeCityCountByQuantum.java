/*
 * Builds, for one day, a per-server city count for each of the 288 five-minute quanta and fills
 * realtime_citycount_by_quantum. The query gives each quantum a number rounded to the nearest
 * five-minute mark and keeps values below 288. formatQuantum turns that number into an "HH:mm"
 * label through formatPad. Rows go out in one insert-ignore batch that is then committed, with no
 * delete and no timezone column.
 */
package com.fennolor.bi.computev3.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCityCountByQuantum extends SQLBase{
	private static final String TABLE = "realtime_citycount_by_quantum";
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Prefixes the value with the inherited Pads entry at the index equal to that value, so the
	 * value must be a valid index. Here it is called only with hours 0 to 23 and minutes 0 to 55.
	 */
	private static String formatPad(long quantum){
		return Pads[(int)quantum] + quantum;
	}
	/**
	 * Each quantum is five minutes. Quantum 127 gives 635 minutes, which is hour 10 and minute 35.
	 */
	private String formatQuantum(long quantum){
		long time = quantum*5;
		return formatPad(time/60) + ":" + formatPad(time%60);
	}
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		// The timezone argument is neither logged nor stored in this table.
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil tu = new TimeUtil();
	
		PreparedStatement ins = null;
		PreparedStatement sel = null;
		ResultSet res = null;
		try{		
			String timeSql, quantumStr;
			// In this mode, rows of the neighbouring logdays are read and cut to day's eventtime
			// range in timezone.
			if (is_multi_timezone.equals("true")) {
				String beginDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String endDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

				long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

				timeSql = " logday >=" + beginDayStr + " and logday <=" + endDayStr + " and eventtime >=" + beginTimestamp + " and eventtime <=" + endTimestamp + " ";
				// The quantum is measured from unix_timestamp(day) shifted by (timezone - 8)
				// hours. Adding 150, half a slot, before dividing by 300 rounds to the nearest
				// mark, so an offset of 149 seconds gives 0 and 150 gives 1.
				quantumStr = " floor((eventtime- unix_timestamp('" + day + "')-28800+" + timezone + "*3600+150)/300) as quantum ";
			} else {
				String dayStr = day.replaceAll("-", "");
				// Subtracting 150 from midnight gives the same half-slot rounding on logtime.
				// 00:02:30 yields (150+150)/300 = 1, shown as "00:05".
				long afterCurrentDayTimestamp = DateUtil.getDay(day).getTime() / 1000 - 150;

				timeSql = " logday = " + dayStr + " ";
				quantumStr = " floor((unix_timestamp(logtime)- " + afterCurrentDayTimestamp + ")/300) as quantum ";
			}

			// 按分服、渠道、时段取最大城市数，再按分服和时段求和
			String sql = "select serverid,quantum,sum(num) from ( " +
							"select serverid,channelid,max(citycount) as num, " + quantumStr +
								"from realtime_citycount " +
									"where " + timeSql + 
									"group by serverid,channelid,quantum) as a " +
								"where a.quantum <288 group by serverid,quantum;";
			// The quantum < 288 condition drops times that round up to the next midnight. For
			// example, 23:57:30 gives (86250+150)/300 = 288 and is excluded, while 23:57:29 gives
			// 287, shown as "23:55".
			sel = getMysqlReadStatement(sql);
			res = sel.executeQuery();
			// insert ignore：已存在的行保持不变
			ins = getMysqlStatement("insert ignore into " + TABLE + " (day,quantum,serverid,channelid,platformid,citycount) values (?,?,?,0,0,?)");
			// Every row is stamped with midnight of day as returned by DateUtil.getDay.
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while(res.next()){
				int serverid = res.getInt(1);
				// The rounded quantum number from the query becomes its "HH:mm" label here.
				String quantum = formatQuantum(res.getLong(2));
				Long citycount = res.getLong(3);
					
				ins.setTimestamp(1, ts);
				ins.setString(2, quantum);
				ins.setInt(3, serverid);
				ins.setLong(4, citycount);
				ins.addBatch();
			}
			// The batch holds only inserts, and the commit goes through the statement's
			// connection.
			ins.executeBatch();
			ins.getConnection().commit();
			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
		}finally{
			closeAllConnection(sel, ins, res);
		}
	}
	public static void main(String[] args) throws Exception {
		// Three arguments with a valid day are needed, otherwise main does nothing.
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}
		new RealTimeCityCountByQuantum().selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
