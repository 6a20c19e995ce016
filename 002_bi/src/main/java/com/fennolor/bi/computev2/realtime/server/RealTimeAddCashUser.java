/*
 * For one day, counts per server the users whose first top-up in realtime_addcash falls in each
 * five-minute slot. It writes the counts to realtime_addcash_user after deleting that day's
 * server-level rows.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUser extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_addcash_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Parsing as BigDecimal rejects a non-numeric timezone with NumberFormatException before
		// it reaches any SQL string.
		requireNumericTimezone(timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPreparedStatement = null;
		PreparedStatement selectPreparedStatement = null;
		ResultSet resultSet = null;
		

		// floor(eventtime/300)*300 rounds down to a 300-second slot, for example 1250 to 1200. The
		// slot is then moved by (timezone-8) hours, so timezone 8 leaves it unchanged.
		String mysqlTime = " date_add(from_unixtime(floor(eventtime/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute ";
		
		try {
			String logday = "";
			if (is_multi_timezone.equals("true")) {
				String startLogday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String endLogday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long eventTime1 = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long eventTime2 = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// The logday range of three partitions covers a local day that crosses partition
				// boundaries; the eventtime limits cut it back to that day.
				logday = " logday >=" + startLogday +" and logday <="+ endLogday + " and eventtime >="+eventTime1+" and eventtime <="+eventTime2+" ";
			} else {
				String logday1 = day.replaceAll("-", "");
				logday = " logday = "+ logday1 +" ";
			}
			
			// min(eventtime) per userid and serverid puts each user in exactly one slot per
			// server: the slot of their first top-up that day.
			String readsql=  "select "+mysqlTime+", serverid, count(distinct c.userid) from (select min(eventtime) as eventtime, serverid, userid "
					+ "from realtime_addcash where "+ logday + " group by userid,serverid)c group by fiveMinute,serverid";

			selectPreparedStatement = getMysqlReadStatement(readsql);
			resultSet = selectPreparedStatement.executeQuery();
			
			String insertSql = "insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,addcash_user) values (?,"+timezone+",?,?,'0','0',?)";
			insertPreparedStatement = getMysqlStatement(insertSql);
			
			// Deleting first means a rerun for the same day and timezone replaces the server rows
			// instead of adding to them.
			String deleteSql = "delete from " + TABLE + " where day = '" + day+"' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0' ";
			insertPreparedStatement.execute(deleteSql);
			
			Timestamp timeStamp = new Timestamp(DateUtil.getDay(day).getTime());

			while (resultSet.next()) {
					
				insertPreparedStatement.setTimestamp(1, timeStamp);//date
				// substring(11, 16) keeps HH:mm of a yyyy-MM-dd HH:mm:ss value, for example 09:35.
				insertPreparedStatement.setString(2, resultSet.getString(1).substring(11, 16));//eventtime
				insertPreparedStatement.setString(3, resultSet.getString(2));//id
				insertPreparedStatement.setInt(4, resultSet.getInt(3));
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
		// Runs only with day, statementId and timezone given, and a day getDay can parse.
		if (args.length == 3) {
			if (DateUtil.getDay((args[0])) != null) {
				RealTimeAddCashUser realTimeAddCashUser = new RealTimeAddCashUser();
				realTimeAddCashUser.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
