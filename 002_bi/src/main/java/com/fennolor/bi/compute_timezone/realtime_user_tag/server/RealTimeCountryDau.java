/*
 * Counts distinct active users from realtime_activeuser per server and tag over one local day in
 * the given timezone. It upserts the counts into realtime_dau_tag with channelid and platformid
 * '0'. Each row carries its server's latest activity time, rounded down to five minutes and
 * shifted by the timezone. Only tagged users are counted, because realtime_tag is inner-joined; a
 * rerun overwrites dau.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryDau extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	private final static String TABLE = "realtime_dau_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		PreparedStatement preparedStatement2 = null;
		ResultSet rs = null;
		// The logday bounds reach one day to each side of day, with dashes stripped; eventtime
		// then cuts the window to the exact local day.
		String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

		// Local start and end of day in timezone, compared against eventtime.
		long fDay = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long lDay = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select b.fiveMinute, a.serverid, a.tagvalue, a.nums from ");
			// force index makes MySQL read realtime_activeuser through activeuser_logday_index,
			// which matches the logday range filter; the slot subquery below does the same.
			sql.append("(select b.tagvalue, a.serverid, count(distinct a.userid) as nums from realtime_activeuser a force index(activeuser_logday_index) inner join realtime_tag b on a.userid=b.userid where a.logday >=").append(preDay).append(" and a.logday <=").append(nextDay).append(" and a.eventtime >=").append(fDay).append(" and a.eventtime <=").append(lDay);
			sql.append(" group by b.tagvalue, a.serverid)a inner join ");
			// The slot is per server: with timezone 8 the interval is zero, and the latest
			// eventtime is only floored to 300 seconds.
			sql.append("(select serverid, date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?");
			sql.append("-8)*60) minute) as fiveMinute from realtime_activeuser force index(activeuser_logday_index) where logday >=");
			sql.append(preDay).append(" and logday <=").append(nextDay).append(" and eventtime >=").append(fDay).append(" and eventtime <=").append(lDay);
			sql.append(" group by serverid)b on a.serverid = b.serverid" );

			// 搜索数据
			preparedStatement = getMysqlReadStatement(sql.toString());
			// The timezone fills the one placeholder, inside the interval arithmetic.
			preparedStatement.setString(1, timezone);

			rs = preparedStatement.executeQuery();

			// 插入数据库
			StringBuffer ins_source_sql = new StringBuffer();
			ins_source_sql.append("insert into ").append(TABLE);
			ins_source_sql.append(" (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?,?,?,?,'0','0',?,?) ");
			// A rerun for the same key replaces dau.
			ins_source_sql.append("ON DUPLICATE KEY UPDATE dau=VALUES(dau)");
			preparedStatement2 = getMysqlStatement(ins_source_sql.toString());
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

			String hour;
			while (rs.next()) {
				preparedStatement2.setTimestamp(1, ts);
				preparedStatement2.setString(2, timezone);
				// Characters 11 to 15 of yyyy-MM-dd HH:mm:ss are HH:mm, e.g. 08:40 from a value
				// ending in 08:40:00.
				hour = rs.getString(1).substring(11, 16);
				preparedStatement2.setString(3, hour);
				preparedStatement2.setString(4, rs.getString(2));
				// A null tag column is stored as Unknown.
				preparedStatement2.setString(5, rs.getString(3) == null ? "Unknown" : rs.getString(3));
				preparedStatement2.setInt(6, rs.getInt(4));
				preparedStatement2.addBatch();
			}
			preparedStatement2.executeBatch();
			// The batch is committed on the statement's connection.
			preparedStatement2.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			closeAllConnection(preparedStatement, preparedStatement2, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		// main runs only with exactly three arguments and a day that DateUtil.getDay parses.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryDau().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
