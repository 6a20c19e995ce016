/*
 * Counts distinct paying users per hour, server and user tag for one day and timezone, and writes
 * them to realtime_addcash_user_tag_by_hour. The select runs first. The day's per-server rows are
 * then deleted on the insert connection, and the fresh rows are inserted in one batch and
 * committed. The is_multi_timezone flag decides whether the hour comes from a shifted eventtime or
 * from logtime.
 */
package com.fennolor.bi.computev3.realtime_user_tag.server;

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
 * realtime_addcash_user_tag_by_hour
 *
 */
public class RealTimeCountryAddCashUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user_tag_by_hour";

	/**
	 * Counts distinct paying users per hour, server and tag and rewrites all of the day's server
	 * rows, replacing them instead of upserting.
	 */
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

				// The eventtime is moved by (timezone − 8) × 60 minutes and then characters 12–13
				// of yyyy-MM-dd HH:mm:ss are taken. That gives the two-digit hour, so 23:40
				// becomes 23.
				timeZone = " substring(date_add(FROM_UNIXTIME(a.eventtime),interval ((?-8)*60) minute),12,2) as hour ";
				timeZoneArgs.add(timezone);

				where = " a.logday >= ? and a.logday <= ? and a.eventtime >="
						+ startTime + " and a.eventtime <=" + endTime + " ";
				whereArgs.add(startlogday);
				whereArgs.add(endlogday);
			} else {
				String logday = day.replaceAll("-", "");

				// Plain mode takes the hour straight from logtime with no shift and needs no
				// timezone binding.
				timeZone = " substring(a.logtime,12,2) as hour ";

				where = " a.logday = ? ";
				whereArgs.add(logday);
			}

			// The left join keeps users with no realtime_tag row, grouped under a null tagvalue. A
			// user with several tags is counted once under each.
			String sql = "select "+ timeZone +", a.serverid, t.tagvalue, count(distinct a.userid) from realtime_addcash a left join realtime_tag t on a.userid = t.userid "
					+ "where " + where + " group by hour, a.serverid, t.tagvalue";

			selectMysqlPs = getMysqlReadStatement(sql);
			// The hour expression comes before where in the SQL, so the timezone binds first. That
			// gives three strings (timezone, start, end) in multi mode and one (logday) otherwise.
			List<String> selectArgs = new ArrayList<>(timeZoneArgs);
			selectArgs.addAll(whereArgs);
			for (int i = 0; i < selectArgs.size(); i++) {
				selectMysqlPs.setString(i + 1, selectArgs.get(i));
			}
			rs = selectMysqlPs.executeQuery();

			insertMysqlPs = getMysqlStatement("insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values (?,?,?,?,0,0,?,?)");

			// 先删除当天已有的服务器数据再重新写入
			try (PreparedStatement deleteMysqlPs = insertMysqlPs.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and channelid = 0 and platformid = 0 and serverid != 0")) {
				deleteMysqlPs.setString(1, day);
				deleteMysqlPs.setString(2, timezone);
				deleteMysqlPs.executeUpdate();
			}
			
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				insertMysqlPs.setTimestamp(1, ts);
				insertMysqlPs.setString(2, timezone);
				// getInt turns the two-digit hour string into a number, so "07" is stored as 7.
				insertMysqlPs.setInt(3, rs.getInt(1));
				insertMysqlPs.setInt(4, rs.getInt(2));
				// Unlike the five-minute tasks, a null tagvalue is written as null, not replaced
				// with a label.
				insertMysqlPs.setString(5, rs.getString(3));
				insertMysqlPs.setInt(6, rs.getInt(4));
				insertMysqlPs.addBatch();
			}
			// No duplicate-key clause is needed here because the matching rows were deleted just
			// before.
			insertMysqlPs.executeBatch();
			insertMysqlPs.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectMysqlPs, insertMysqlPs, rs);
		}
	}

	public static void main(String[] args) throws Exception {

		// Runs only with exactly three arguments and a day DateUtil.getDay accepts as non-null.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryAddCashUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
