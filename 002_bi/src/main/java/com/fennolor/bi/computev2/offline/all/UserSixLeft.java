/*
 * Computes sixth-day retention for the whole game: of the users created on the date at offset -5
 * from day, the share who are active on day itself, stored under the creation date in
 * user_six_left. One query counts the created users and a second counts those who also appear in
 * dayuseractive on day. The ratio is then written after the old row is deleted in the same batch.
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

public class UserSixLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet countSet = null;
		ResultSet loginSet = null;
		// Counting the creation date as day one, offset -5 makes day the sixth day.
		String createDay = DateUtil.getFewDaysAgoString(day, -5);
		// Returns before any connection is opened, so the finally block has nothing to close.
		if(!DateUtil.isOpenedDate(createDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			bigDataStatement = getBigDataStatement(statementId);
			//用户创建数
			String sql = "select count(distinct userid) from totalusercreate where dt = '"+createDay+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0'";
			countSet = bigDataStatement.executeQuery(sql);
			Integer userCreateNum = 0;
			while(countSet.next()) {
				userCreateNum = countSet.getInt(1);
			}
			
			// The left join combined with b.userid not null keeps only created users who have an
			// active row on day, which works as an inner join, and the count is distinct.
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

			mysqlStatement = getMysqlStatement("insert into user_six_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_six_left) values (?,"+timezone+",?,?,?,?,?,?)");
			// The delete runs before the insert, so a rerun replaces the row for this creation
			// date.
			mysqlStatement.addBatch("delete from user_six_left where day = '"+createDay+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");

			Timestamp timestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
			// Example: 200 created and 50 active on day gives 0.25; with 0 created only the delete
			// runs and no division happens.
			if(userCreateNum > 0) {
				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, "0");
				mysqlStatement.setString(3, "0");
				mysqlStatement.setString(4, "0");
				mysqlStatement.setInt(5, userCreateNum);
				mysqlStatement.setInt(6, loginUserNum);
				mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal((loginUserNum.floatValue()/userCreateNum.floatValue())));
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit(); 
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			}finally {
			closeAllConnection(mysqlStatement, bigDataStatement, countSet, loginSet);
		}
	}
	
	/**
	 * Arguments are day, statementId and timezone; any other count, or a null from
	 * DateUtil.getDay, skips the run.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
			UserSixLeft userSixLeft = new UserSixLeft();
			userSixLeft.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
