/*
 * Counts distinct role ids per channel for one day from realtime_rolecreate and rewrites that
 * day's channel-level rows in realtime_rolecreate_num. The read query depends on
 * is_multi_timezone. When it is "true", the query scans a widened logday window and cuts it to the
 * local day by eventtime. Otherwise it matches a single compact logday. Old rows are deleted on
 * the insert statement's connection, the new counts are batched in, and that connection is
 * committed once at the end.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 实时统计起名用户数
 * 
 * 脚本统计程序
 * 
 */
public class RealTimeNewRole extends SQLBase {

	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");

	private static final String TABLE = "realtime_rolecreate_num";

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		String selectSql = null;

		PreparedStatement mysqlInsertPS = null;
		PreparedStatement mysqlSelectPS = null;

		ResultSet rs = null;

		try {
			
			if(is_multi_timezone.equals("true")){
				// logday is compared as compact yyyyMMdd numbers and widened to the neighbouring
				// days on each side, because rows for one local day can carry a different stored
				// logday.
				String logdayStart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String logdayEnd = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
				// These bounds come from the given timezone and restrict the widened scan back to
				// that local day's 00:00:00 to 23:59:59.
				long timestampStart = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long timestampEnd = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				// The values are concatenated into the SQL rather than bound, so in this branch
				// the select statement has no placeholders to set.
				String whereSql = " logday >="+logdayStart+" and logday <="+logdayEnd+" and eventtime >="+timestampStart+" and eventtime <="+timestampEnd+" ";
				selectSql = "select channelid, count(distinct roleid) from realtime_rolecreate where "+whereSql+" and channelid != '0' group by channelid";
				mysqlSelectPS = getMysqlReadStatement(selectSql);
			}else{
				// Dashes are removed to match logday's compact form, so yyyy-MM-dd becomes
				// yyyyMMdd.
				String logday = day.replaceAll("-", "");
				selectSql = "select channelid, count(distinct roleid) from realtime_rolecreate where logday = ? and channelid != '0' group by channelid";
				mysqlSelectPS = getMysqlReadStatement(selectSql);
				mysqlSelectPS.setString(1, logday);
			}
			
			rs = mysqlSelectPS.executeQuery();
			mysqlInsertPS = getMysqlStatement("insert into " + TABLE
					+ " (day,"
					+ "timezone,"
					+ "serverid,"
					+ "channelid,"
					+ "platformid,"
					+ "rolecreate_num) values (?,?,?,?,?,?)");
			
			// The delete targets only channel rows (serverid and platformid '0', channelid not
			// '0'), which mirrors the select's channelid != '0' filter, so other aggregate rows
			// for the day remain.
			PreparedStatement mysqlDeletePS = mysqlInsertPS.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid != '0'"	+ " and platformid = '0'");
			try {
				mysqlDeletePS.setString(1, day);
				mysqlDeletePS.setString(2, timezone);
				mysqlDeletePS.executeUpdate();
			} finally {
				mysqlDeletePS.close();
			}
			// Every inserted row is stamped with the start of the day as parsed by DateUtil, not
			// with an event time.
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			
			while(rs.next()){
				mysqlInsertPS.setTimestamp(1, timestamp);
				mysqlInsertPS.setString(2, timezone);
				// serverid and platformid are fixed to '0' so the rows fall back into the scope of
				// the next run's delete.
				mysqlInsertPS.setString(3, "0");
				mysqlInsertPS.setString(4, rs.getString(1));
				mysqlInsertPS.setString(5, "0");
				mysqlInsertPS.setInt(6, rs.getInt(2));
				mysqlInsertPS.addBatch();
				
			}
			mysqlInsertPS.executeBatch();
			mysqlInsertPS.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {

			closeAllConnection(mysqlSelectPS ,mysqlInsertPS , rs);
		}

	}

	/**
	 * Runs only with exactly three arguments and a day that DateUtil.getDay accepts; any other
	 * input returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length==3 && DateUtil.getDay(args[0]) != null) {
			String day = args[0];
			String statementId = args[1];
			String timezone = args[2];
			new RealTimeNewRole().selectAndInsertMysql(day, statementId, timezone);
		}

	}
	
}
