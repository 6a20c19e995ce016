/*
 * Counts, per server, the accounts active in one local day that have no totalusercreate record
 * created before that day in the same timezone. Each user is credited to the first server it was
 * seen on. Both reading and writing use MySQL: realtime_activeuser is read through the read
 * statement, and the rows of realtime_distinct_new_user are rewritten. A batched delete and the
 * inserts follow, then the batch is executed and committed.
 */
package com.fennolor.bi.compute_timezone.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDistinctNewUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * The name is shared by the insert and the delete, so both always hit the same table.
	 */
	private static final String TABLE = "realtime_distinct_new_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Unlike the other jobs the value is checked but not trimmed or normalised, so " 8" throws
		// and "8.0" is spliced as "8.0".
		timezone = requireNumber(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement readMysqlStatement = null;
		ResultSet rs = null;

		// Dashes are removed because logday is compared as an unquoted number.
		String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

		// The logday window is wider than the day, and these eventtime bounds cut it back to the
		// local day.
		long curStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long curEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		
		try {
			// users active today whose userid is not yet in totalusercreate before this day, counted by first server
			String sqlStr = "select a.serverid, count(distinct a.userid) from "
					+ "(select substring_index(group_concat(distinct serverid order by eventtime),',',1) as serverid, userid "
					+ "from realtime_activeuser where logday >= " + startDay + " and logday <= " + endDay
					+ " and eventtime >= " + curStartTime + " and eventtime <= " + curEndTime
					+ " group by userid) a " + "left join totalusercreate b on a.userid = b.userid and b.createday < '" + day 
					+ "' and b.timezone = " + timezone + " where b.userid is null group by a.serverid";
			// group_concat lists a user's distinct servers ordered by eventtime, and
			// substring_index(...,',',1) keeps the first one.
			readMysqlStatement = getMysqlReadStatement(sqlStr);
			rs = readMysqlStatement.executeQuery();

			String insertSql = "insert into " + TABLE
					+" (day,timezone,serverid,channelid,platformid,new_user) values (?," + timezone
					+ ",?,'0','0',?)";

			insertStatement = getMysqlStatement(insertSql);

			// The delete removes only server rows with channel and platform '0'.
			insertStatement.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone
					+ " and channelid = '0' and platformid = '0' and serverid != '0' ");

			Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());

			while (rs.next()) {
				insertStatement.setTimestamp(1, dayTime);
				insertStatement.setString(2, rs.getString(1));
				insertStatement.setInt(3, rs.getInt(2));
				insertStatement.addBatch();
			}

			insertStatement.executeBatch();
			insertStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(readMysqlStatement, insertStatement, rs);
		}
	}

	/**
	 * Constructing the BigDecimal throws NumberFormatException for non-numeric text; otherwise the
	 * input is returned unchanged.
	 */
	private static String requireNumber(String value) {
		new BigDecimal(value);
		return value;
	}

	/**
	 * Returns without work on a wrong argument count or an unparseable day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		
		RealTimeDistinctNewUser obj = new RealTimeDistinctNewUser();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
