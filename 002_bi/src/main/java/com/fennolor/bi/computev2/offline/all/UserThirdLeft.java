/*
 * Computes third-day retention for the whole game: users created on the date at offset -2 from day
 * who are active on day, divided by all users created that date. The result is written under the
 * creation date to user_third_left. Unless ifornot_spark is "1", the same row is also written to
 * realtime_user_third_left. Each table has its old row for the date and timezone deleted in the
 * same batch ahead of its insert.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserThirdLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		// Stays null when ifornot_spark is "1", and every use below sits behind that same check.
		PreparedStatement realtimeStatement = null;
		Statement bigDataStatement = null;
		ResultSet countSet = null;
		ResultSet loginSet = null;
		// Offset -2 means creation on day one and activity checked on day three.
		String createDay = DateUtil.getFewDaysAgoString(day, -2);
		try {
			bigDataStatement = getBigDataStatement(statementId);
			//用户创建数
			String sql = "select count(distinct userid) from totalusercreate where dt = '"+createDay+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0'";
			countSet = bigDataStatement.executeQuery(sql);
			Integer userCreateNum = 0;
			while(countSet.next()) {
				userCreateNum = countSet.getInt(1);
			}
			
			// The not-null filter turns the left join into an inner join, counting distinct
			// created users seen active on day.
			sql = "select count(distinct a.userid) from "
					+ "(select distinct userid from totalusercreate where dt = '"+createDay+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') as a "
					+ "left join "
					+ "(select distinct userid from dayuseractive where dt = '"+day+"' and timezone = "+timezone+") b "
					+ "on a.userid = b.userid "
					+ "where b.userid is not null";
			loginSet = bigDataStatement.executeQuery(sql);
			Integer loginUserNum = 0;
			while(loginSet.next()) {
				loginUserNum = loginSet.getInt(1);
			}
			mysqlStatement = getMysqlStatement("insert into user_third_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?,"+timezone+",?,?,?,?,?,?)");
			mysqlStatement.addBatch("delete from user_third_left where day = '"+createDay+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
			// The realtime table is prepared only when ifornot_spark is not "1", and its delete is
			// queued before any insert, as for the main table.
			if(!ifornot_spark.equals("1")) {
				realtimeStatement = getMysqlStatement("insert into realtime_user_third_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?,"+timezone+",?,?,?,?,?,?)");
				realtimeStatement.addBatch("delete from realtime_user_third_left where day = '"+createDay+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
			}
			Timestamp timestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
			// With 0 created users neither table gets an insert, only the deletes, and the
			// division by zero is avoided.
			if(userCreateNum > 0) {
				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, "0");
				mysqlStatement.setString(3, "0");
				mysqlStatement.setString(4, "0");
				mysqlStatement.setInt(5, userCreateNum);
				mysqlStatement.setInt(6, loginUserNum);
				// Example: 80 created and 20 active on day gives 0.25; the realtime row gets
				// identical values.
				mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal((loginUserNum.floatValue()/userCreateNum.floatValue())));
				mysqlStatement.addBatch();
				if(!ifornot_spark.equals("1")) {
					realtimeStatement.setTimestamp(1, timestamp);
					realtimeStatement.setString(2, "0");
					realtimeStatement.setString(3, "0");
					realtimeStatement.setString(4, "0");
					realtimeStatement.setInt(5, userCreateNum);
					realtimeStatement.setInt(6, loginUserNum);
					realtimeStatement.setFloat(7, ComputeUtil.retainFourDecimal((loginUserNum.floatValue()/userCreateNum.floatValue())));
					realtimeStatement.addBatch();
				}
			}
			// The main table's batch is executed and committed before the realtime batch runs, so
			// an error in the realtime step does not undo the main write.
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			if(!ifornot_spark.equals("1")) {
				realtimeStatement.executeBatch();
				realtimeStatement.getConnection().commit();
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, realtimeStatement, bigDataStatement, countSet, loginSet);
		}
	}
	
	/**
	 * Arguments are day, statementId and timezone; with anything else, nothing runs.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
			UserThirdLeft userThirdLeft = new UserThirdLeft();
			userThirdLeft.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
