/*
 * Counts new tagged users for each local hour, channel and tag within one local day of the given
 * timezone, then rewrites those rows in realtime_new_user_tag_by_hour. The read query places each
 * user in the hour of that user's first event on a channel. RealTimeComputeUtil.getByHourById
 * reshapes the rows into UserResultObj entries. The day's channel-level rows are deleted, and the
 * entries are batch-inserted and committed. statementId is only logged.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.channel;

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

/**
 * 按小时统计国家标签和渠道ID维度的新增用户数
 */
public class RealTimeCountryNewUserByHour  extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_new_user_tag_by_hour";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil tu = new TimeUtil();
		PreparedStatement writeStatement = null;
		PreparedStatement readStatement = null;
		ResultSet resultSet = null;

		// A local day can span neighbouring logday values, so logday is widened by one day on each
		// side; eventtime within startTime..endTime (inclusive) picks the exact day.
		String firstDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", ""); // 前一天
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", ""); // 第二天
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);


		try {

			// The inner query groups by channel and user and keeps min(eventtime), so each user
			// lands in exactly one hour per channel. For example, a user first seen at 09:10 and
			// again at 15:00 counts only under hour 09. The hour is shifted by (timezone − 8) × 60
			// minutes and cut to "yyyy-MM-dd HH". "c.userid is null" drops users who have a
			// creation record before the day.
			readStatement = getMysqlReadStatement(""
					+ "select substring(date_add(FROM_UNIXTIME(a.eventtime), interval ((?-8)*60) minute),1,13) as hour,a.channelid, a.tagvalue, count(distinct a.userid) "
					+ "from (select min(a.logtime) logtime,b.tagvalue,a.userid,a.channelid,min(a.eventtime) eventtime "
					+ "from realtime_activeuser a force index(activeuser_logday_index)  "
					+ "left join realtime_tag b on a.userid=b.userid "
					+ "left join totalusercreate c on a.userid=c.userid and c.createday <? and c.timezone = ?  "
					+ "where a.logday >="+firstDay +" and a.logday <= "+nextDay+" and a.eventtime >="+startTime
					+ " and a.eventtime <="+endTime+"  and b.userid is not null "
					+ "and c.userid is null group by a.channelid,a.userid)a "
					+ "group by hour, a.channelid, a.tagvalue");
			
			// The hour offset in the select list is placeholder 1, ahead of the createday and
			// timezone placeholders in the join.
			readStatement.setString(1, timezone);
			readStatement.setString(2, day);
			readStatement.setString(3, timezone);
			resultSet = readStatement.executeQuery();
			
			// Each entry supplies an hour, a channel id, a tag and a count for the insert.
			List<UserResultObj> byHourById = RealTimeComputeUtil.getByHourById(resultSet, day);

			writeStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user) values (?,?,?,'0',?,'0',?,?)");
			// The insert below has no duplicate-key clause, so clearing the day's non-'0' channel
			// rows first makes a rerun replace them; rows with channelid '0' stay.
			String deleteSql = "delete from "+TABLE+" where day = ? and timezone = ? and channelid != '0' and platformid = '0' and serverid = '0'";
			try (PreparedStatement deleteStatement = writeStatement.getConnection().prepareStatement(deleteSql)) {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}

			// Every row of the run gets the same day Timestamp.
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

			for(UserResultObj obj: byHourById){
				Integer hour = obj.getHour();
				String id = obj.getId();
				String tagvalue = obj.getTagvalue();
				Integer res = obj.getRes();
				writeStatement.setTimestamp(1, ts);
				writeStatement.setString(2, timezone);
				writeStatement.setInt(3, hour);
				writeStatement.setString(4, id);
				writeStatement.setString(5, tagvalue);
				writeStatement.setInt(6, res);
				writeStatement.addBatch();
			}


			writeStatement.executeBatch();
			// The commit runs on the same connection as the earlier delete.
			writeStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", tu.getTimeAndReset());

		} finally {
			closeAllConnection(readStatement, writeStatement, resultSet);
		}

	}

	/**
	 * Runs only with three arguments whose first is a day DateUtil.getDay accepts; otherwise it
	 * does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeCountryNewUserByHour test = new RealTimeCountryNewUserByHour();
			test.selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
	

}
