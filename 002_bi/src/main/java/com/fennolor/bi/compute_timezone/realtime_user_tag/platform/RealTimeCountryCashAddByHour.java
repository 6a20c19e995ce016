/*
 * Recomputes, for one day and timezone, the cashadd total per local hour, platform and user tag. A
 * query sums realtime_addcash by shifted hour, and RealTimeComputeUtil maps the rows into
 * UserResultObj entries. Those entries are inserted in one batch after a delete of the day's
 * platform rows for this timezone.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryCashAddByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_cashadd_tag_by_hour";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement insertPs = null;
		PreparedStatement selectPs = null;
		ResultSet resultSet = null;
		// The logday window spans the previous and next day, without dashes. Events outside day
		// are removed by the eventtime bounds.
		String yesterday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		// These are the epoch start and end of day in the given timezone, as computed by TimeUtil.
		long todayValue = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long todayEndValue = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			// Event times are shifted by (timezone - 8) * 60 minutes and cut to "yyyy-MM-dd HH",
			// so the sums fall into local hours. The left join keeps events from untagged users
			// under a null tag.
			String sql = "select substring(date_add(FROM_UNIXTIME(a.eventtime),interval (("+timezone+"-8)*60) minute),1,13) as hour, a.platform, "
					+ "t.tagvalue, sum(a.cashadd) "
					+ "from realtime_addcash a left join realtime_tag t on a.userid = t.userid "
					+ "where a.logday >= " + yesterday + " and a.logday <= " + tomorrow 
					+ " and a.eventtime >= " + todayValue + " and a.eventtime <= " + todayEndValue + " group by hour, a.platform, t.tagvalue ";
			selectPs = getMysqlReadStatement(sql);
			resultSet = selectPs.executeQuery();
			// The entries returned here carry the hour, platform id, tag and summed value that the
			// loop binds.
			List<UserResultObj> resList = RealTimeComputeUtil.getByHourById(resultSet, day);

			String insertSql = "insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,tagvalue,cashadd) "
					+ "values (?," + timezone + ",?,'0','0',?,?,?)";
			insertPs = getMysqlStatement(insertSql);
			// The delete runs before the inserts in the batch, so rerunning a day replaces its
			// hourly platform rows with platformid != '0' instead of appending to them.
			String deleteSql = "delete from "+TABLE+" where day = '" + day + "' and timezone = " + timezone + " and channelid = '0' and platformid != '0' and serverid = '0'";
			insertPs.addBatch(deleteSql);
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			for (UserResultObj obj : resList) {
				Integer hour = obj.getHour();
				String id = obj.getId();
				String tagvalue = obj.getTagvalue();
				Integer res = obj.getRes();

				insertPs.setTimestamp(1, time);
				// Both the hour and the result are unboxed Integers here, so a null value in
				// either would throw.
				insertPs.setInt(2, hour);
				insertPs.setString(3, id);
				insertPs.setString(4, tagvalue);
				insertPs.setInt(5, res);
				insertPs.addBatch();
			}
			insertPs.executeBatch();
			// The delete and all the inserts take effect together at this commit.
			insertPs.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(selectPs, insertPs, resultSet);
		}
	}
	
	/**
	 * Requires exactly day, statementId and timezone, and a day that DateUtil.getDay can parse;
	 * otherwise it returns silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) == null) {
				return;
			}
            new RealTimeCountryCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
        } else {
            return;
        }
	}
}
