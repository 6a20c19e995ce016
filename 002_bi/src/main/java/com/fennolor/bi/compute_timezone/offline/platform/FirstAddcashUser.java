/*
 * Counts distinct paying users in payuser for one day and timezone, grouped by country tag (or one
 * 'nation' bucket) and platform, and writes the counts to first_addcash_user and
 * realtime_first_pay_user. selectAndInsertMysql builds an optional tag join from inherited
 * settings and runs one query on the big-data store. It then copies each result row into two MySQL
 * batches, each led by a delete of that day's platform rows. main runs it with three command-line
 * arguments.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstAddcashUser  extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementid,String timezone) throws Exception
	{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlStatement		= null;
		PreparedStatement mysqlStatementRealtime= null;
		Statement 				bigdataStatement	= null;
		ResultSet 				resultSet			= null;

		String join_sql,country_st;
		// When the inherited ifornot_country equals "true", users are joined to tag rows dated
		// from mOpenDate through day and grouped by tag value. A user with no tag row in that
		// range is not counted, and a user with several tag values is counted once under each.
		if (ifornot_country.equals("true")) {
			country_st = " b.tagvalue as tagvalue ";
			join_sql   = " inner join (select id,tagvalue from tag where dt >= '"+mOpenDate+"' and dt <= '"+day+"') as b on a.userid = b.id ";
		} else {
			// Otherwise every row carries the constant 'nation', so grouping by tagvalue leaves
			// one group per platform.
			country_st = " 'nation' as tagvalue ";
			join_sql   = "";
		}

		try {
			// This query has no cohort offset and filters payuser on day itself. Its columns are
			// read by position below: 1 tag, 2 platform, 3 count.
			String sqlSelect = "select "+country_st+", platform, count(distinct userid) from payuser a "+join_sql+" where dt = '" + day + "' and timezone="+timezone+" and platform != 0 and serverid = 0 and channel = '0' group by tagvalue, platform";
			bigdataStatement 		= getBigDataStatement(statementid);
			resultSet 				= bigdataStatement.executeQuery(sqlSelect);

			String sqlInsert  = "insert into first_addcash_user (day,timezone,tagvalue,serverid,channelid,platformid,first_addcash_user) values (?,"+timezone+",?,'0','0',?,?)";
			mysqlStatement	= getMysqlStatement(sqlInsert);
			// The delete runs before the inserts queued in this batch, so a rerun for the same day
			// and timezone replaces the earlier rows.
			mysqlStatement.addBatch("delete from first_addcash_user where day = '" + day + "' and platformid != '0' and serverid = '0' and channelid = '0' and timezone="+timezone);

			sqlInsert	= "insert into realtime_first_pay_user (day,timezone,tagvalue,serverid,channelid,platformid,first_pay_user) values (?,"+timezone+",?,'0','0',?,?)";
			mysqlStatementRealtime		= getMysqlStatement(sqlInsert);
			mysqlStatementRealtime.addBatch("delete from realtime_first_pay_user where day = '" + day + "' and platformid != '0' and serverid = '0' and channelid = '0' and timezone="+timezone);

			// Both tables are stamped with the run day.
			java.sql.Timestamp orderTime = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
			// An empty result leaves only the two deletes in the batches, which clears the day's
			// platform rows.
			while (resultSet.next()) {
				mysqlStatement.setTimestamp(1,orderTime);
				mysqlStatement.setString(2,resultSet.getString(1));
				mysqlStatement.setString(3,resultSet.getString(2));
				mysqlStatement.setInt(4,resultSet.getInt(3));
				mysqlStatement.addBatch();
				mysqlStatementRealtime.setTimestamp(1,orderTime);
				mysqlStatementRealtime.setString(2,resultSet.getString(1));
				mysqlStatementRealtime.setString(3,resultSet.getString(2));
				mysqlStatementRealtime.setInt(4,resultSet.getInt(3));
				mysqlStatementRealtime.addBatch();
			}

			// Each table is committed on its own. A failure in the realtime batch leaves
			// first_addcash_user already committed.
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();

			mysqlStatementRealtime.executeBatch();
			mysqlStatementRealtime.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement,mysqlStatementRealtime,bigdataStatement,
					resultSet);
		}
	}

	public static void main(String[] args) throws Exception
	{
		// main returns silently unless it gets exactly day, statement id and timezone, and
		// DateUtil.getDay accepts the day.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		FirstAddcashUser demo = new FirstAddcashUser();
		demo.selectAndInsertMysql(args[0], args[1],args[2]);
	}
}
