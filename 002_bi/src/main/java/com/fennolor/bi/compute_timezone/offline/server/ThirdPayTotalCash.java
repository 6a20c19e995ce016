/*
 * Totals one local day's cash added through each third-party payment channel per server, and
 * writes the sum and the row count to thirdpay_total_cash. One big-data query is streamed straight
 * into a MySQL batch. The batch first deletes the day's rows for the timezone, then inserts, and
 * is committed once.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdPayTotalCash extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigdataStatement = null;
		ResultSet totalResult = null;
		// Neighbouring days widen the dt filter by one day each way; eventtime, bounded by the
		// day's local 00:00:00 and 23:59:59, keeps only that day.
		String dayBeforeDay = DateUtil.getFewDaysAgoString(day, -1);
		String dayAfterDay = DateUtil.getFewDaysAgoString(day, 1);
		long dayStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long dayEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		String timezoneNumber = new BigDecimal(timezone.trim()).toPlainString();
		try {
			bigdataStatement = getBigDataStatement(statementId);
			// Rows with an empty, '0' or NULL thirdpay_channel are excluded; count(1) gives the
			// number of addcash rows per server and channel.
			totalResult = bigdataStatement.executeQuery("select serverid, thirdpay_channel, sum(cashadd),count(1) from addcash where dt >= '" 
					+ dayBeforeDay + "' and dt <= '" + dayAfterDay  + "' and eventtime >=" + dayStartTime 
					+ " and eventtime<=" + dayEndTime + " and thirdpay_channel !='' and thirdpay_channel !='0' and thirdpay_channel is not null group by serverid, thirdpay_channel");
			mysqlStatement = getMysqlStatement("insert into thirdpay_total_cash (day,timezone,serverid,thirdpayid,total_cash,cash_count) values (?," + timezoneNumber + ",?,?,?,?)");
			// Runs before the inserts in the same batch, so a rerun replaces rows with serverid
			// other than '0' and platformid and channelid '0'.
			mysqlStatement.addBatch("delete from thirdpay_total_cash where day = '" + day + "' and timezone = " + timezoneNumber + " and channelid = '0' and platformid = '0' and serverid != '0' ");
			Timestamp parseDay = new Timestamp(DateUtil.getDay(day).getTime());
			while(totalResult.next()) {
				mysqlStatement.setTimestamp(1, parseDay);
		        mysqlStatement.setString(2, totalResult.getString(1));
		        mysqlStatement.setString(3, totalResult.getString(2));
		        mysqlStatement.setLong(4, totalResult.getLong(3));
		        mysqlStatement.setLong(5, totalResult.getLong(4));
		        mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigdataStatement, totalResult);
		}
	}
	
	/**
	 * Takes day, statementId and timezone in that order, and returns silently on a wrong count or
	 * an unparseable day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return ;
		}
		new ThirdPayTotalCash().selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
