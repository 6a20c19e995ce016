/*
 * Builds hourly top-up sums per user tag for one day and rewrites the day's all-level rows in
 * realtime_cashadd_tag_by_hour. A left join to realtime_tag keeps untagged users, whose tag value
 * is null, and the query groups by hour string and tag. RealTimeComputeUtil.getByHour turns the
 * result set into objects holding hour, tag and value. The method then deletes the day's rows for
 * this timezone with server, channel and platform '0', batch-inserts the new rows and commits
 * once.
 */
package com.fennolor.bi.computev2.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 万圆玉入-金额
 */
public class RealTimeCountryCashAddByHour extends SQLBase{
	/**
	 * Hourly cashadd totals per tag, platform, server and channel all 0. The left join keeps users who have no tag.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_cashadd_tag_by_hour";
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement insStmt = null;
		PreparedStatement selStmt = null;
		ResultSet rs= null;
		try {
			String selTime = null;
			String where = null;
			List<String> whereParams = new ArrayList<>();
			List<String> timeParams = new ArrayList<>();
			if(is_multi_timezone.equals("true")){
				String beforeDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", ""); 
				String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				// The hour key is the first 13 characters, yyyy-MM-dd HH, of eventtime shifted by
				// (timezone - 8) hours. For example, timezone 10 turns an event at 22:15 into
				// 00:15 of the next calendar date.
				selTime = " substring(date_add(FROM_UNIXTIME(a.eventtime),interval ((?-8)*60) minute),1,13) as hour ";
				timeParams.add(timezone);
				 where = " a.logday >="+beforeDay+" and a.logday <="+nextDay+" and a.eventtime >="+startTime+" and a.eventtime <="+endTime+" ";
			}else{
				String logDay = day.replaceAll("-", "");
				
				// Without multiple timezones, logtime is assumed to be in the wanted zone already
				// and is only truncated to the hour.
				selTime = " substring(a.logtime,1,13) as hour ";
				where = " a.logday = ? ";
				whereParams.add(logDay);
			}
			selStmt = getMysqlReadStatement("select "+selTime+", t.tagvalue, sum(a.cashadd) from realtime_addcash a "
					+ "left join realtime_tag t on a.userid = t.userid "
					+ "where " + where
					+ " group by hour, t.tagvalue ");
			// Only the select and the one where clause hold placeholders, so the list is the
			// timezone or the logday, never both.
			List<String> selParams = new ArrayList<>();
			selParams.addAll(timeParams);
			selParams.addAll(whereParams);
			for (int i = 0; i < selParams.size(); i++) {
				selStmt.setString(i + 1, selParams.get(i));
			}
			rs = selStmt.executeQuery();
			
			List<UserResultObj> byHour = RealTimeComputeUtil.getByHour(rs, day);

			insStmt = getMysqlStatement("insert into " + TABLE 
					+ " (day,timezone,hour,serverid,channelid,platformid,tagvalue,cashadd)"
					+" values (?,?,?,'0','0','0',?,?)");
			// The plain insert has no duplicate handling, so this delete on the same connection is
			// what keeps a rerun from leaving duplicate hourly rows; with no new data it empties
			// the day.
			try (PreparedStatement delStmt = insStmt.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ? and channelid = '0' and platformid = '0' and serverid = '0'")) {
				delStmt.setString(1, day);
				delStmt.setString(2, timezone);
				delStmt.executeUpdate();
			}

			Timestamp dayts = new Timestamp(DateUtil.getDay(day).getTime());
			for(UserResultObj u : byHour){
				// The summed amount comes back through getRes as an Integer and is bound with
				// setInt.
				Integer hour = u.getHour();
				String tagvalue = u.getTagvalue();
				Integer count = u.getRes();
				insStmt.setTimestamp(1, dayts);
				insStmt.setString(2, timezone);
				insStmt.setInt(3, hour);
				insStmt.setString(4, tagvalue);
				insStmt.setInt(5, count);
				insStmt.addBatch();
			}
			insStmt.executeBatch();
			insStmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selStmt, insStmt, rs);
		}
	}

	/**
	 * Main entry: three arguments, with the first being a day that DateUtil.getDay accepts.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3){
			if (DateUtil.getDay(args[0]) != null){
				new RealTimeCountryCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
