/*
 * Counts distinct paying users per platform for each local hour of one day and rewrites that day's
 * platform rows in realtime_addcash_user_by_hour. The query labels each positive payment with its
 * shifted hour. RealTimeComputeUtil.getAddCashUserByHour turns the result into a map keyed by hour
 * and platform id, and each entry becomes one batched insert after a queued delete of the day's
 * earlier rows.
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

public class RealTimeAddCashUserByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user_by_hour";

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

		// The day window is computed from the raw timezone string before it is normalised for SQL.
		// The previous-to-next logday range only limits the scan.
		long startTime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
		timezone = new BigDecimal(timezone).toPlainString();

		try {
			//执行查询操作
			readStatement = getMysqlReadStatement("select left(date_add(FROM_UNIXTIME(eventtime),interval (("+timezone+"-8)*60) minute),13)as hour,platform,count(distinct userid) from realtime_addcash where cashadd > 0 and logday >= "+prevDay+" and logday <= "+nextDay+" and eventtime >= "+startTime+" and eventtime <= "+endTime+" group by hour,platform");
			rs = readStatement.executeQuery();

			Map<HourAndIdBean, Integer> hourAddcashUserNum = RealTimeComputeUtil.getAddCashUserByHour(rs, day);

			insertStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,addcash_user) values (?,"+timezone+",?,'0','0',?,?)");
			// Queued before the inserts, so the batch first clears rows of this day and timezone
			// whose platformid is not '0'.
			insertStatement.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");

			// 设置时间
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			HourAndIdBean platformHour;
			Integer count;
			for (Map.Entry<HourAndIdBean, Integer> entry : hourAddcashUserNum.entrySet()) {
				platformHour = entry.getKey();
				count = entry.getValue();
				insertStatement.setTimestamp(1, ts);
				insertStatement.setInt(2, platformHour.getHour());
				insertStatement.setString(3, platformHour.getId());
				insertStatement.setInt(4, count);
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
			new RealTimeAddCashUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);

	}

}
