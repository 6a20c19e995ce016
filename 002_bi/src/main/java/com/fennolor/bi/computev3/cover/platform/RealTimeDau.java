/*
 * Counts, for one date and timezone, the distinct users in dayuseractive by the five-minute slot
 * of their first activity, per platform, and also per tagvalue when the Spark flag is set. It can
 * leave out users in remove_userid_kudu. The results replace the day's rows in realtime_dau
 * through a batch that deletes first and then inserts, followed by a commit.
 */
package com.fennolor.bi.computev3.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDau extends SQLBase {

	private final static Logger logger = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String date, String id, String timeZone) throws Exception {
		logger.info("start, day={}, statementId={}, timezone={}", date, id, timeZone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement preparedStatement = null;
		Statement bdStatement = null;
		ResultSet resultSet = null;
		try {
			
			String on_removeuserid = ""; // 需要过滤的角色
			String where_removeuserid = "";
			// Only the exact text "true" enables the exclusion. The where fragment starts with
			// "and" because it is appended to the inner query's date and timezone conditions.
			// Users with a removal row from mOpenDate onward with usertype 1 are therefore dropped
			// before their earliest logtime is found.
			if (remove_userid != null && remove_userid.equals("true")) {
				on_removeuserid = " left join remove_userid_kudu c on a.userid = c.userid" + " and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
			    where_removeuserid = " and c.userid is null ";
			}
						
			bdStatement = getBigDataStatement(id);
			if(ifornot_spark.equals("1")) {
				// Each user keeps only the earliest logtime per platform and tagvalue, so a user
				// counts once, in the slot of first activity. Tags are read from dayuseractive's
				// own tagvalue, not a join.
				String sql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, platform, tagvalue, count(distinct a.userid) from " +
								"(" + "select min(a.logtime) as logtime, a.platform, a.tagvalue, a.userid" +
								" from dayuseractive a " + on_removeuserid + 
								" where a.dt = '" + date + "' and a.timezone = " + timeZone+ where_removeuserid +
								" group by a.platform, a.userid, a.tagvalue) a group by fiveMinute, platform, tagvalue";
					resultSet = bdStatement.executeQuery(sql);
					String sqlInsert = "insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?," + timeZone + ",?,0,0,?,?,?)";
					preparedStatement = getMysqlStatement(sqlInsert);
					// Placed first in the batch so a rerun overwrites this day's nonzero-platform
					// rows instead of adding duplicates.
					String sqlDelete = "delete from realtime_dau where day = '" + date + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid != 0";
					preparedStatement.addBatch(sqlDelete);
					Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
					while (resultSet.next()) {
						preparedStatement.setTimestamp(1, day);
						// substring(11, 16) keeps the HH:mm of the slot, for example 00:05.
						preparedStatement.setString(2, resultSet.getString(1).substring(11, 16));
						preparedStatement.setInt(3, resultSet.getInt(2));
						preparedStatement.setString(4, resultSet.getString(3));
						preparedStatement.setInt(5, resultSet.getInt(4));
						preparedStatement.addBatch();
					}
					preparedStatement.executeBatch();
					preparedStatement.getConnection().commit();
			}else{
				String sql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, platform, count(distinct a.userid) from " + 
						"(" + "select min(a.logtime) as logtime, a.platform, a.userid" +
                        " from dayuseractive a " + on_removeuserid +
                        " where a.dt = '" + date + "' and a.timezone = " + timeZone + where_removeuserid +
                        " group by a.platform, a.userid) a group by fiveMinute, platform";
					resultSet = bdStatement.executeQuery(sql);
					// The untagged variant has no tagvalue column, so parameter 4 holds the count
					// from column 3.
					String sqlInsert = "insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,dau) values (?," + timeZone + ",?,0,0,?,?)";
					preparedStatement = getMysqlStatement(sqlInsert);
					String sqlDelete = "delete from realtime_dau where day = '" + date + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid != 0";
					preparedStatement.addBatch(sqlDelete);
					Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
					while (resultSet.next()) {
						preparedStatement.setTimestamp(1, day);
						preparedStatement.setString(2, resultSet.getString(1).substring(11, 16));
						preparedStatement.setInt(3, resultSet.getInt(2));
						preparedStatement.setInt(4, resultSet.getInt(3));
						preparedStatement.addBatch();
					}
					preparedStatement.executeBatch();
					preparedStatement.getConnection().commit();
			}
			

			logger.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, bdStatement, resultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		// Needs three arguments, and the first must give a non-null day from DateUtil.getDay;
		// otherwise nothing runs.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeDau().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
