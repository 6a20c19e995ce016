/*
 * Sums per-channel online counts over five-minute slots of one day and writes them, labelled
 * "HH:mm", into realtime_onlinenum_by_quantum. The query assigns each onlinenum reading to its
 * nearest slot and keeps the latest reading per server, platform, channel and slot. Those readings
 * are then summed per channel, and formatQuantum turns slot numbers into labels as the rows are
 * batched. The day's channel-level rows are deleted first, and everything is committed once.
 */
package com.fennolor.bi.computev3.cover.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores per-channel online counts in 5-minute slots, using the last reading of each
 * server/platform/channel in a slot.
 */
public class RealTimeOnlineNumByQuantum extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeOnlineNumByQuantum test = new RealTimeOnlineNumByQuantum();
			test.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

	private final static String Pad = "00";

	/**
	 * Prefixes "00" and keeps the last two characters, so 5 becomes "05" and 12 stays "12".
	 */
	private String formatPad(long num) {
		String s = Pad + num;
		return s.substring(s.length() - 2);
	}

	/**
	 * A slot number counts five-minute steps from midnight: 14 is 70 minutes and gives "01:10",
	 * and 287 gives "23:55".
	 */
	private String formatQuantum(long quantum) {
		long num = quantum * 5;// 分钟
		long hour = num / 60;
		long min = num % 60;
		StringBuilder t = new StringBuilder();
		t.append(formatPad(hour));
		t.append(":");
		t.append(formatPad(min));
		return t.toString();
	}

	@Override
	public void selectAndInsertMysql(String day, String statementID, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementID, timezone);
		TimeUtil t = new TimeUtil();
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		// Adding 150 seconds before dividing by 300 rounds to the nearest slot. 13:07:42 is 47262
		// s after midnight, and (47262+150)/300 floors to 158, which is labelled 13:10.
		try {
			// 按最近的5分钟时间段划分
			String quantum = " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('" + day
					+ "', 'yyyy-MM-dd') + 150)/300) as quantum ";
			String condition = " dt = '" + day + "' ";
			// In multi-timezone mode eventtime is moved by timezone*3600 seconds before it is
			// measured from the day's midnight, for example 28800 for timezone 8.
			if (is_multi_timezone.equals("true")) {
				String beforeDay = DateUtil.getFewDaysAgoString(day, -1);
				String afterDay = DateUtil.getFewDaysAgoString(day, 1);
				long startTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

				// 按最近的5分钟时间段划分
				quantum = " floor((eventtime- unix_timestamp('" + day + "','yyyy-MM-dd')+" + timezone
						+ "*3600+150)/300) as quantum ";
				condition = " dt >= '" + beforeDay + "' and dt <= '" + afterDay + "' and eventtime >= " + startTimestamp
						+ " and eventtime <= " + endTimestamp + " ";
			}
			stmt = getBigDataStatement(statementID);
			// first_value ordered by logtime desc gives every row of a
			// server/platform/channel/slot group that group's latest reading, and distinct
			// collapses the group to one row before the per-channel sum. quantum < 288 drops
			// readings from 23:57:30 on, which round to slot 288, one past the day's last slot.
			resultSet = stmt.executeQuery(
					"select channel, quantum, sum(onlinenum) from (select distinct serverid, platform, channel, quantum, onlinenum from (select serverid, platform, channel, quantum, " +
							"first_value(onlinenum) over (partition by serverid, platform, channel, quantum order by logtime desc)as onlinenum from " +
							"(select serverid, platform, channel, onlinenum, logtime, " + quantum + " from onlinenum where " + condition + ") a ) as a ) as a " +
							"where a.quantum <288 group by channel, quantum");

			// serverid and platformid are literal 0, so the placeholders are day, slot label,
			// channelid and online count.
			pstmt = getMysqlStatement(
					"insert into realtime_onlinenum_by_quantum (day,timezone,quantum,serverid,channelid,platformid,onlinenum) values (?,"+timezone+",?,0,?,0,?)");
			pstmt.execute("delete from realtime_onlinenum_by_quantum where day = '" + day + "' and timezone = "+timezone+" and serverid = 0 and channelid != 0 and platformid = 0");
			Timestamp mDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				String channel = resultSet.getString(1);
				// Each slot number becomes its "HH:mm" label here, for example 158 becomes
				// "13:10".
				String quantumTime = formatQuantum(resultSet.getLong(2));
				Long onlinenum = resultSet.getLong(3);
				pstmt.setTimestamp(1, mDay);
				pstmt.setString(2, quantumTime);
				pstmt.setString(3, channel);
				pstmt.setLong(4, onlinenum);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.getConnection().commit();

			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(pstmt, stmt, resultSet);
		}
	}
}
