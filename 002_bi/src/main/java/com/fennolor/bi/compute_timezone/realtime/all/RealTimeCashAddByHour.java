/*
 * Sums positive payment amounts per local hour of one day in a given UTC offset and rewrites that
 * day's all-scope rows in realtime_cashadd_by_hour. The query groups by the shifted hour label.
 * The same RealTimeComputeUtil helper used for hourly payer counts turns those rows into an
 * hour-to-amount map. Each entry becomes an insert, queued after a delete in one committed batch.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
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

/**
 * @Description:实时数据的数据计算
 */
public class RealTimeCashAddByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	static private final String TABLE = "realtime_cashadd_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPreparedStatement = null;
		PreparedStatement selectPreparedStatement = null;
		ResultSet selectResultSet = null;
		
		
		// The logday window runs from the day before to the day after, in compact form, because a
		// day shifted to another offset reaches into neighbouring partitions. The eventtime bounds
		// trim the scan back to the local day.
		String dayLast = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String dayNext = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
		String timeZoneValue = new BigDecimal(timeZone.trim()).toPlainString();
		String dayValue = new java.sql.Date(DateUtil.getDay(day).getTime()).toString();
		
		try {
			// With zone 9 the interval is +60 minutes, so an event rendered as 2016-02-01 23:40:00
			// becomes 2016-02-02 00:40:00 and is labelled 2016-02-02 00.
			selectPreparedStatement = getMysqlReadStatement("select left(date_add(FROM_UNIXTIME(eventtime),interval (("+timeZoneValue+"-8)*60) minute),13) as hour,sum(cashadd) from realtime_addcash where cashadd > 0 and logday >= "+dayLast+" and logday <= "+dayNext
					+" and eventtime >= "+startTime+" and eventtime <= "+endTime+" group by hour");
			selectResultSet = selectPreparedStatement.executeQuery();
			// The map's values are bound with setInt below, so each hourly sum is stored as an
			// int.
			Map<Integer, Integer> hourMoney = RealTimeComputeUtil.getAddCashUserByHourByAll(selectResultSet, day);

			insertPreparedStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,cashadd) values (?,"+timeZoneValue+",?,?,?,?,?)");
			// The delete runs first within the batch, so a rerun replaces the all-scope rows for
			// this day and zone. An empty hour map still leaves them cleared.
			insertPreparedStatement.addBatch("delete from "+TABLE+" where day = '"+dayValue+"' and timezone = "+timeZoneValue+" and serverid = '0' and channelid = '0' and platformid = '0'");

			Timestamp daytimeStamp = new Timestamp(DateUtil.getDay(day).getTime());
			for (Map.Entry<Integer, Integer> item : hourMoney.entrySet() ) {
				Integer hourInteger = item.getKey();
				Integer cashInteger = item.getValue();
				
				insertPreparedStatement.setTimestamp(1, daytimeStamp);
				insertPreparedStatement.setInt(2, hourInteger);
				insertPreparedStatement.setString(3, "0");
				insertPreparedStatement.setString(4, "0");
				insertPreparedStatement.setString(5, "0");
				insertPreparedStatement.setInt(6, cashInteger);
				insertPreparedStatement.addBatch();
			}
			insertPreparedStatement.executeBatch();
			insertPreparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectPreparedStatement, insertPreparedStatement, selectResultSet);
		}
	}

	public static void main(String[] args) throws Exception {


		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCashAddByHour().selectAndInsertMysql(args[0], args[1],args[2]);	
		}
	}
}
