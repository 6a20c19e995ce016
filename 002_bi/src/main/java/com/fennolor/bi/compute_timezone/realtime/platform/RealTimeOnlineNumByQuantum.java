/*
 * Builds, for one day in a given timezone, the online count in each five-minute slot per platform,
 * and rewrites those rows in realtime_onlinenum_by_quantum. The query takes the peak num for each
 * server, platform and channel within a slot, then sums those peaks per platform. formatQuantum
 * turns each slot number into an "HH:MM" label for the insert. The inserts are batched behind a
 * delete and committed.
 */
package com.fennolor.bi.compute_timezone.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeOnlineNumByQuantum extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_onlinenum_by_quantum";

	private static void requireNumericTimezone(String timezone) {
		new BigDecimal(timezone);
	}
	
	/**
	 * Prepends the Pads entry indexed by the value itself, so every value passed must be a valid
	 * index into Pads. formatQuantum passes hours up to 23 and minutes up to 55.
	 */
	private String formatPad(long quantum) {
		return Pads[(int)quantum] + quantum;
	}
	
	/**
	 * Turns the quantum into "HH:MM": quantum*5 is minutes since midnight, split into hours and
	 * minutes. E.g. quantum 150 gives 750, so "12:30".
	 */
	private String formatQuantum(long quantum) {
		// quantum 每5分钟一个区间(0-287)
		long minutes = quantum*5;
		String hourStr = formatPad(minutes/60);
		String minuteStr = formatPad(minutes % 60);
		String time = hourStr + ":" + minuteStr;
		return time;
	}

	@Override
	public void selectAndInsertMysql(String day, String whichStatementForSpark, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, whichStatementForSpark, timezone);
		requireNumericTimezone(timezone);
		TimeUtil util = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement st = null;
		ResultSet sourceRs = null;
		String logdayStart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String logdayEnd = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
		long eventtimeStart = TimeUtil.strToTimestamp(day + " 00:00:00",
				timezone);
		long eventtimeEnd = TimeUtil.strToTimestamp(day + " 23:59:59",
				timezone);

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select platform,quantum,sum(num) from ( ");
			// The slot is floor((offset + 150) / 300), where offset is eventtime minus
			// unix_timestamp(day), shifted by (timezone-8) hours. The +150 rounds to the nearest
			// slot, so offset 149 gives slot 0 and offset 450 gives slot 2.
			sb.append("select serverid,platform,channelid,max(num) as num,floor((eventtime- unix_timestamp('"+day+"')-28800+"
					+timezone+"*3600+150)/300) as quantum ");
			sb.append("from realtime_onlinenum where logday >= "+logdayStart+" and logday <= "+logdayEnd+" ");
			sb.append("and eventtime >= "+eventtimeStart+" and eventtime <= "+eventtimeEnd+" ");
			// The filter keeps slots 0 to 287 only, dropping any that round past the day's last
			// slot.
			sb.append("group by serverid,platform,channelid,quantum) as a where a.quantum < 288 group by platform,quantum");
			
			st = this.getMysqlReadStatement(sb.toString());
			sourceRs = st.executeQuery();
			String insertSql = "insert into " + TABLE + " (day,timezone,quantum,serverid,channelid," + 
					"platformid,onlinenum) values (?,"+timezone+",?,'0','0',?,?)";
			ps = this.getMysqlStatement(insertSql);

			String deleteSql = "delete from " + TABLE + " where day = '"
				+ day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'" ;
			// Queued before the inserts so a rerun replaces this day's per-platform rows; rows
			// with platformid '0' stay.
			ps.addBatch(deleteSql);

			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (sourceRs.next()) {
				String factory = sourceRs.getString(1);
				// The slot number is stored as its "HH:MM" label in the quantum column.
				String itemId = formatQuantum(sourceRs.getLong(2));
				Long num = sourceRs.getLong(3);
				ps.setTimestamp(1, sqlDay);
				ps.setString(2, itemId);
				ps.setString(3, factory);
				ps.setLong(4, num);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			this.closeAllConnection(st, ps, sourceRs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Returns quietly unless exactly three arguments are given and the day parses.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeOnlineNumByQuantum obj = new RealTimeOnlineNumByQuantum();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}
		
}
