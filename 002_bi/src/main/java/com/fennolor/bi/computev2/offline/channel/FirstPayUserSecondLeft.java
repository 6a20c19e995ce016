/*
 * Takes the payers of the date at DateUtil offset -1 from the report day and counts, per channel,
 * how many paid and how many of those are active on the report day. It writes both counts and a
 * ratio to firstpay_user_second_left. ComputeUtil builds one map from two big-data queries, and
 * each map entry becomes one insert. A delete of the same date and timezone is queued first, and
 * everything is sent in one batch followed by one commit.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstPayUserSecondLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// Re-printing the parsed integer normalizes timezone, for example "08" to "8". The value
		// goes unquoted into the SQL, and input that is not a number fails here with
		// NumberFormatException.
		timezone = String.valueOf(Integer.parseInt(timezone));
		day = DateUtil.getFewDaysAgoString(day, 0);
		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet resultSet = null, resultSet1=null;
		// Output rows use this derived date as their day key, so the run for one report day writes
		// the row for the payer date.
		String date = DateUtil.getFewDaysAgoString(day, -1);
		// Exiting before try means no big-data or MySQL statement is opened for dates that fail
		// the open-date check.
		if (!DateUtil.isOpenedDate(date)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			bigDataStatement = getBigDataStatement(statementId);
			// Gives the number of distinct payers per non-zero channel on date, with platform and
			// server 0.
			resultSet = bigDataStatement
					.executeQuery("select channel,count(distinct userid) from payuser where dt= '"
							+ date
							+ "' and timezone="
							+ timezone
							+ " and platform = 0 and serverid = 0 and channel != '0' group by channel order by channel");
			Map<String, UserDayLeftBean> userDayLeftBeans = new HashMap<String, UserDayLeftBean>();
			// Fills the map from the per-channel payer rows.
			ComputeUtil.computeLeftUserCreateNum(resultSet, userDayLeftBeans);
			
			// Executing on the same Statement closes the earlier result set, which ComputeUtil has
			// already consumed. The left join filtered on b.userid not null keeps only payers
			// active on day.
			resultSet1 = bigDataStatement
					.executeQuery("select a.channel,count(distinct a.userid) from (select distinct channel,userid from payuser where dt= '"
							+ date
							+ "' and timezone="
							+ timezone
							+ " and platform = 0 and serverid = 0 and channel != '0') as a left join (select distinct userid from dayuseractive where "
							+ "dt = '"
							+ day
							+ "' and timezone="
							+ timezone
							+ " and channel != '0') b on a.userid = b.userid where b.userid is not null group by a.channel");
			// Adds the active counts to the same map the first ComputeUtil call filled, so it has
			// to follow that call.
			ComputeUtil.computeLeftLoginUserNum(resultSet1, userDayLeftBeans);
			
			// timezone is inlined as a literal, so the parameters are: 1 timestamp, 2 channel id,
			// 3 before count, 4 after count, 5 the float ratio.
			mysqlStatement = getMysqlStatement("insert into firstpay_user_second_left (day,timezone,channelid,beforenum,afternum,firstpay_user_second_left) values "
					+ "(?," + timezone + ",?,?,?,?)");
			// Queued before the inserts, so inside the batch it removes this date's
			// non-zero-channel rows for the timezone before new rows go in.
			mysqlStatement.addBatch("delete from firstpay_user_second_left where day = '" + date + "' and serverid = '0' "
					+ "and platformid = '0' and channelid != '0' and timezone=" + timezone + "");
			
			// The start of the derived date, as a Timestamp, is shared by every inserted row.
			Timestamp logTime = new Timestamp(DateUtil.getDay(date).getTime());
			for (Map.Entry<String, UserDayLeftBean> entry : userDayLeftBeans.entrySet()) {
				UserDayLeftBean left = entry.getValue();
				mysqlStatement.setTimestamp(1, logTime);
				mysqlStatement.setString(2, left.getId());
				// If 80 users paid on date and 20 of them are active on day, this channel gets
				// beforenum 80 and afternum 20.
				mysqlStatement.setInt(3, left.getUserCreateNum());
				mysqlStatement.setInt(4, left.getLoginUserNum());
				mysqlStatement.setFloat(5, left.getDayLeft());
				mysqlStatement.addBatch();
			}
			
			// The delete and the inserts run as one batch, then the connection commits.
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, resultSet, resultSet1);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with three arguments and a first argument that DateUtil.getDay can parse.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) { 
			FirstPayUserSecondLeft leftUser = new FirstPayUserSecondLeft();
			leftUser.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
