/*
 * Counts distinct paying users from realtime_addcash per user tag value and channel for one day
 * and timezone, and upserts them into realtime_addcash_user_tag. A per-(tag, channel) count is
 * joined to a per-channel latest five-minute bucket, both read with the same time filter chosen by
 * is_multi_timezone. Rows in channel '0' are left out of the counts, so only rows with a real
 * channel are written, with serverid and platformid at 0.
 */
package com.fennolor.bi.computev3.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * realtime_addcash_user_tag
 *
 */
public class RealTimeCountryAddCashUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insertMysqlPs = null;
		PreparedStatement selectMysqlPs = null;
		ResultSet rs = null;
		try {

			String timeZone = "";
			String where = "";
			List<String> timeZoneArgs = new ArrayList<>();
			List<String> whereArgs = new ArrayList<>();
			if (is_multi_timezone.equals("true")) {
				String startlogday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String endlogday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

				// The bucket is the latest eventtime rounded down to 300 seconds, then shifted by
				// (timezone-8) hours; timezone "5" moves it back 180 minutes.
				timeZone = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?"
						+ "-8)*60) minute) as fiveMinute ";
				timeZoneArgs.add(timezone);

				where = " a.logday >= ? and a.logday <= ? and a.eventtime >="
						+ startTime + " and a.eventtime <=" + endTime + " ";
				whereArgs.add(startlogday);
				whereArgs.add(endlogday);
			} else {
				String logday = day.replaceAll("-", "");

				timeZone = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";

				where = " a.logday = ? ";
				whereArgs.add(logday);
			}

			String sql = "select b.fiveMinute, a.channelid, a.tagvalue, a.nums from (select b.tagvalue, a.channelid, "
					+ "count(distinct a.userid) as nums from realtime_addcash a "
					+ "inner join realtime_tag b on a.userid=b.userid "
					+ "where " + where + " and a.channelid != '0' group by b.tagvalue, a.channelid)a inner join (select channelid, " + timeZone
					+ " from realtime_addcash a where " + where + " group by channelid)b on a.channelid = b.channelid";

			selectMysqlPs = getMysqlReadStatement(sql);
			// Bind order follows the text: a's where values, b's timezone, then b's where values.
			List<String> selectArgs = new ArrayList<>(whereArgs);
			selectArgs.addAll(timeZoneArgs);
			selectArgs.addAll(whereArgs);
			for (int i = 0; i < selectArgs.size(); i++) {
				selectMysqlPs.setString(i + 1, selectArgs.get(i));
			}
			rs = selectMysqlPs.executeQuery();

			insertMysqlPs = getMysqlStatement("insert into " + TABLE
					+ " (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values (?,?,?,0,?,0,?,?) ON DUPLICATE KEY UPDATE addcash_user=VALUES(addcash_user)");

			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				insertMysqlPs.setTimestamp(1, ts);
				insertMysqlPs.setString(2, timezone);
				// 将getString转为分钟
				insertMysqlPs.setString(3, rs.getString(1).substring(11, 16));
				insertMysqlPs.setInt(4, rs.getInt(2));
				// Missing tags are stored as "UnknownUser", not "Unknown" as in the device table.
				insertMysqlPs.setString(5, rs.getString(3) == null ? "UnknownUser" : rs.getString(3));
				insertMysqlPs.setInt(6, rs.getInt(4));
				insertMysqlPs.addBatch();
			}
			insertMysqlPs.executeBatch();
			insertMysqlPs.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectMysqlPs, insertMysqlPs, rs);
		}
	}

	public static void main(String[] args) throws Exception {

		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryAddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
