/*
 * Counts, for one local day in the given timezone, how many distinct tagged users on each server
 * made a payment with cashadd above zero. It writes one row per server and tag into
 * realtime_addcash_user_tag. The read query joins these counts to each server's latest payment
 * time, rounded down to five minutes, so all rows of one server carry the same HH:mm slot. Writes
 * use channelid and platformid '0' and overwrite on a duplicate key, so a rerun replaces the
 * counts; statementId is only logged.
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

public class RealTimeCountryAddCashUser extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	private final static String TABLE = "realtime_addcash_user_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		PreparedStatement preparedStatement2 = null;
		ResultSet rs = null;
		// logday is only a coarse filter reaching one day to each side of day, with dashes
		// stripped; the exact local-day cut is made on eventtime with fDay and lDay.
		String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

		// fDay and lDay are the first and last second of day in timezone, in the unit compared
		// against eventtime, which the query passes to from_unixtime.
		long fDay = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long lDay = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select b.fiveMinute, a.serverid, a.tagvalue, a.nums from ");
			sql.append("(select b.tagvalue, a.serverid, count(distinct a.userid) as nums from realtime_addcash a inner join realtime_tag b on a.userid=b.userid where a.logday >=").append(preDay).append(" and a.logday <=").append(nextDay).append(" and a.eventtime >=").append(fDay).append(" and a.eventtime <=").append(lDay).append(" and a.cashadd > 0");
			sql.append(" group by b.tagvalue, a.serverid)a inner join ");
			// Latest payment event is floored to 300 seconds, e.g. 1000 becomes 900, then shifted by
			// (timezone - 8) hours; the shift assumes the database session renders times at offset
			// 8.
			sql.append("(select serverid, date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?");
			sql.append("-8)*60) minute) as fiveMinute from realtime_addcash where logday >=").append(preDay).append(" and logday <=").append(nextDay).append(" and eventtime >=").append(fDay).append(" and eventtime <=").append(lDay).append(" and cashadd > 0");
			sql.append(" group by serverid)b on a.serverid = b.serverid" );

			// 搜索数据
			preparedStatement = getMysqlReadStatement(sql.toString());
			// The only placeholder is the timezone inside the interval, and MySQL turns the string
			// into a number: for example "9" gives (9-8)*60 = 60 minutes added.
			preparedStatement.setString(1, timezone);

			rs = preparedStatement.executeQuery();

			// 插入数据库
			StringBuffer ins_source_sql = new StringBuffer();
			ins_source_sql.append("insert into ").append(TABLE);
			ins_source_sql.append(" (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values (?,?,?,?,'0','0',?,?) ");
			// A rerun for the same key replaces addcash_user instead of adding a second row.
			ins_source_sql.append("ON DUPLICATE KEY UPDATE addcash_user=VALUES(addcash_user)");
			preparedStatement2 = getMysqlStatement(ins_source_sql.toString());
			// Every row gets the same day value: midnight of day from DateUtil.getDay.
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

			String hour;
			while (rs.next()) {
				preparedStatement2.setTimestamp(1, ts);
				preparedStatement2.setString(2, timezone);
				// fiveMinute renders as yyyy-MM-dd HH:mm:ss, so characters 11 to 15 are the clock
				// time; a value ending in 13:05:00 yields 13:05.
				hour = rs.getString(1).substring(11, 16);
				preparedStatement2.setString(3, hour);
				preparedStatement2.setString(4, rs.getString(2));
				// The tag comes through an inner join, so only a null column value reaches this
				// branch; it is stored as Unknown.
				preparedStatement2.setString(5, rs.getString(3) == null ? "Unknown" : rs.getString(3));
				preparedStatement2.setInt(6, rs.getInt(4));
				preparedStatement2.addBatch();
			}
			preparedStatement2.executeBatch();
			// The batch is committed on the statement's own connection.
			preparedStatement2.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			closeAllConnection(preparedStatement, preparedStatement2, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		// With any other argument count, or a day for which getDay returns null, main returns
		// without doing anything.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryAddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
