/*
 * Counts, for each platform and each five-minute slot of the given day, the users whose first
 * recharge of that day fell in that slot, and rewrites those counts in MySQL. ifornot_spark
 * chooses between two variants: with "1" the counts are also split by tag value through a join
 * with the tag table, and otherwise they are split by platform only. Both variants follow the same
 * steps: run the query, batch a delete of the day's platform rows, batch one insert per result
 * row, then execute and commit.
 */
package com.fennolor.bi.compute.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUser extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	public void selectAndInsertMysql(String day,String statementId) throws Exception {
 		LOGGER.info("start, day={}, statementId={}", day,statementId);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement insertMysqlSt = null;
		Statement sqlS = null;
		ResultSet queryResultSet = null;
		
		try {
			// Opened before the flag is checked, so both branches share this statement.
			sqlS = getBigDataStatement(statementId);
			// With "1", the inner query takes each user's earliest logtime per platform and tag
			// value, using tag rows dated from mOpenDate through the given day. The outer query
			// floors that time to its 300-second slot, so 10:07:42 becomes 10:05:00, and counts
			// distinct users per slot, platform and tag value.
			if(ifornot_spark.equals("1")){
				// 按用户当天首次充值时间统计每五分钟的充值人数
				queryResultSet = sqlS.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, "
						+ "platform, count(distinct a.userid), tagvalue " + "from  (select min(a.logtime) as logtime, "
						+ "a.platform, a.userid, b.tagvalue from addcash a inner join tag b on a.userid = b.id " + "where a.dt = '" + day + "' and a.platform != '0' and b.dt >= '" + mOpenDate + "' " + "and b.dt <= '" + day + "' "
						+ "group by a.platform, a.userid, b.tagvalue" + ") a group by fiveMinute, platform, tagvalue");
	
				// The result columns come back as slot, platform, count and tag value, so the loop
				// binds column 4 before column 3.
				insertMysqlSt = getMysqlStatement(
						"insert into realtime_addcash_user (day,time,serverid,channelid,platformid,tagvalue,addcash_user) " + "values (?,?,'0','0',?,?,?)");

				// Runs first in the batch and clears only the platform-level rows of this day, so
				// a rerun during the day replaces the earlier slots.
				insertMysqlSt.addBatch("delete from realtime_addcash_user where day = '" + day + "' "
						+ "and serverid = '0' and channelid = '0' and platformid != '0'");

				Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());

				while (queryResultSet.next()) {
		 
					insertMysqlSt.setTimestamp(1, today);
					// from_unixtime yields "yyyy-MM-dd HH:mm:ss", so characters 11 to 15 give
					// "HH:mm", the start of the slot.
					String time = queryResultSet.getString(1).substring(11, 16);
					insertMysqlSt.setString(2, time);
					insertMysqlSt.setString(3, queryResultSet.getString(2));
					insertMysqlSt.setString(4, queryResultSet.getString(4));
					insertMysqlSt.setInt(5, queryResultSet.getInt(3));
					
					insertMysqlSt.addBatch();
				}
				insertMysqlSt.executeBatch();
				insertMysqlSt.getConnection().commit();	
			}else{
				// Same first-recharge slotting as above, but without the tag join, so the columns
				// are slot, platform and count.
				queryResultSet = sqlS.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, "
						+ "platform, count(distinct a.userid) from  "
						+ "(select min(logtime) as logtime, platform, userid from addcash where dt = '" + day + "' and platform != '0' "
						+ "group by platform,userid" 
						+ ") a group by fiveMinute,platform");
	
				insertMysqlSt = getMysqlStatement("insert into realtime_addcash_user (day,time,serverid,channelid,platformid,addcash_user) "
						+ "values (?,?,'0','0',?,?)");
	
				insertMysqlSt.addBatch("delete from realtime_addcash_user where day = '" + day + "' "
						+ "and serverid = '0' and channelid = '0' and platformid != '0'");
	
				Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());
			
				while (queryResultSet.next()) {
		 
					insertMysqlSt.setTimestamp(1, today);
					String time = queryResultSet.getString(1).substring(11, 16);
					insertMysqlSt.setString(2, time);
					insertMysqlSt.setString(3, queryResultSet.getString(2));
					insertMysqlSt.setInt(4, queryResultSet.getInt(3));
					
					insertMysqlSt.addBatch();
				}
				
				insertMysqlSt.executeBatch();
				insertMysqlSt.getConnection().commit();	
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// 关闭连接
			closeAllConnection(insertMysqlSt, sqlS, queryResultSet);
		}

	}

	/**
	 * Runs only with exactly two arguments, a day accepted by DateUtil.getDay and a statement id;
	 * otherwise it returns silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 2) {
			if (DateUtil.getDay(args[0]) != null) {
				RealTimeAddCashUser one = new RealTimeAddCashUser();
				one.selectAndInsertMysql(args[0], args[1]);
			}
		}
	}

}
