/*
 * Counts each hour's distinct users with cashadd above zero in realtime_addcash for the given day.
 * RealTimeComputeUtil turns the query rows into an hour-to-count map. The day's all-zero server,
 * channel and platform rows are then replaced in one batch and committed. Rows for other server,
 * channel or platform IDs are not touched.
 */
package com.fennolor.bi.compute.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes hourly distinct paying-user counts for one day into
 * realtime_addcash_user_by_hour, as the all-server row.
 */
public class RealTimeAddCashUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	static private final String TABLE = "realtime_addcash_user_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPreparedStatement = null;
		PreparedStatement selectPreparedStatement = null;
		ResultSet selectResultSet = null;
		
		// The dashes are removed so the day fits the compact logday form, which is compared
		// unquoted in the query below.
		String logday = day.replaceAll("-", "");
		// The parsed day is formatted again through java.sql.Date, which yields the dashed
		// yyyy-mm-dd text used in the delete.
		String dayValue = new java.sql.Date(DateUtil.getDay(day).getTime()).toString();
		try {
			// Only events with cashadd above zero count. left(...,13) keeps "yyyy-MM-dd HH", so
			// one row comes per hour that has data.
			selectPreparedStatement = getMysqlReadStatement("select left(logtime,13)as hour,count(distinct userid) from realtime_addcash where cashadd > 0 and logday = "+logday
					+" group by hour");
			selectResultSet = selectPreparedStatement.executeQuery();
			Map<Integer, Integer> addCashUserByHour = RealTimeComputeUtil.getAddCashUserByHourByAll(selectResultSet, day);

			insertPreparedStatement = getMysqlStatement("insert into "+TABLE+" (day,hour,serverid,channelid,platformid,addcash_user) values (?,?,?,?,?,?)");
			// The delete is queued as the first batch entry, ahead of the hourly inserts, so a
			// rerun replaces the day's rows. When the map is empty, only the delete runs.
			insertPreparedStatement.addBatch("delete from "+TABLE+" where day = '"+dayValue+"' and serverid = '0' and channelid = '0' and platformid = '0'");

			// Each inserted row gets the day's parsed start as its day value; the hour goes in a
			// separate column.
			Timestamp dayTimeStamp = new Timestamp(DateUtil.getDay(day).getTime());
			for (Map.Entry<Integer, Integer> item : addCashUserByHour.entrySet() ) {
				Integer hourInteger = item.getKey();
				Integer addCashUser = item.getValue();
				
				insertPreparedStatement.setTimestamp(1, dayTimeStamp);
				insertPreparedStatement.setInt(2, hourInteger);
				insertPreparedStatement.setString(3, "0");
				insertPreparedStatement.setString(4, "0");
				insertPreparedStatement.setString(5, "0");
				insertPreparedStatement.setInt(6, addCashUser);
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


		// When the argument count or the day is wrong, the program returns without doing any work.
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new RealTimeAddCashUserByHour().selectAndInsertMysql(args[0], args[1]);	
		}
	}
}
