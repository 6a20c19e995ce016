/*
 * Rebuilds the per-server cash amount added in each hour of one day in the given timezone.
 * Positive cashadd events inside the local day are shifted by (timezone-8) hours, cut to their
 * hour and summed per hour and server. The rows pass through
 * RealTimeComputeUtil.getAddCashUserByHour into a map keyed by hour and server id. That map then
 * replaces the day's per-server rows in one committed batch.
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

public class RealTimeCashAddByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_cashadd_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// A timezone that does not parse as a decimal makes BigDecimal throw here, before any SQL
		// is built.
		timezone = requireNumber(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement readVoltdbStatement = null;
		ResultSet rs = null;
		
		// logday is widened to the neighbouring days, dashes removed; the eventtime bounds that
		// follow trim it to the local day.
		String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long curStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long curEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

		try {
			// left(...,13) leaves yyyy-MM-dd HH of the shifted time, so every event in the same
			// local hour and server adds to one sum.
			String sqlStr = "select left(date_add(FROM_UNIXTIME(eventtime),interval (("+ timezone +"-8)*60) minute),13) as hour,serverid,sum(cashadd) "
					+ "from realtime_addcash "
					+ "where cashadd > 0 and logday >= " + startDay + " and logday <= " + endDay + " and eventtime >= " + curStartTime + " and eventtime <= " + curEndTime +" "
					+ "group by hour,serverid";
			
			readVoltdbStatement = getMysqlReadStatement(sqlStr);
			rs = readVoltdbStatement.executeQuery();
			
			// The same helper as the user-count-by-hour job builds the map. Here its Integer
			// values are the hourly cashadd sums.
			Map<HourAndIdBean, Integer> map = RealTimeComputeUtil.getAddCashUserByHour(rs,day);
			
			String insertSql = "insert into " + TABLE
					+ " (day,timezone,hour,serverid,channelid,platformid,cashadd) values (?," + timezone
					+ ",?,?,'0','0',?)";

			insertStatement = getMysqlStatement(insertSql);

			// Queued first so that a rerun replaces this day and timezone instead of duplicating
			// it; rows with serverid '0' are kept.
			insertStatement
					.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0' ");

			Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());
			// One insert per map entry: the bean supplies the hour and server id, and the value is
			// the amount.
			for (Map.Entry<HourAndIdBean, Integer> entry : map.entrySet()) {
				HourAndIdBean bean = entry.getKey();
				int value = entry.getValue();
				insertStatement.setTimestamp(1, dayTime);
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
	 * Returns value unchanged once BigDecimal has accepted it as a number.
	 */
	private static String requireNumber(String value) {
		new BigDecimal(value);
		return value;
	}

	public static void main(String[] args) throws Exception {
		// Returns quietly unless given exactly three arguments with a parseable day first.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeCashAddByHour obj = new RealTimeCashAddByHour();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
