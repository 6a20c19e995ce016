/*
 * Counts the distinct roles created on one day per server and occupation from rolecreate and
 * rewrites the server-level rows of new_role_occupation_statistics for that day and timezone. The
 * grouped query runs first on the big-data statement. Its rows are then queued as inserts behind a
 * delete on the MySQL statement, and the batch is executed and committed together. Country is not
 * part of the grouping here.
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
* 区服各职业 新角色数 (分平台,区服)
* 当日有新建角色且当日注册
*
*/
public class NewRoleOccupationStatistics extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String time_Zone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, time_Zone);
		TimeUtil takeTime = new TimeUtil();
		PreparedStatement statement = null;
		Statement queryStatement = null;
		ResultSet resultSet = null;
		try{
			// Without multi-timezone mode, only partition day is read.
			String where = " dt = '" + day + "' ";
			// Multi-timezone: partitions day-1 to day+1, cut by eventtime to the local day; for
			// time_Zone 8 the bounds are day 00:00:00 and 23:59:59 as converted by
			// TimeUtil.strToTimestamp.
			if(is_multi_timezone.equals("true")) {
				String last_day = DateUtil.getFewDaysAgoString(day, -1);
				String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", time_Zone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", time_Zone);
				where = " dt >= '" + last_day +"' and dt <= '" +tomorrow+"' and eventtime >= "  + startTime + " and eventtime <= " + endTime +" ";
			}
			queryStatement  = this.getBigDataStatement(statementId);
			
			// Each server and occupation pair gets one row with its distinct role count.
			String allCommandStr = "select serverid,occupation,count(distinct roleid) "
					+ "from rolecreate "
					+ "where "+where+" "
					+ "group by serverid,occupation";
			
			resultSet = queryStatement.executeQuery(allCommandStr);

			statement = this.getMysqlStatement("insert into new_role_occupation_statistics (day,timezone,serverid,occupationid,user_number) values (?," + time_Zone + ",?,?,?)");
			// Queued ahead of the inserts; it covers the same day and timezone, limited to rows
			// with channel and platform '0' and a non-zero server.
			statement.addBatch("delete from new_role_occupation_statistics where day = '"+day+"'" + " and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + time_Zone + "");
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while(resultSet.next()) {
				// Each row holds midnight of day, the server, the occupation and the count, in
				// that order.
				statement.setTimestamp(1, time);
				statement.setInt(2, resultSet.getInt(1));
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
		// Runs only when given exactly three arguments and a parsable first-argument day.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
			NewRoleOccupationStatistics nros= new NewRoleOccupationStatistics();
			nros.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
