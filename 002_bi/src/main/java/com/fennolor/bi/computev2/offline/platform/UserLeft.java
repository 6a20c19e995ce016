/*
 * Writes retention counts by creation day into user_left. For the given day and each offset in
 * days, it counts users created that many days earlier, per tagvalue and platform, who were active
 * on the given day. Rows already logged for the day are deleted first. One insert per result row
 * is then batched and committed at the end.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* @ClassName: UserLeft
* @Description:按创建日期计算各天数的留存人数
*/
public class UserLeft extends SQLBase{
	private static final Logger LOGGER  = LoggerFactory.getLogger("calculate");

	/**
	 * Offsets in days before the given day: every value from 1 to 59, then 89 to 359 in steps of
	 * 30, then 419 to 719 in steps of 60.
	 */
	private static final int[] days = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,
		33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,89,119,149,179,209,239,269,299,
		329,359,419,479,539,599,659,719};

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
		TimeUtil time = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			int timezoneValue = Integer.parseInt(timezone);
			statement = getBigDataStatement(statementId);
			preparedStatement = getMysqlStatement("insert into user_left(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?,?,?)");
			// Runs at once rather than in the batch. It is keyed on logdate, the given day, so one
			// run replaces the rows for all offsets.
			preparedStatement.execute("delete from user_left where logdate = '" + day + "' and timezone = "+ timezoneValue +" and serverid='0' and channelid='0' and platformid!='0'");
			for(int i=0; i<days.length; i++) {
				int dayNum = days[i];
				String date = DateUtil.getFewDaysAgoString(day, -dayNum);
				// An offset whose creation day predates the open date is skipped, and later
				// offsets still run.
				if (!DateUtil.isOpenedDate(date)) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				sb.append("select a.tagvalue,a.platform,count(distinct a.userid) from ");
				sb.append("(select distinct tagvalue,platform,userid from totalusercreate where dt = '" + date + "' and timezone = "+ timezoneValue +" and platform != 0 and serverid = 0 and channel = '0')a ");
				sb.append("left join (select distinct userid from dayuseractive" +
					" where dt = '" + day + "' and timezone = "+ timezoneValue +") b on a.userid = b.userid ");
				sb.append("where b.userid is not null group by a.tagvalue, a.platform");
				// For offset 1, this counts users created the day before who were active on day.
				rs = statement.executeQuery(sb.toString());
				while(rs.next()) {
					preparedStatement.setString(1,day);
					preparedStatement.setInt(2,timezoneValue);
					preparedStatement.setString(3, rs.getString(1));
					// Server and channel are fixed to '0', matching the delete filter.
					preparedStatement.setString(4, "0");
					preparedStatement.setString(5, "0");
					preparedStatement.setString(6, rs.getString(2));
					preparedStatement.setString(7, date);
					preparedStatement.setInt(8, rs.getInt(3));
					preparedStatement.addBatch();
				}
			}
			// A single batch holds the rows for all offsets, so nothing is inserted until every
			// query has run.
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());
		}
		finally {
			closeAllConnection(preparedStatement, statement, rs);
		}
	}

	
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
