/*
 * Counts distinct active users per tag value for one day and timezone and upserts the counts into
 * realtime_dau_tag with serverid, channelid and platformid fixed at 0. The SQL is assembled from
 * an optional exclusion join and a time filter chosen by is_multi_timezone, whose bind values are
 * kept in lists and replayed in placeholder order. Every result row is stamped with one shared
 * five-minute bucket, the latest across all filtered activity.
 */
package com.fennolor.bi.computev3.realtime_user_tag.all;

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
 * 全量DAU
 * 
 */
public class RealTimeCountryDau extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_dau_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insertMysqlPs = null;
		PreparedStatement selectMysqlPs = null;
		ResultSet rs = null;
		try {

			String sqlCond = "";
			String sqlCond2 = "";

			// With remove_userid "true", the left join plus the "is null" test drops users holding
			// a usertype 1 removal row dated on or after mOpenDate.
			if (remove_userid != null && remove_userid.equals("true")) {
				// 剔除内部号
				sqlCond = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate
						+ "' and c.usertype = 1 ";
				sqlCond2 = " and c.userid is null ";
			}

			String timeZone = "";
			String where = "";
			List<String> timeZoneArgs = new ArrayList<>();
			List<String> whereArgs = new ArrayList<>();
			if (is_multi_timezone.equals("true")) {
				String startlogday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String endlogday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

				// floor(x/300)*300 drops to the five-minute boundary, e.g. 1000 becomes 900; the
				// interval then shifts by (timezone-8) hours, so timezone "0" moves it back 480
				// minutes.
				timeZone = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?"
						+ "-8)*60) minute) as fiveMinute ";
				timeZoneArgs.add(timezone);

				where = " a.logday >= ? and a.logday <= ? and a.eventtime >="
						+ startTime + " and a.eventtime <=" + endTime + " ";
				whereArgs.add(startlogday);
				whereArgs.add(endlogday);
			} else {
				String logday = day.replaceAll("-", "");

				timeZone = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) ";

				where = " a.logday = ? ";
				whereArgs.add(logday);
			}

			String sql = "select (select " + timeZone + " from realtime_activeuser a force index(activeuser_logday_index) where " + where + ") as fiveminute, tagvalue, "
					+ "count(distinct a.userid) as nums from realtime_activeuser a force index(activeuser_logday_index) "
					+ "inner join realtime_tag b on a.userid=b.userid" + sqlCond + " where " + where + sqlCond2
					+ " group by b.tagvalue";

			selectMysqlPs = getMysqlReadStatement(sql);
			// Placeholder order is the subquery's timezone, then the subquery's where values, then
			// the outer where values; with a single timezone only logday is bound, twice.
			List<String> selectArgs = new ArrayList<>(timeZoneArgs);
			selectArgs.addAll(whereArgs);
			selectArgs.addAll(whereArgs);
			for (int i = 0; i < selectArgs.size(); i++) {
				selectMysqlPs.setString(i + 1, selectArgs.get(i));
			}
			rs = selectMysqlPs.executeQuery();

			// On a key collision only dau is replaced, so a rerun overwrites earlier counts
			// instead of adding rows.
			insertMysqlPs = getMysqlStatement(
					"insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?,?,?,0,0,0,?,?) ON DUPLICATE KEY UPDATE dau=VALUES(dau)");

			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				insertMysqlPs.setTimestamp(1, ts);
				insertMysqlPs.setString(2, timezone);
				// 将getString转为分钟
				insertMysqlPs.setString(3, rs.getString(1).substring(11, 16));
				insertMysqlPs.setString(4, rs.getString(2) == null ? "Unknown" : rs.getString(2));
				insertMysqlPs.setInt(5, rs.getInt(3));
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

		// Exactly three arguments are needed and the first must parse via DateUtil.getDay;
		// otherwise nothing runs.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryDau().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
