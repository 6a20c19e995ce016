/*
 * Counts the users who appear in realtime_addcash for one day and have no payuser record created
 * between mOpenDate and the previous day in the same zone. That single number is stored as the
 * day's all-scope row in realtime_first_pay_user. The day's rows are picked either by an epoch
 * window or by a single logday, depending on is_multi_timezone. The result replaces any earlier
 * row through a delete-then-insert batch.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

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
 * @Description:计算新增付费用户
 */
public class RealTimeFirstPayUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	static private final String TABLE = "realtime_first_pay_user";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId,String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPreparedStatement = null;
		PreparedStatement selectPreparedStatement = null;
		ResultSet selectResultSet = null;
		String timeZoneValue = new BigDecimal(timeZone.trim()).toPlainString();
		String dayValue = new java.sql.Date(DateUtil.getDay(day).getTime()).toString();
		
		try {
			
			String sql = "";
			// When the flag is "true", the day is cut by logday one day either side plus eventtime
			// bounds in the requested zone. Otherwise only the logday equal to the day, e.g.
			// 20160202, is read.
			if(is_multi_timezone.equals("true")){
				String dayLast = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String dayNext = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
				
				sql += " a.logday >="+dayLast+" and a.logday <="+dayNext+" and a.eventtime >="+startTime+" and a.eventtime <="+endTime+" ";
			}else{
				String dayForSql = dayValue.replaceAll("-", "");
				sql += " a.logday = "+dayForSql+" ";
			}
			
			// The createday and timezone filters sit in the join condition, so payuser rows
			// outside the range simply fail to match. b.userid is null then keeps only users with
			// no earlier record; for example, a payer first recorded on mOpenDate is excluded.
			selectPreparedStatement = getMysqlReadStatement("select count(distinct c.userid) from (select distinct a.userid from realtime_addcash a left join payuser b on a.userid = b.userid and b.createday >='"+mOpenDate+"' and b.createday < '"+dayValue+"' and b.timezone = "+timeZoneValue+" where "+sql+" and b.userid is null)c ");
			selectResultSet = selectPreparedStatement.executeQuery();
			insertPreparedStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone, serverid, channelid, platformid, first_pay_user) values (?,"+timeZoneValue+",?,?,?,?)");
			insertPreparedStatement.addBatch("delete from "+TABLE+" where day = '"+dayValue+"' and timezone = "+timeZoneValue+" and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp dayTimeStamp = new Timestamp(DateUtil.getDay(day).getTime());
			// The outer count yields one row, so the loop adds a single insert.
			while (selectResultSet.next()) {
				insertPreparedStatement.setTimestamp(1, dayTimeStamp);
				insertPreparedStatement.setString(2, "0");
				insertPreparedStatement.setString(3, "0");
				insertPreparedStatement.setString(4, "0");
				insertPreparedStatement.setInt(5, selectResultSet.getInt(1));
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
		/*
		 *example:  RealTimeFirstPayUser  2016-02-02 4377 8
		 */
	
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeFirstPayUser().selectAndInsertMysql(args[0], args[1], args[2]);	
		}
	}
}
