/*
 * Computes the seven-day loss rate for the whole game (platform, server and channel all 0) for one
 * creation date: the share of users created that date who show no activity on any of seven checked
 * days. The created user ids are loaded into a set. One active-user query per checked day then
 * removes every id seen on that day. The remaining count, divided by the created count, is written
 * to user_seven_loss. In the same batch, the old row for that date and timezone is deleted before
 * the new one is inserted, so a rerun replaces it.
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

public class UserSevenLoss extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * This single value sets both the offset from day to createDay (-7) and the number of activity
	 * days checked.
	 */
	private int beforeDay = 7;
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet countSet = null;
		ResultSet userSet = null;
		// The result row is stored under createDay, not day.
		String createDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
		try {
			bigDataStatement = getBigDataStatement(statementId);
			//用户创建数
			String sql = "select count(distinct userid) from totalusercreate where dt = '"+createDay+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0'";
			countSet = bigDataStatement.executeQuery(sql);
			// Stays 0 when the query returns no row, and that later skips the insert.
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
			// With beforeDay 7 the offsets from day run -6, -5, …, 0, one query per offset, so
			// seven round trips.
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
					// Removing an id that is already gone is harmless, so a user active on several
					// days is removed once.
					userIdSet.remove(loginSet.getString(1));
				}
				loginSet.close();
			}
			// Example: 100 users created and 37 never active on any checked day gives 37 and a
			// rate of 0.37 before retainFourDecimal.
			Integer unloginUserNum = userIdSet.size();
			mysqlStatement = getMysqlStatement("insert into user_seven_loss (day,timezone,serverid,channelid,platformid,usercreatenum,unloginusernum,user_seven_loss) values (?,"+timezone+",?,?,?,?,?,?)");
			// The delete is the first batch entry, so it runs before the insert.
			mysqlStatement.addBatch("delete from user_seven_loss where day = '"+createDay+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp timestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
			// With no created users the batch holds only the delete, so the old row is cleared, no
			// row is written and the division by zero is avoided.
			if(userCreateNum > 0) {
				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, "0");
				mysqlStatement.setString(3, "0");
				mysqlStatement.setString(4, "0");
				mysqlStatement.setInt(5, userCreateNum);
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
	 * Expects day, statementId and timezone in that order; with any other count, or a null from
	 * DateUtil.getDay, it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
			UserSevenLoss userSevenLoss = new UserSevenLoss();
			userSevenLoss.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
