/*
 * Builds per-server online counts for one day in 5-minute slots and rewrites them into
 * realtime_onlinenum_by_quantum. selectAndInsertMysql validates the day and timezone, then reads
 * realtime_onlinenum with SQL that maps each log row to a slot index and keeps, per server and
 * slot, the number from the earliest logged row. It then batches a delete of the day's per-server
 * rows ahead of one insert per result row, and commits. formatQuantum turns each slot index into
 * the stored time text. The is_multi_timezone setting decides whether slots come from eventtime
 * within the local day or from logtime within one logday.
 */
package com.fennolor.bi.computev3.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Online player count per 5-minute slot of the given day, per server, 288 slots from 00:00 to
 * 23:55.
 */
public class RealTimeOnlineNumByQuantum extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_onlinenum_by_quantum";

	/**
	 * Prefixes i with the Pads entry at index i, so i has to lie within that array's range.
	 */
	private String formatPad(long i) {
		return Pads[(int)i] + i;
	}

	// quantum index of 5 minutes -> "hh:mm"
	private String formatQuantum(long index) {
		// Slot index times 5 gives minutes since midnight; m is whole hours and s the leftover
		// minutes, e.g. index 17 gives 85, so m is 1 and s is 25.
		long quan = index * 5;
		long m = quan / 60;
		long s = quan % 60;
		return formatPad(m) + ":" + formatPad(s);
	}

	/**
	 * Both values are concatenated into SQL text below. A timezone that is not a number fails
	 * parseDouble, and a day is rejected if java.sql.Date cannot parse it or if it does not print
	 * back unchanged as yyyy-mm-dd (unpadded month or day, or a day past the end of its month).
	 */
	private static void validateArgs(String day, String timezone) {
		Double.parseDouble(timezone);
		if (!java.sql.Date.valueOf(day).toString().equals(day)) {
			throw new IllegalArgumentException("invalid day: " + day);
		}
	}
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		validateArgs(day, timezone);
		TimeUtil time = new TimeUtil();
		String sql = "";
		String insert_sql = "";
		
		PreparedStatement mysqlread = null;
		PreparedStatement mysqlstmt = null;
		ResultSet rs = null;
		try {
			if (is_multi_timezone.equals("true")) {
				// The local day can reach into the neighbouring logday partitions, so the logday
				// range spans one day either side while the eventtime bounds cut it to the local
				// day.
				String pastday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String nextday = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
				long starttimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endtimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// Adding 150 before dividing by 300 rounds to the nearest slot: an event 149 s
				// past the reference point lands in slot 0, one at 150 s in slot 1. The
				// earliest-logtime num per server and slot is kept, and slots from 288 up, the
				// last half slot of the day, are dropped.
				sql = "select serverid, quantum, sum(num) from ("
						+ "select serverid, quantum, "
						+ "substring_index(group_concat(distinct num order by logtime),',',1) as num from (" 
						+ "select serverid, num, logtime, floor((eventtime- unix_timestamp('" + day + "')-28800+" + timezone + "*3600+150)/300) as quantum from realtime_onlinenum where logday >=" + pastday + " and logday <=" + nextday + " and eventtime >=" + starttimestamp + " and eventtime <=" + endtimestamp + " "
						+ ")a group by serverid, quantum)b where b.quantum <288 group by serverid, quantum";
			} else {
				String nonmultitime_day = day.replaceAll("-", "");
				// Midnight of day in epoch seconds, minus 150 for the same half-slot rounding as
				// in the other branch.
				long timestamp = DateUtil.getDay(day).getTime() / 1000 - 150;
				sql = "select serverid, quantum, sum(num) from ("
						+ "select serverid, quantum, "
						+ "substring_index(group_concat(distinct num order by logtime),',',1) as num from ("
						+ "select serverid, num, logtime, floor((unix_timestamp(logtime)- " + timestamp + ")/300) as quantum from realtime_onlinenum where logday = " + nonmultitime_day + " "
						+ ")a group by serverid, quantum)b where b.quantum <288 group by serverid, quantum";
			}
			mysqlread = getMysqlReadStatement(sql);
			rs = mysqlread.executeQuery();

			insert_sql = "insert into " + TABLE
					+ " (day,timezone,quantum,serverid,channelid,platformid,onlinenum)"
					+ " values (?," + timezone + ",?,?,0,0,?)";
			mysqlstmt = getMysqlStatement(insert_sql);
			String delete_sql = "delete from " + TABLE
					+ " where day = '" + day + "' and timezone = " + timezone + ""
					+ " and channelid = 0 and platformid = 0 and serverid != 0";
			// The delete goes first in the batch, so a rerun for the same day and timezone
			// replaces the per-server rows instead of adding to them.
			mysqlstmt.addBatch(delete_sql);
			Timestamp Tday = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				// Result columns are server, quantum, sum, so the quantum is read from column 2 and
				// written to parameter 2.
				String quan = formatQuantum(rs.getLong(2));
				mysqlstmt.setTimestamp(1, Tday);
				mysqlstmt.setString(2, quan);
				mysqlstmt.setInt(3, rs.getInt(1));
				mysqlstmt.setLong(4, rs.getLong(3));
				mysqlstmt.addBatch();
			}
			mysqlstmt.executeBatch();
			mysqlstmt.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlread, mysqlstmt, rs);
		}
	}

	static public void main(String[] argv) throws Exception {
		// Runs only with three arguments and a day DateUtil.getDay can parse; otherwise it returns
		// silently.
		if (argv.length == 3) {
			Date day = DateUtil.getDay(argv[0]);
			if (day != null) {
				new RealTimeOnlineNumByQuantum().selectAndInsertMysql(argv[0], argv[1], argv[2]);
			}
		}
	}
}
