/*
 * Counts, for each platform, the paying users of one local day by the five-minute slot of their
 * first payment, and rewrites that day's platform rows in realtime_addcash_user. The query reduces
 * realtime_addcash to each user's earliest positive payment per platform and buckets it. Each
 * result row becomes one batched insert after a queued delete.
 */
package com.fennolor.bi.compute_timezone.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算充值用户
 */
public class RealTimeAddCashUser extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement readStatement = null;
		ResultSet rs = null;

		String prevDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long startTime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
		timezone = new BigDecimal(timezone).toPlainString();

		try {
			// 执行查询操作
			readStatement = getMysqlReadStatement("select date_add(FROM_UNIXTIME(floor(eventtime/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute, " +
													"platform, count(distinct c.userid) from " +
														"(select min(eventtime) as eventtime, platform, userid from realtime_addcash " +
														"where cashadd > 0 and logday>="+prevDay+" and logday<="+nextDay+" and eventtime>="+startTime+" and eventtime<="+endTime+" and platform != '0' " +
														"group by userid,platform)c group by fiveMinute,platform");
			
			rs = readStatement.executeQuery();
			
			insertStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,addcash_user) values (?,"+timezone+",?,'0','0',?,?)");
			// The delete matches the rows this job inserts, leaves platform '0' rows alone, and
			// runs first in the batch.
			insertStatement.addBatch("delete from " + TABLE + " where day = '" + day +
									"' and timezone = "+timezone+" and serverid = '0' " +
									"and channelid = '0' and platformid != '0'");

			// 设置时间
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			
			while(rs.next()){

				insertStatement.setTimestamp(1, ts);
				// The slot value has the form yyyy-MM-dd HH:mm:ss, so characters 11 to 15 give
				// HH:mm.
				insertStatement.setString(2, rs.getString(1).substring(11, 16));
				insertStatement.setString(3, rs.getString(2));
				insertStatement.setInt(4, rs.getInt(3));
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
			new RealTimeAddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);

	}

}
