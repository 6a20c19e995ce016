package com.fennolor.bi.compute.realtime_user_tag.channel;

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
 * 新增用户指标计算
 */
public class RealTimeCountryNewUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_new_user_tag_by_hour";

	/**
	 * Rebuilds the day's hourly count of distinct new users per channel and tag, placing each user
	 * in the hour they were first seen.
	 */
	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;
		// The logday filter takes digits only, so yyyy-MM-dd becomes yyyyMMdd.
		String logday = day.replaceAll("-", "");
		String sql = null;
		try {
			// The inner query takes min(logtime) per channel and user, so each new user lands
			// only in the hour first seen. For example, a user seen at 08:10 and 13:00 counts in
			// hour 08 only. Users with an earlier createday are excluded via "c.userid is null".
			sql = "select substring(a.logtime,1,13), a.channelid, a.tagvalue, count(distinct a.userid) from ("
				+ "select min(a.logtime) logtime, b.tagvalue, a.userid, a.channelid "
				+ "from realtime_activeuser a "
				+ "inner join realtime_tag b "
				+ "on a.userid=b.userid "
				+ "left join totalusercreate c "
				+ "on a.userid=c.userid "
				+ "and c.createday <'" + day + "' "
				+ "where a.logday=" + logday + " "
				+ "and c.userid is null "
				+ "group by a.channelid,a.userid)a "
				+ "group by substring(a.logtime,1,13), a.channelid, a.tagvalue";
			// The inner grouping is per channel and user. A user first seen on two channels
			// therefore counts once in each channel's own first hour, for example hour 08 on one
			// channel and hour 13 on the other. The quoted createday test compares text in
			// yyyy-MM-dd order.
			selectStatement = getMysqlReadStatement(sql);
			resultSet = selectStatement.executeQuery();

			List<UserResultObj> dataList = RealTimeComputeUtil.getByHourById(resultSet, day);

			// Rows carry platform and server '0', and the channel is the id.
			insertStatement = getMysqlStatement("insert into " + TABLE + " "
					+ "(day,hour,serverid,channelid,platformid,tagvalue,new_user) "
					+ "values (?,?,'0',?,'0',?,?)");
			// Queued before the inserts in the same batch and commit, this delete clears only this
			// job's per-channel rows for the day.
			insertStatement.addBatch("delete from " + TABLE + " where day = '"
					+ day + "' and channelid != '0' and platformid = '0'" + " and serverid = '0'");
			// An unparsable day makes getDay return null, and this line throws before the batch
			// runs.
			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			for (UserResultObj data : dataList) {
				Integer hour = data.getHour();
				String id = data.getId();
				String tagValue = data.getTagvalue();
				Integer res = data.getRes();
				insertStatement.setTimestamp(1, sqlDay);
				insertStatement.setInt(2, hour);
				insertStatement.setString(3, id);
				insertStatement.setString(4, tagValue);
				// setInt unboxes res, so a null count throws here.
				insertStatement.setInt(5, res);
				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectStatement, insertStatement, resultSet);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Without exactly two arguments and a parsable day, nothing runs.
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryNewUserByHour().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
