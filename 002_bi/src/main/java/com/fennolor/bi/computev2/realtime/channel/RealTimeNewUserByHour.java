/*
 * Counts, per hour and channel, new users seen in realtime_activeuser on one day and rewrites the
 * channel-level rows of realtime_new_user_by_hour. Each user is reduced to their earliest activity
 * time and the channel of their earliest event. A user is new when totalusercreate holds no record
 * for them in this timezone with an earlier createday. When remove_userid is "true", users listed
 * in remove_userid are dropped. The counts pass through RealTimeComputeUtil into a map keyed by
 * hour and channel, which replaces the day's rows in one batch before a commit.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 实时统计当天渠道每小时的新增用户数
 *
 *
 */
public class RealTimeNewUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");

	private static final String TABLE = "realtime_new_user_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,statementId, timezone);
		
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlInsertPS = null;
		PreparedStatement mysqlSelectPS = null;

		ResultSet rs = null;

		try {
			String removeSql_A = "";
			String removeSql_B = "";
			// The left join with "c.userid is null" excludes users who have a remove_userid row of
			// usertype 1 dated on or after mOpenDate, and that date is embedded as a quoted
			// literal.
			if (remove_userid != null && remove_userid.equals("true")) {
				removeSql_A = " left join remove_userid c on a.userid = c.userid and c.day >= '"
						+ mOpenDate
						+ "' and c.usertype = 1 ";
				removeSql_B = " and c.userid is null ";
			}
			String selectSql = "";
			String min = " logtime ";
			// The alias "logtime" is kept in both modes, so the outer left(a.logtime,13) works
			// whether the value came from logtime or from shifted eventtime.
			String datetime = " min(a.logtime)logtime ";
			List<String> selectParams = new ArrayList<String>();
			String logdaytime = " logday = ? ";
			if (is_multi_timezone.equals("true")) {
				String logdayStart = DateUtil.getFewDaysAgoString(day, -1)
						.replaceAll("-", "");
				String logdayEnd = DateUtil.getFewDaysAgoString(day, +1)
						.replaceAll("-", "");
				long timestampStart = TimeUtil.strToTimestamp(day
						+ " 00:00:00", timezone);
				long timestampEnd = TimeUtil.strToTimestamp(day
						+ " 23:59:59", timezone);
				// In multi-timezone mode, the earliest eventtime is shifted by (timezone - 8)
				// hours, and its ? is the first placeholder in the SQL, so the timezone is bound
				// first.
				datetime = " min(date_add(FROM_UNIXTIME(a.eventtime),interval ((?-8)*60) minute))logtime ";
				selectParams.add(timezone);
				min = " eventtime ";
				// The widened logday window and local-day eventtime bounds are inlined as
				// literals, so this branch adds no placeholder for them.
				logdaytime = " logday >=" + logdayStart
						+ " and logday <=" + logdayEnd
						+ " and eventtime >=" + timestampStart
						+ " and eventtime <=" + timestampEnd + " ";
			} else {
				// In single-timezone mode, the compact logday is the first bound parameter.
				selectParams.add(day.replaceAll("-", ""));
			}
			// Day and timezone fill the join's createday and timezone placeholders, which are the
			// last ones in the SQL.
			selectParams.add(day);
			selectParams.add(timezone);
			// The outer hour is the first 13 characters, "yyyy-MM-dd HH", of each user's earliest
			// time, so each user is counted once, in the hour of first activity.
			selectSql = "select left(a.logtime,13) as hour, a.channelid, count(distinct a.userid) from "
					+ "(select substring_index(group_concat(distinct channelid order by "+min+"),',',1) as channelid "
					+",userid, "+datetime+" from realtime_activeuser a where "+logdaytime+" group by userid) a "
					+ "left join totalusercreate b "
					+ "on a.userid = b.userid and b.createday < ? and b.timezone = ?"+removeSql_A
					+ " where b.userid is null "
					+ removeSql_B
					+ "group by hour, a.channelid";
			mysqlSelectPS = getMysqlReadStatement(selectSql);
			for (int i = 0; i < selectParams.size(); i++) {
				mysqlSelectPS.setString(i + 1, selectParams.get(i));
			}
			rs = mysqlSelectPS.executeQuery();
			// The utility turns the hour and channel rows into a map whose keys supply the integer
			// hour and channel id used in the inserts.
			Map<HourAndIdBean, Integer> map = RealTimeComputeUtil.getNewUserMapByHour(rs, day);
			mysqlInsertPS = getMysqlStatement("insert into "
					+ TABLE
					+ " (day,"
					+ "timezone,"
					+ "hour,"
					+ "serverid,"
					+ "channelid,"
					+ "platformid," + "new_user) values (?,?,?,'0',?,'0',?)");

			// The delete clears all hours for the day's channel rows, and the inserts below then
			// rebuild them from the current query.
			PreparedStatement mysqlDeletePS = mysqlInsertPS.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0'" +" and platformid = '0' "+" and channelid != '0' ");
			try {
				mysqlDeletePS.setString(1, day);
				mysqlDeletePS.setString(2, timezone);
				mysqlDeletePS.executeUpdate();
			} finally {
				mysqlDeletePS.close();
			}
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			for (Entry<HourAndIdBean, Integer> entry : map.entrySet()) {
				HourAndIdBean bean = entry.getKey();
				Integer new_user = entry.getValue();
				mysqlInsertPS.setTimestamp(1, timestamp);
				mysqlInsertPS.setString(2, timezone);
				mysqlInsertPS.setInt(3, bean.getHour());
				mysqlInsertPS.setString(4, bean.getId());
				mysqlInsertPS.setInt(5, new_user);
				mysqlInsertPS.addBatch();
			}
			mysqlInsertPS.executeBatch();
			mysqlInsertPS.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {

			closeAllConnection(mysqlSelectPS, mysqlInsertPS, rs);
		}

	}

	/**
	 * Proceeds only with exactly three arguments and a day accepted by DateUtil.getDay; otherwise
	 * it exits without work.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			String day = args[0];
			String statementId = args[1];
			String timezone = args[2];
			new RealTimeNewUserByHour().selectAndInsertMysql(day,
					statementId, timezone);
		}

	}
}
