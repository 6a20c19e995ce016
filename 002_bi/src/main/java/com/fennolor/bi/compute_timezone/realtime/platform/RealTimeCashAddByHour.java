/*
 * Sums positive payment amounts per platform for each local hour of one day and rewrites that
 * day's platform rows in realtime_cashadd_by_hour. The hourly sums pass through
 * RealTimeComputeUtil.getAddCashUserByHour, the same helper the hourly paying-user job uses, which
 * returns a map keyed by hour and platform id. Each entry becomes one batched insert after a
 * queued delete.
 */
package com.fennolor.bi.compute_timezone.realtime.platform;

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
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement readStatement = null;
		ResultSet rs = null;
		//取时间的前一天
		String prevDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		//后一天
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

		// Bounds use the raw timezone string before the BigDecimal rewrite. The logday range from
		// the day before to the day after only narrows the scan, while eventtime gives the exact
		// local day.
		long startTime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
		timezone = new BigDecimal(timezone).toPlainString();

		try {
			//执行查询操作
			readStatement = getMysqlReadStatement("select left(date_add(FROM_UNIXTIME(eventtime),interval (("+timezone+"-8)*60) minute),13) as hour,platform,sum(cashadd) from realtime_addcash where cashadd > 0 and logday >= "+prevDay+" and logday <= "+nextDay+" and eventtime >= "+startTime+" and eventtime <= "+endTime+" group by hour,platform");
			rs = readStatement.executeQuery();

			Map<HourAndIdBean, Integer> hourCashaddNum = RealTimeComputeUtil.getAddCashUserByHour(rs, day);

			insertStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,cashadd) values (?,"+timezone+",?,'0','0',?,?)");
			insertStatement.addBatch("delete from " + TABLE + " where day = '" + day
					+ "' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");
			// 设置时间
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			HourAndIdBean platformHour;
			Integer cashadd;
			for (Map.Entry<HourAndIdBean, Integer> entry : hourCashaddNum.entrySet()) {
				platformHour = entry.getKey();
				cashadd = entry.getValue();
				insertStatement.setTimestamp(1, ts);
				insertStatement.setInt(2, platformHour.getHour());
				insertStatement.setString(3, platformHour.getId());
				// setInt unboxes the Integer value, so a null entry would throw
				// NullPointerException.
				insertStatement.setInt(4, cashadd);
				insertStatement.addBatch();
			}

			insertStatement.executeBatch();
			insertStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			closeAllConnection(readStatement, insertStatement, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		if(args.length == 3
				&& DateUtil.getDay(args[0]) != null)
			new RealTimeCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);

	}

}
