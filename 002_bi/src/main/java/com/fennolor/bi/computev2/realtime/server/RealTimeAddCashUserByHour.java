/*
 * Counts distinct topping-up users per hour and server for one day from realtime_addcash.
 * RealTimeComputeUtil turns the rows into a map keyed by HourAndIdBean. The map is then written
 * into realtime_addcash_user_by_hour after that day's server rows are cleared. Unlike the
 * five-minute counts, a user is counted in every hour with a top-up, not only the first.
 */
package com.fennolor.bi.computev2.realtime.server;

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
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUserByHour extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_addcash_user_by_hour";


	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Throws NumberFormatException for a non-numeric timezone, which is later concatenated
		// into the query and the insert.
		requireNumericTimezone(timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPreparedStatement = null;
		PreparedStatement selectPreparedStatement = null;
		ResultSet resultSet = null;

		try {
			
			String mysqlTime = "";
			String logday = "";
			// The two modes derive the hour differently. Multi-timezone mode shifts
			// from_unixtime(eventtime) by (timezone-8)*60 minutes and reads three logday
			// partitions limited by eventtime. The single-zone mode takes logtime as stored, from
			// one logday.
			if (is_multi_timezone.equals("true")) {
				String startLogday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String endLogday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long eventTime1 = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long eventTime2 = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// left(...,13) keeps yyyy-MM-dd HH, so every event within one shifted hour shares
				// a key.
				mysqlTime = " left(date_add(FROM_UNIXTIME(eventtime),interval (("+timezone+"-8)*60) minute),13)as hour ";
				logday = " logday >=" + startLogday +" and logday <="+ endLogday + " and eventtime >="+eventTime1+" and eventtime <="+eventTime2+" ";
			} else {
				String logday1 = day.replaceAll("-", "");
				mysqlTime = " left(logtime,13)as hour ";
				logday = " logday = "+ logday1 +" ";
			}
			
			// Grouping by hour and serverid with count(distinct userid) counts a user once per
			// hour, but again in each later hour they top up.
			String readsql=  "select "+mysqlTime+",serverid,count(distinct userid) from realtime_addcash where "+logday+" group by hour,serverid";
		
			selectPreparedStatement = getMysqlReadStatement(readsql);
			resultSet = selectPreparedStatement.executeQuery();
			
			// day is passed along with the rows. The map's keys supply the int hour and server id
			// bound in the insert loop below.
			Map<HourAndIdBean, Integer> addCashUserByHour = RealTimeComputeUtil.getAddCashUserByHour(resultSet, day);
			
			String insertSql = "insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,addcash_user) values (?,"+timezone+",?,?,'0','0',?)";
			insertPreparedStatement = getMysqlStatement(insertSql);
			
			// Only server-level rows (serverid != '0') for day and timezone are removed before the
			// batch insert.
			String deleteSql = "delete from " + TABLE + " where day = '" + day+"' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0' ";
			insertPreparedStatement.execute(deleteSql);
			
			Timestamp timeStamp = new Timestamp(DateUtil.getDay(day).getTime());
			Set<Map.Entry<HourAndIdBean, Integer>> entrySet = addCashUserByHour.entrySet();
			
			for (java.util.Map.Entry<HourAndIdBean, Integer> entry : entrySet) {
				HourAndIdBean hourAndIdBean = entry.getKey();
				Integer value = entry.getValue();
					
				insertPreparedStatement.setTimestamp(1, timeStamp);//date
				// The hour comes from the map key as an int, not from the text column read in the
				// query.
				insertPreparedStatement.setInt(2, hourAndIdBean.getHour());//hour
				insertPreparedStatement.setString(3, hourAndIdBean.getId());//id
				insertPreparedStatement.setInt(4, value);
				insertPreparedStatement.addBatch();
			}
			
			insertPreparedStatement.executeBatch();
			insertPreparedStatement.getConnection().commit();
			
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectPreparedStatement, insertPreparedStatement, resultSet);
		}

	}

	private static void requireNumericTimezone(String timezone) {
		new BigDecimal(timezone);
	}

	public static void main(String[] args) throws Exception {
		// main runs the job only with three arguments and a day that getDay parses; otherwise it
		// exits quietly.
		if (args.length == 3) {
			if (DateUtil.getDay((args[0])) != null) {
				RealTimeAddCashUserByHour realTimeAddCashUser = new RealTimeAddCashUserByHour();
				realTimeAddCashUser.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
