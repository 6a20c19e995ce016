/*
 * Counts, for one report day and timezone, the paying users who are still active on that day,
 * split by tag value and channel, for each offset in a fixed list. For each offset it gets a
 * second date from DateUtil and skips that date if it fails DateUtil.isOpenedDate. Otherwise it
 * joins that date's payers with the report day's active users in the big-data store and queues one
 * MySQL insert per result row. All rows are sent in a single batch and commit at the end, and main
 * runs the job from three command-line arguments.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstPayUserLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * The offsets are 1 to 59 one by one, then every 30 from 89 to 359, then every 60 from 419 to
	 * 719, which makes 75 entries. Each entry can add rows under its own createdate.
	 */
	private static final int days[] = new int[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,
			28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,89,119,
			149,179,209,239,269,299,329,359,419,479,539,599,659,719};
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// Parsing and printing the value turns timezone into a plain integer string, so "08"
		// becomes "8". It is pasted unquoted into the SQL below, and text that is not a number
		// throws NumberFormatException here.
		timezone = String.valueOf(Integer.parseInt(timezone));
		// Sending day through DateUtil with a zero offset means the dt filters and the logdate
		// column use the string DateUtil produces, not the raw argument.
		day = DateUtil.getFewDaysAgoString(day, 0);
		
		
		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet resultSet = null;
		try {
			bigDataStatement = getBigDataStatement(statementId);
			mysqlStatement = getMysqlStatement("insert into firstpay_user_left(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum) "
					+ "values (?,?,?,?,?,?,?,?)");
			// Before any insert is queued, this removes rows for this logdate and timezone that
			// have a non-zero channel and serverid and platformid '0'.
			mysqlStatement.execute("delete from firstpay_user_left where logdate = '" + day + "' and timezone = " + timezone
					+ " and serverid='0' and channelid!='0' and platformid='0'");
			for (int i = 0; i < days.length; i ++) {
				// For days[i] = 7 the call gets -7, and the result becomes the payer date for this
				// pass.
				String date = DateUtil.getFewDaysAgoString(day, -days[i]);
				if (!DateUtil.isOpenedDate(date)) {
					continue;
				}
				
				// Each executeQuery on the same Statement closes the previous result set, which
				// was fully read by the loop before it. The inner join keeps only users who paid
				// on date and are also in dayuseractive on day, and it counts distinct users per
				// tagvalue and channel.
				resultSet = bigDataStatement.executeQuery("select b.tagvalue, a.channel, count(distinct a.userid) from "
						+ " (select distinct channel, userid from payuser where dt = '" + date + "' and timezone = " + timezone
						+ " and platform = 0 and serverid = 0 and channel != '0')a "
						+ " inner join (select distinct tagvalue, userid from dayuseractive where dt = '" + day + "' "
						+ "and timezone = " + timezone + ") b on a.userid = b.userid group by b.tagvalue, a.channel");
				while (resultSet.next()) {
					mysqlStatement.setString(1, day);
					mysqlStatement.setInt(2, Integer.parseInt(timezone));
					mysqlStatement.setString(3, resultSet.getString(1));
					// Server and platform are written as "0" to match the query's serverid = 0 and
					// platform = 0 filters and the keys of the delete.
					mysqlStatement.setString(4, "0");
					mysqlStatement.setString(5, resultSet.getString(2));
					mysqlStatement.setString(6, "0");
					// logdate holds the report day on every row, and createdate holds the payer
					// date, which tells the offsets apart.
					mysqlStatement.setString(7, date);
					mysqlStatement.setInt(8, resultSet.getInt(3));
					mysqlStatement.addBatch();
				}
			}
			
			// One batch carries the rows for every offset. If a query throws first, the exception
			// skips this line, so none of the queued rows are sent.
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// The job runs only with exactly three arguments whose first one DateUtil.getDay can
		// parse. Otherwise main returns without output.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) { 
			FirstPayUserLeft leftUser = new FirstPayUserLeft();
			leftUser.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
