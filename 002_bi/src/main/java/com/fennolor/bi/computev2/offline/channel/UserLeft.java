/*
 * Counts, for each tag value and channel, how many users created on each of many earlier dates are
 * active on the run date, and writes the counts to user_left under the run date. Existing channel
 * rows for that run date and zone are deleted at once. One grouped query then runs per offset, its
 * rows go into a single insert batch, and that batch is committed at the end.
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

public class UserLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	// day offsets back from the log date whose creation cohorts are counted
	private static final int[] days = {1,2,3,4,5,6,7,8,9,10,
		11,12,13,14,15,16,17,18,19,20,
		21,22,23,24,25,26,27,28,29,30,
		31,32,33,34,35,36,37,38,39,40,
		41,42,43,44,45,46,47,48,49,50,
		51,52,53,54,55,56,57,58,59,89,
		119,149,179,209,239,269,299,329,359,419,
		479,539,599,659,719};

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil util = new TimeUtil();
		// Makes the zone a plain integer string, so " 08" becomes "8"; a non-numeric value throws
		// before any connection is opened.
		timezone = String.valueOf(Integer.parseInt(timezone.trim()));
		PreparedStatement ps = null;
		Statement statement = null; 
		ResultSet resultSet = null;
		try {
			statement = getBigDataStatement(statementId);
			ps = getMysqlStatement("insert into user_left(logdate,timezone,tagvalue,serverid,channelid," +
					"platformid,createdate,remainnum) values (?,?,?,?,?,?,?,?)");
			String deleteSql = "delete from user_left where logdate = '"+ day +"' and timezone = " + timezone + 
					" and serverid='0' and channelid!='0' and platformid='0'";
			// Unlike the single-cohort jobs, this delete runs immediately rather than inside the
			// batch. It clears every creation date stored for this run date.
			ps.execute(deleteSql);
			for (int i = 0; i < days.length; i++) {
				// Each entry is passed negated, so days[i] = 1 gives an offset of -1 and days[i] =
				// 719 an offset of -719 from day.
				String originDay = DateUtil.getFewDaysAgoString(day, -days[i]);
				// Cohort dates before the opening date are skipped one by one, so later offsets do
				// not stop the loop.
				if (!DateUtil.isOpenedDate(originDay)) continue;
				StringBuilder sql = new StringBuilder();
				sql.append("select a.tagvalue,a.channel,count(distinct a.userid) from ");
				sql.append("(select distinct tagvalue, channel,userid from totalusercreate where dt = '"+ originDay +"'")
				.append(" and timezone = " + timezone +" and platform = 0")
				.append(" and serverid = 0 and channel != '0')a ");
				sql.append("left join (select distinct userid from dayuseractive where dt = '"+ day +"'");
				sql.append(" and timezone = " + timezone +") b on a.userid = b.userid ");
				sql.append("where b.userid is not null group by a.tagvalue,a.channel");
				resultSet = statement.executeQuery(sql.toString());
				// Each result row becomes one insert. It holds the run date, the zone parsed again
				// as an int, tag value, channel and the cohort date, with server and platform
				// fixed to "0".
				while (resultSet.next()) {
					ps.setString(1, day);
					ps.setInt(2, Integer.parseInt(timezone));
					ps.setString(3, resultSet.getString(1));
					ps.setString(4, "0");
					ps.setString(5, resultSet.getString(2));
					ps.setString(6, "0");
					ps.setString(7, originDay);
					ps.setInt(8,resultSet.getInt(3));                     
					ps.addBatch();
				}
				
			}
			// All offsets' rows are sent in one batch and committed together, so a failure on any
			// query leaves none of them committed.
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			closeAllConnection(ps, statement, resultSet);
		}
		
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			UserLeft left = new UserLeft();
			left.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
