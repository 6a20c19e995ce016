/*
 * Counts the distinct new users per tagvalue and server for one day and timezone from
 * totalusercreate, and rewrites the server-level rows of new_user. No eventtime window is built:
 * the creation table is filtered by its dt and timezone columns only, whether or not
 * multi-timezone mode is on. The query result is queued as inserts behind a delete, and the batch
 * is executed and committed.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增用户(分平台、区服)
 * 当日有新建用户且当日注册
 * 
 *
 */
public class NewUser extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String time_Zone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,statementId, time_Zone);
		TimeUtil takeTime = new TimeUtil();
		PreparedStatement statement = null;
		Statement queryStatement = null;
		ResultSet resultSet = null;
		try {
			queryStatement  = this.getBigDataStatement(statementId);
			
			// Only rows with platform 0, channel '0' and a non-zero server are counted, the same
			// server-level slice that the delete clears.
			String allCommandStr = "select tagvalue,serverid,count(distinct userid) from totalusercreate "
					+ "where dt = '"+day+"' and timezone = " + time_Zone + " and platform = 0 and serverid != 0 and channel = '0'  group by tagvalue,serverid";
			resultSet = queryStatement.executeQuery(allCommandStr);

			statement = this.getMysqlStatement("insert into new_user (day,timezone,tagvalue,serverid,new_user) values (?," + time_Zone + ",?,?,?)");
			// Queued first, so it sits ahead of every insert for this day and timezone.
			statement.addBatch("delete from new_user where day = '"+day+"' and timezone = " + time_Zone + " and channelid = '0' and platformid = '0' and serverid != '0' ");
			// Every row gets midnight of day as its timestamp.
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());	
			while(resultSet.next()) {
				statement.setTimestamp(1, time);
				statement.setString(2, resultSet.getString(1));
				statement.setInt(3, resultSet.getInt(2));
				statement.setInt(4, resultSet.getInt(3));
				statement.addBatch();
			}
				
			statement.executeBatch(); 
			statement.getConnection().commit();
			LOGGER.info("end, useTime={}", takeTime.getTimeAndReset());
		} finally {
			closeAllConnection(statement, queryStatement, resultSet);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments whose first parses as a day.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
			NewUser nur = new NewUser();
			nur.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
