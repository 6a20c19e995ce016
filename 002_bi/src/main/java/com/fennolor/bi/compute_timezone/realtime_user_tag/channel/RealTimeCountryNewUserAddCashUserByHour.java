/*
 * Counts, for each local hour, channel and tag, the distinct tagged new users who made an addcash
 * event within one local day of the given timezone. The results are written to
 * realtime_new_user_addcash_user_tag_by_hour. A read query yields the hourly counts, and
 * RealTimeComputeUtil.getByHourById reshapes them into UserResultObj entries. The day's
 * channel-level rows are then deleted, and the fresh entries are batch-inserted and committed on
 * that same connection. statementId is only logged.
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

public class RealTimeCountryNewUserAddCashUserByHour extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_new_user_addcash_user_tag_by_hour";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil tu = new TimeUtil();
		PreparedStatement writeStatement = null;
		PreparedStatement readStatement = null;
		ResultSet resultSet = null;
		
		// The logday range is widened by a day on each side because a local day can span
		// neighbouring logday values; eventtime between startTime and endTime (inclusive) makes
		// the exact cut.
		String firstDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", ""); // 前一天
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", ""); // 第二天
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		
		try{
			
			// uc is the set of distinct (user, channel, tag) rows for tagged users active in the
			// window with no earlier creation record; addcash events in the same window are joined
			// to it. The hour is the event time shifted by (timezone − 8) × 60 minutes and cut to
			// "yyyy-MM-dd HH": timezone 8 shifts by 0, and timezone 0 shifts by −480 minutes. A
			// user who adds cash in two different hours is counted once in each.
			readStatement = getMysqlReadStatement(""
					+ "select substring(date_add(FROM_UNIXTIME(ac.eventtime),interval ((?-8)*60) minute),1,13) as hour, uc.channelid, uc.tagvalue, count(distinct ac.userid) "
					+ "from realtime_addcash as ac, "
					+ "(select distinct a.userid,a.channelid,b.tagvalue "
					+ "from realtime_activeuser a "
					+ "left join realtime_tag b on a.userid=b.userid "
					+ "left join totalusercreate c on a.userid=c.userid and c.createday <? and c.timezone = ?  "
					+ "where a.logday >="+firstDay+" and a.logday <="+nextDay+" and a.eventtime >="+startTime
					+ " and a.eventtime<="+endTime+" and b.userid is not null and c.userid is null) as uc "
					+ "where ac.userid = uc.userid and ac.logday >="+firstDay+" and ac.logday <="+nextDay+" and ac.eventtime >="+startTime+" "
					+ "and ac.eventtime <="+endTime+" "
					+ "group by hour, uc.channelid, uc.tagvalue");
			// The hour offset in the select list is the first placeholder, so timezone is bound
			// before day here.
			readStatement.setString(1, timezone);
			readStatement.setString(2, day);
			readStatement.setString(3, timezone);
			resultSet = readStatement.executeQuery();
			
			// Each entry is read back below as an hour, a channel id, a tag and a count.
			List<UserResultObj> byHourById = RealTimeComputeUtil.getByHourById(resultSet, day);
			
			writeStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_addcash_user) values (?,?,?,'0',?,'0',?,?)");
			
			// This insert has no duplicate-key clause, so removing the day's rows with a non-'0'
			// channel first lets a rerun replace them rather than add to them; rows with channelid
			// '0' are left untouched.
			String deleteSql = "delete from "+TABLE+" where day = ? and timezone = ? and channelid != '0' and platformid = '0' and serverid = '0' ";
			try (PreparedStatement deleteStatement = writeStatement.getConnection().prepareStatement(deleteSql)) {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}
			
			// One Timestamp for the whole day is shared by every inserted row.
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
			// The commit is issued on the connection that ran the delete, right after the batch.
			writeStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
			
		}finally{
			closeAllConnection(readStatement, writeStatement, resultSet);
		}
		
	}

	/**
	 * Runs only with three arguments whose first is a day accepted by DateUtil.getDay; otherwise
	 * it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeCountryNewUserAddCashUserByHour test = new RealTimeCountryNewUserAddCashUserByHour();
			test.selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}

}
