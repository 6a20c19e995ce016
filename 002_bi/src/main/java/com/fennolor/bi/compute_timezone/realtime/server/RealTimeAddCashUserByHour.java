/*
 * Rebuilds the per-server, per-hour count of paying users for one day in the given timezone. The
 * query shifts each positive-cashadd event by (timezone-8) hours, cuts it to its hour and counts
 * distinct users per hour and server. RealTimeComputeUtil.getAddCashUserByHour turns those rows
 * into a map keyed by hour and server id. The day's per-server rows are deleted, the map's entries
 * are inserted in the same batch, and the connection commits.
 */
package com.fennolor.bi.compute_timezone.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// A non-numeric timezone throws NumberFormatException here, before it is concatenated into
		// any SQL.
		timezone = requireNumber(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement readVoltdbStatement = null;
		ResultSet rs = null;
		
		String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		// Inclusive eventtime bounds, from the first to the last second of the day in timezone, as
		// strToTimestamp computes them.
		long curStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long curEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

		try {
			// left(...,13) keeps the yyyy-MM-dd HH part of the shifted time. There is no
			// first-event subquery, so a user who pays in two different hours is counted in both.
			String sqlStr = "select left(date_add(FROM_UNIXTIME(eventtime),interval (("+ timezone +"-8)*60) minute),13)as hour,serverid,count(distinct userid) "
					+ "from realtime_addcash "
					+ "where cashadd > 0 and logday >= " + startDay + " and logday <= " + endDay + " and eventtime >= " + curStartTime + " and eventtime <= " + curEndTime +" "
					+ "group by hour,serverid";
			
			readVoltdbStatement = getMysqlReadStatement(sqlStr);
			rs = readVoltdbStatement.executeQuery();
			
			// The result set is read only through this helper, and its map alone feeds the
			// inserts. Any row the helper merges or leaves out never reaches the table.
			Map<HourAndIdBean, Integer> map = RealTimeComputeUtil.getAddCashUserByHour(rs,day);
			
			String insertSql = "insert into " + TABLE
					+ " (day,timezone,hour,serverid,channelid,platformid,addcash_user) values (?," + timezone
					+ ",?,?,'0','0',?)";

			insertStatement = getMysqlStatement(insertSql);

			// Queued ahead of the inserts so that rerunning a day and timezone replaces its rows.
			// Rows with serverid '0' are not touched.
			insertStatement
					.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0' ");

			// Every row gets the same day value: the time of DateUtil.getDay(day) as a Timestamp.
			Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());
			for (Map.Entry<HourAndIdBean, Integer> entry : map.entrySet()) {
				HourAndIdBean bean = entry.getKey();
				int value = entry.getValue();
				insertStatement.setTimestamp(1, dayTime);
				// The hour column holds the bean's integer hour, not the HH:mm text used by the
				// five-minute tables.
				insertStatement.setInt(2, bean.getHour());
				insertStatement.setString(3, bean.getId());
				insertStatement.setInt(4, value);
				insertStatement.addBatch();
			}

			insertStatement.executeBatch();
			insertStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(readVoltdbStatement, insertStatement, rs);
		}
	}

	/**
	 * Returns value as given; building the BigDecimal only rejects non-numeric text.
	 */
	private static String requireNumber(String value) {
		new BigDecimal(value);
		return value;
	}

	public static void main(String[] args) throws Exception {
		// Returns silently on a wrong argument count or an unparseable day.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeAddCashUserByHour obj = new RealTimeAddCashUserByHour();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
