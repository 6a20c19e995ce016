/*
 * Computes, for one timezone, how many users created one day before the given day were active on
 * that day, per channel and user tag, and stores those counts. A first query counts the created
 * users. ComputeUtil folds that result into a map keyed by channel and tag. A second query counts
 * which of those users appear in realtime_activeuser within the given day's time bounds, and that
 * result is folded into the same map. The map is then written out in one batch that begins by
 * deleting earlier channel rows for that creation day and timezone.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryUserSecondLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_user_second_left_tag";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement insertPs = null;
		PreparedStatement selectPs = null;
		PreparedStatement selectPs2 = null;
		ResultSet resultSet = null;
		ResultSet resultSet2 = null;
		// The logday bounds reach one day either side of day and drop the dashes, so they can be
		// compared without quotes; the eventtime range below narrows the match to day itself.
		String yesterday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		// These are the epoch values of the first and last second of day in the given timezone, as
		// TimeUtil computes them, and they are compared against eventtime.
		long todayValue = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long todayEndValue = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		// This uses the same one-day offset as yesterday but keeps the dashes, because it is
		// compared as a quoted createDay and day value; it selects the cohort of users created on
		// that earlier day.
		String day2 = DateUtil.getFewDaysAgoString(day, -1);
		try {
			// The cohort size per channel and tag. The conditions platform = 0, serverid = 0 and
			// channel != '0' keep only channel-level rows, which is the same slice the delete
			// below clears.
			String usercreatesql = "select channel, tagvalue, count(distinct userid) from tagtotalusercreate where timezone = " + timezone +
					" and createDay = '" + day2 + "' and platform = 0 and serverid = 0 and channel != '0' group by channel, tagvalue";
			selectPs = getMysqlReadStatement(usercreatesql);
			resultSet = selectPs.executeQuery();
			Map<String, UserDayLeftBean> userLeftMap = new HashMap<String, UserDayLeftBean>();
			// This must run before the login step, which adds its counts to the entries that this
			// call puts into the map.
			ComputeUtil.computeLeftUserCreateNumById(resultSet, userLeftMap);

			// The same cohort is joined to activity on day. count(distinct) makes a user with many
			// events count once.
			String class2sql = "select a.channel, a.tagvalue, count(distinct a.userid) from tagtotalusercreate a "
					+ "inner join realtime_activeuser b on a.userid=b.userid "
					+ " where a.createday='"+day2+"' and a.timezone="+timezone+" and a.platform = 0 and a.serverid = 0 and a.channel != '0' and b.logday >="+yesterday+" and b.logday <="+tomorrow
					+" and b.eventtime >="+todayValue+" and b.eventtime <="+todayEndValue +"  group by a.channel, a.tagvalue";
			selectPs2 = getMysqlReadStatement(class2sql);
			resultSet2 = selectPs2.executeQuery();
			ComputeUtil.computeLeftLoginUserNumById(resultSet2, userLeftMap);
			
			// Only day, channel, tag, the two counts and the rate are bound per row; timezone is
			// inlined, and serverid and platformid are fixed at '0'.
			String insertSql = "insert into "+TABLE+" (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) "
					+ "values (?," + timezone + ",'0',?,'0',?,?,?,?)";
			insertPs = getMysqlStatement(insertSql);
			String deleteSql = "delete from "+TABLE+" where day = '" + day2 + "' and timezone = " + timezone + " and platformid = '0' and channelid != '0' and serverid = '0'";
			// The delete is queued ahead of the inserts, so a rerun for the same creation day and
			// timezone replaces the channel rows instead of adding to them.
			insertPs.addBatch(deleteSql);
			// Rows are dated by the cohort's creation day, day2, not by the activity day.
			Timestamp time = new Timestamp(DateUtil.getDay(day2).getTime());
			for (Map.Entry<String, UserDayLeftBean> entry : userLeftMap.entrySet()) {
				UserDayLeftBean tmp = entry.getValue();
				String keyTmp = tmp.getId();
				// The key is split at its first "_" only, into channel and tag.
				String id = keyTmp.split("_", 2)[0];
				String tagvalue = keyTmp.split("_", 2)[1];
				insertPs.setTimestamp(1, time);
				insertPs.setString(2, id);
				insertPs.setString(3, tagvalue);
				insertPs.setInt(4, tmp.getUserCreateNum());
				insertPs.setInt(5, tmp.getLoginUserNum());
				insertPs.setFloat(6, tmp.getDayLeft());
				
				insertPs.addBatch();
			}
			insertPs.executeBatch();
			// The delete and all the inserts are committed together after the whole batch has run.
			insertPs.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			// This runs on success and on failure alike, releasing both queries and the insert
			// statement.
			closeAllConnection(insertPs, selectPs, selectPs2, resultSet, resultSet2);
		}
	}
	
	/**
	 * Expects exactly day, statementId and timezone. It returns silently if the count differs or
	 * if DateUtil.getDay cannot parse day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) == null) {
				return;
			}
            new RealTimeCountryUserSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        } else {
            return;
        }
	}
}
