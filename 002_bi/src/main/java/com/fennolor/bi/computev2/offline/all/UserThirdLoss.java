/*
 * Computes the three-day loss rate for the whole game for one creation date: the share of users
 * created that date who have no dayuseractive row on any of three checked days. Created ids go
 * into a set, and one query per checked day removes those active. The remainder, divided by the
 * created count, goes to user_third_loss. The old row for the same date and timezone is deleted
 * earlier in the same batch, so a rerun replaces it.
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
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserThirdLoss extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Sets both the offset to the creation date (-3) and the number of activity days checked.
	 */
	private int beforeDay = 3;
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet countSet = null;
		ResultSet userSet = null;
		// Results are stored under createDay rather than day.
		String createDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
		try {
			bigDataStatement = getBigDataStatement(statementId);
			//用户创建数
			String sql = "select count(distinct userid) from totalusercreate where dt = '"+createDay+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0'";
			countSet = bigDataStatement.executeQuery(sql);
			// Stays 0 if no row comes back, and that skips the insert later on.
			Integer userCreateNum = 0;
			while(countSet.next()) {
				userCreateNum = countSet.getInt(1);
			}
			
			sql = "select distinct userid from totalusercreate where dt = '"+createDay+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0'";
			userSet = bigDataStatement.executeQuery(sql);
			Set<String> userIdSet = new HashSet<String>();
			while(userSet.next()) {
				userIdSet.add(userSet.getString(1));
			}
			// With beforeDay 3 the offsets from day are -2, -1 and 0, one query each.
			for(int i=beforeDay - 1; i >= 0; --i) {
				String loginDay = DateUtil.getFewDaysAgoString(day, -i);
				sql = "select distinct a.userid from "
						+ "(select distinct userid from totalusercreate where dt = '"+createDay+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') as a "
						+ "left join "
						+ "(select distinct userid from dayuseractive where dt = '"+loginDay+"' and timezone = "+timezone+") b "
						+ "on a.userid = b.userid "
						+ "where b.userid is not null";
				ResultSet loginSet = bigDataStatement.executeQuery(sql);
				while(loginSet.next()) {
					// A user active on more than one checked day is removed on the first; later
					// removals do nothing.
					userIdSet.remove(loginSet.getString(1));
				}
				loginSet.close();
			}
			// Example: 50 created and 10 never active gives 10 and a rate of 0.2 before
			// retainFourDecimal.
			Integer unloginUserNum = userIdSet.size();
			mysqlStatement = getMysqlStatement("insert into user_third_loss (day,timezone,serverid,channelid,platformid,usercreatenum,unloginusernum,user_third_loss) values (?,"+timezone+",?,?,?,?,?,?)");
			// Queued first, so the delete precedes the insert within the batch.
			mysqlStatement.addBatch("delete from user_third_loss where day = '"+createDay+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp timestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
			// With no created users only the delete runs, clearing the old row and avoiding a
			// division by zero.
			if(userCreateNum > 0) {
				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, "0");
				mysqlStatement.setString(3, "0");
				mysqlStatement.setString(4, "0");
				mysqlStatement.setInt(5, userCreateNum)   ;
				mysqlStatement.setInt(6, unloginUserNum);
				mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal((unloginUserNum.floatValue()/userCreateNum.floatValue())));
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, countSet, userSet);
		}
	}
	
	/**
	 * Expects day, statementId and timezone; with any other count, or a null from DateUtil.getDay,
	 * it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
			UserThirdLoss userThirdLoss = new UserThirdLoss();
			userThirdLoss.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
