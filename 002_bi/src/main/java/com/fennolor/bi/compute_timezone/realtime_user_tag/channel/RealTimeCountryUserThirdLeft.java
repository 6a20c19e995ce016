/*
 * Computes, for one timezone, how many users created two days before the given day were active on
 * that day, per channel and user tag, and stores those counts. A query for the cohort size fills a
 * map through ComputeUtil. A second query joins the same cohort to realtime_activeuser within the
 * given day's epoch bounds, and its counts are added into that map. The entries are then written
 * in one batch that starts by deleting earlier channel rows for that creation day and timezone.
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

public class RealTimeCountryUserThirdLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_user_third_left_tag";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement insertPs = null;
		PreparedStatement selectPs = null;
		PreparedStatement selectPs2 = null;
		ResultSet resultSet = null;
		ResultSet resultSet2 = null;
		// These logday limits sit one day before and one day after day, with the dashes removed
		// for a numeric compare. They are a coarse filter; eventtime does the exact day cut.
		String yesterday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		// These are the start and end of day in the given timezone as epoch values from TimeUtil,
		// and they bound eventtime in the join.
		long todayValue = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long todayEndValue = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		// The offset of -2 is what makes this the two-days-earlier cohort; the dashes stay because
		// createDay and the stored day are compared as quoted strings.
		String day2 = DateUtil.getFewDaysAgoString(day, -2);
		try {
			// The cohort is counted per channel and tag, limited to platform 0, serverid 0 and
			// non-'0' channels, the same slice the delete clears.
			String usercreatesql = "select channel, tagvalue, count(distinct userid) from tagtotalusercreate where timezone = " + timezone +
					" and createDay = '" + day2 + "' and platform = 0 and serverid = 0 and channel != '0' group by channel, tagvalue";
			selectPs = getMysqlReadStatement(usercreatesql);
			resultSet = selectPs.executeQuery();
			Map<String, UserDayLeftBean> userLeftMap = new HashMap<String, UserDayLeftBean>();
			// This creates the map entries, so it has to come before computeLeftLoginUserNumById,
			// which fills in their login counts.
			ComputeUtil.computeLeftUserCreateNumById(resultSet, userLeftMap);

			// Only cohort members with at least one event inside day's bounds are counted, and
			// each is counted once per channel and tag.
			String class2sql = "select a.channel, a.tagvalue, count(distinct a.userid) from tagtotalusercreate a "
					+ "inner join realtime_activeuser b on a.userid=b.userid "
					+ " where a.createday='"+day2+"' and a.timezone="+timezone+" and a.platform = 0 and a.serverid = 0 and a.channel != '0' and b.logday >="+yesterday+" and b.logday <="+tomorrow
					+" and b.eventtime >="+todayValue+" and b.eventtime <="+todayEndValue +"  group by a.channel, a.tagvalue";
			selectPs2 = getMysqlReadStatement(class2sql);
			resultSet2 = selectPs2.executeQuery();
			ComputeUtil.computeLeftLoginUserNumById(resultSet2, userLeftMap);
			
			// Timezone is inlined into the SQL, and serverid and platformid are stored as '0'. The
			// six placeholders are day, channel, tag, created count, login count and rate.
			String insertSql = "insert into "+TABLE+" (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) "
					+ "values (?," + timezone + ",'0',?,'0',?,?,?,?)";
			insertPs = getMysqlStatement(insertSql);
			String deleteSql = "delete from "+TABLE+" where day = '" + day2 + "' and timezone = " + timezone + " and platformid = '0' and channelid != '0' and serverid = '0'";
			// Queuing the delete first lets a rerun for the same creation day and timezone
			// overwrite the earlier channel rows.
			insertPs.addBatch(deleteSql);
			// The stored day is day2, the creation day, so each row is filed under its cohort's
			// date.
			Timestamp time = new Timestamp(DateUtil.getDay(day2).getTime());
			for (Map.Entry<String, UserDayLeftBean> entry : userLeftMap.entrySet()) {
				UserDayLeftBean tmp = entry.getValue();
				String keyTmp = tmp.getId();
				// Key format is channel_tag; it is split at the first "_" only, so a tag containing
				// "_" stays whole.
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
			// The delete and the inserts become durable together at this commit.
			insertPs.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			// The statements and result sets are released whether the batch succeeds or throws.
			closeAllConnection(insertPs, selectPs, selectPs2, resultSet, resultSet2);
		}
	}
	
	/**
	 * Runs only with exactly three arguments and a day that DateUtil.getDay can parse; otherwise
	 * it returns without output.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) == null) {
				return;
			}
            new RealTimeCountryUserThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        } else {
            return;
        }
	}
}
