/*
 * Upserts, per platform and user tag, the total cashadd within the given day in one timezone. Each
 * row is stamped with the latest five-minute slot of that platform's events. A single query sums
 * per platform and tag and joins each sum to its platform's slot. The rows are then batched into
 * an insert that overwrites cashadd when the key already exists.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryCashAdd extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_cashadd_tag";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement insertPs = null;
		PreparedStatement selectPs = null;
		ResultSet resultSet = null;
		// The logday bounds are one day either side of day, with the dashes removed. The eventtime
		// range below trims the rows to day itself in this timezone.
		String yesterday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		// This is the epoch start of day in the given timezone, from TimeUtil.
		long todayValue = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long todayEndValue = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			// Unlike the user-count query, this one has no cashadd > 0 condition, so every row in
			// the window adds to the sum and to the slot. The slot is floored to 300 seconds and
			// shifted by (timezone - 8) * 60 minutes.
			String selectSql = "select b.fiveMinute, a.platform, a.tagvalue, a.nums from "
					+ "(select a.platform, t.tagvalue, sum(a.cashadd) as nums "
					+ "from realtime_addcash a inner join realtime_tag t on a.userid = t.userid "
					+ "where a.logday >= "+yesterday+" and a.logday <= "+tomorrow+" and a.eventtime >= "+todayValue
					+" and a.eventtime <= "+todayEndValue+" group by a.platform, t.tagvalue) a "
					+ "inner join (select platform, date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute "
					+ "from realtime_addcash where logday >="+yesterday+" and logday <="+tomorrow
					+" and eventtime >="+todayValue+" and eventtime <="+todayEndValue+" group by platform)b on a.platform = b.platform";
			selectPs = getMysqlReadStatement(selectSql);
			resultSet = selectPs.executeQuery();
			
			// A repeat run in the same slot replaces cashadd, a later slot adds a new row, and no
			// rows are deleted.
			String insertSql = "insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) "
					+ "values (?," + timezone + ",?,'0','0',?,?,?)" + "ON DUPLICATE KEY UPDATE " + "cashadd=VALUES(cashadd)";
			insertPs = getMysqlStatement(insertSql);
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				insertPs.setTimestamp(1, time);
				// From a "yyyy-MM-dd HH:mm:ss" value, substring(11, 16) keeps "HH:mm".
				insertPs.setString(2, resultSet.getString(1).substring(11, 16));
				insertPs.setString(3, resultSet.getString(2));
				// A null tagvalue is stored as "UnknownUser".
				insertPs.setString(4, resultSet.getString(3) == null ? "UnknownUser" : resultSet.getString(3));
				// The sum is read with getInt and stored as an int.
				insertPs.setInt(5, resultSet.getInt(4));
				insertPs.addBatch();
			}
			insertPs.executeBatch();
			insertPs.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(selectPs, insertPs, resultSet);
		}
	}
	
	/**
	 * Runs only with three arguments and a parsable day; otherwise it returns without touching the
	 * table.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) == null) {
				return;
			}
            new RealTimeCountryCashAdd().selectAndInsertMysql(args[0], args[1], args[2]);
        } else {
            return;
        }
	}
}
