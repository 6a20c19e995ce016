/*
 * Counts distinct role ids created on the given day per channel and platform from
 * realtime_rolecreate, and writes them to realtime_rolecreate_num with serverid 0. Unlike the
 * new-device and new-user jobs, it neither buckets by time nor checks earlier days, so each role
 * created in the window counts once. The delete of that day's non-zero channel and platform rows
 * is queued ahead of the inserts in one batch, followed by a single commit, so a rerun replaces
 * the day's rows.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewRole extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_rolecreate_num";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		validateArguments(day, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insert = null;
		PreparedStatement select = null;
		ResultSet result = null;

		try {
			String dayCondition;
			// Multi-timezone mode scans logday from one day before to one day after, and filters
			// on eventtime between midnight and 23:59:59 in the requested timezone.
			if(is_multi_timezone.equals("true")){
				String begin_logday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
				String end_logday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");
				long begin_time = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long end_time = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				dayCondition = " logday >=" + begin_logday + " and logday <=" + end_logday + " and eventtime >=" + begin_time + " and eventtime <=" + end_time +" ";
			}else{
				String logday = day.replaceAll("-","");
				dayCondition = " logday = " + logday + " ";
			}
			// Channel and platform '0' are excluded, and the delete below skips zero keys as well,
			// so rows with a zero channel or platform are neither produced nor removed by this
			// job.
			String sql = "select channelid, platform, count(distinct roleid) " + "from realtime_rolecreate"
					+ " where " + dayCondition + " and channelid != '0' and platform != '0' group by channelid, platform";
			select = getMysqlReadStatement(sql);
			result = select.executeQuery();

			sql = "insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,rolecreate_num)"
					+ " values (?,"+timezone+",0,?,?,?)";
			insert = getMysqlStatement(sql);
			String deleteSQL = "delete from " + TABLE + " where day = '" + day + "' and timezone = "+timezone+" and serverid = 0 and channelid != 0 and platformid != 0";
			insert.addBatch(deleteSQL);

			Timestamp nowTimestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (result.next()) {
				insert.setTimestamp(1, nowTimestamp);
				insert.setInt(2, result.getInt(1));
				insert.setInt(3, result.getInt(2));
				insert.setInt(4, result.getInt(3));
				insert.addBatch();
			}

			insert.executeBatch();
			insert.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(select, insert, result);
		}

	}

	/**
	 * Throws IllegalArgumentException wrapping the parse error when day is not ISO yyyy-MM-dd or
	 * timezone is not a decimal number; no query runs in that case.
	 */
	private static void validateArguments(String day, String timezone) {
		try {
			LocalDate.parse(day);
			new BigDecimal(timezone);
		} catch (DateTimeParseException | NumberFormatException e) {
			throw new IllegalArgumentException("invalid day or timezone: " + day + ", " + timezone, e);
		}
	}

	/**
	 * Does nothing unless there are exactly three arguments and the first parses as a day.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0])!=null){
			new RealTimeNewRole().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
