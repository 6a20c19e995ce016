/*
 * Measures, per platform, how many users active on each earlier start day are also active on the
 * given day, and rewrites those counts into acitve_user_left with serverid and channelid set to 0.
 * One query runs per offset in days. Each adds its rows to a single batch that begins with a
 * delete of the day's non-zero-platform rows, and one commit ends the run.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveUserLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Offsets in days back from day: every day from 1 to 59, then every 30 days up to 359, then
	 * every 60 days up to 719. For example, the entry 89 sets dayBegin 89 days before day.
	 */
	private static final int[] days = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
			39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 89, 119, 149, 179,
			209, 239, 269, 299, 329, 359, 419, 479, 539, 599, 659, 719};

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

		TimeUtil timer = new TimeUtil();
		PreparedStatement ps = null;
		Statement bigDataStatement = null;
		ResultSet rs = null;

		try{
			String remove_userid_sql = "";
			String remove_userid_where = "";
			// When enabled, users listed in remove_userid_kudu with usertype 1 since the open date
			// are dropped through the left join plus the c.userid is null filter.
			if (remove_userid != null && remove_userid.equals("true")){
				remove_userid_sql = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
				remove_userid_where = " and c.userid is null ";
			}
			bigDataStatement = getBigDataStatement(statementId);
			ps = getMysqlStatement("insert into acitve_user_left (logdate, timezone, serverid, channelid, platformid, createdate, remainnum) values (?,?,?,?,?,?,?)");
			ps.addBatch("delete from acitve_user_left where logdate = '" + day + "' and timezone = " + timezone + " and platformid != 0");
			for (int i = 0; i < days.length; i++) {
				String dayBegin = DateUtil.getFewDaysAgoString(day, -days[i]);
				if(!DateUtil.isOpenedDate(dayBegin)) {
					continue;
				}
				// A user counts only if active on the same platform on both dayBegin and day.
				// Platforms with no such users produce no row.
				String queryTotalRole = "select a.platform, count(distinct a.userid) from (select distinct platform, userid from dayuseractive where dt = '" + dayBegin + "' and timezone = " + timezone + ")a left join (select distinct platform, userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") b on a.userid = b.userid and a.platform = b.platform"+ remove_userid_sql +" where b.userid is not null " + remove_userid_where + " group by a.platform";
				rs = bigDataStatement.executeQuery(queryTotalRole);
				while (rs.next()) {
					ps.setString(1, day);
					// Integer.parseInt throws NumberFormatException if timezone is not a whole
					// number, which ends the run before the commit.
					ps.setInt(2, Integer.parseInt(timezone));
					ps.setInt(3, 0);
					ps.setInt(4, 0);
					ps.setInt(5, rs.getInt(1));
					ps.setString(6, dayBegin);
					ps.setInt(7, rs.getInt(2));
					ps.addBatch();
				}
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		}
		finally {
			closeAllConnection(ps, bigDataStatement, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (null != DateUtil.getDay(args[0])) {
				new ActiveUserLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
