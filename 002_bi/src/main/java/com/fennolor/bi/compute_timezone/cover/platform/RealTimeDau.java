/*
 * Counts distinct active users from dayuseractive per five-minute slot and platform for one day
 * and timezone, and rewrites the platform rows of realtime_dau. Each user is put in the slot of
 * their earliest logtime that day, so a user is counted once rather than in every slot they were
 * active. When ifornot_spark is "1", tagvalue is an extra grouping column and is inserted too;
 * otherwise only platform is used. Both branches delete the old platform rows, batch the new ones
 * and commit once.
 */
package com.fennolor.bi.compute_timezone.cover.platform;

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
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil clock = new TimeUtil();
		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		String join = "";
		String where = "";
		
		try {
			// When remove_userid is "true", the left join plus 'c.userid is null' drops users
			// listed in remove_userid_kudu with usertype 1 from dt mOpenDate on. In every other
			// case both fragments stay empty and no user is excluded.
			if(remove_userid != null){
				if(remove_userid.equals("true")){
					join = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+ mOpenDate +"' and c.usertype = 1 ";
					where = " and c.userid is null ";
				}
			}
			
			stmt = getBigDataStatement(statementId);
			
			if (ifornot_spark.equals("1")) {
				// floor(unix_timestamp/300)*300 rounds down to a five-minute boundary, e.g. a
				// first logtime of 13:07:42 falls in 13:05:00. min(logtime) per user and tagvalue
				// means the first activity decides the slot.
				String sql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute,"
						+ " platform, tagvalue, count(distinct a.userid) from (select min(a.logtime) as logtime, "
						+ "a.platform, a.tagvalue, a.userid from dayuseractive a " + join
						+ " where a.dt = '"+day+"' and a.timezone = "+timezone+ where
						+ " group by a.platform, a.userid, a.tagvalue) a group by fiveMinute, platform, tagvalue";

				rs = stmt.executeQuery(sql);
				ps = getMysqlStatement("insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?,"+timezone+",?,'0','0',?,?,?)");
				// Clears the day's earlier platform rows for this timezone before any insert is
				// queued, so reruns replace them rather than duplicate them.
				ps.execute("delete from realtime_dau where day = '"+ day +"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");

				Timestamp now = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					ps.setTimestamp(1, now);
					// Characters 11 to 16 of 'yyyy-MM-dd HH:mm:ss' are 'HH:mm', so the slot
					// 13:05:00 is stored as 13:05.
					ps.setString(2, rs.getString(1).substring(11, 16));
					ps.setString(3, rs.getString(2));
					ps.setString(4, rs.getString(3));
					ps.setInt(5, rs.getInt(4));
					ps.addBatch();
				}
				ps.executeBatch();
				ps.getConnection().commit();
			} else {
				// Same bucketing as the branch above without tagvalue: the first logtime per
				// platform and user decides the slot.
				rs = stmt.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute,"
						+ " platform, count(distinct a.userid) from (select min(a.logtime) as logtime, a.platform,"
						+ " a.userid from dayuseractive a " + join
						+ " where a.dt = '"+day+"' and a.timezone = "+timezone+ where
						+ " group by a.platform, a.userid) a group by fiveMinute, platform");
				ps = getMysqlStatement("insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,dau) values (?,"+timezone+",?,'0','0',?,?)");
				ps.execute("delete from realtime_dau where day = '"+ day +"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");
				Timestamp now = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					ps.setTimestamp(1, now);
					ps.setString(2, rs.getString(1).substring(11, 16));
					ps.setString(3, rs.getString(2));
					ps.setInt(4, rs.getInt(3));
					ps.addBatch();
				}
				ps.executeBatch();
				ps.getConnection().commit();
			}

			LOGGER.info("end, useTime={}", clock.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmt, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only with three arguments and a day that DateUtil.getDay can parse.
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				RealTimeDau solve = new RealTimeDau();
				solve.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
