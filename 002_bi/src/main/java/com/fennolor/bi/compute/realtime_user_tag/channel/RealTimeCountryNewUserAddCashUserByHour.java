/*
 * Counts, per hour, channel and tag value, the distinct users who recharged on one day and who are
 * also active, tagged and without a creation record before that day. The hourly rows go through
 * RealTimeComputeUtil.getByHourById. The resulting UserResultObj list is written as fresh rows
 * after a delete that clears the day's per-channel rows, all in one batch and one commit.
 */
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
 * 新增充值用户
 */
public class RealTimeCountryNewUserAddCashUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_new_user_addcash_user_tag_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;
		String logday = day.replaceAll("-", "");
		String sql = null;
		try {
			// uc holds one row per distinct user, channel and tag, so a recharging user active in
			// two channels, or carrying two tag values, is counted under each. "b.userid is not
			// null" makes the tag match required. substring(logtime,1,13) keeps "yyyy-MM-dd HH" as
			// the hour key.
			sql = "select substring(ac.logtime,1,13), uc.channelid, uc.tagvalue, count(distinct ac.userid) from realtime_addcash as ac,"
					+ "(select distinct a.userid, a.channelid, b.tagvalue "
					+ "from realtime_activeuser a "
					+ "left join realtime_tag b "
					+ "on a.userid=b.userid "
					+ "left join totalusercreate c "
					+ "on a.userid=c.userid "
					+ "and c.createday <'" + day + "'  "
					+ "where a.logday=" + logday + " "
					+ "and b.userid is not null "
					+ "and c.userid is null) as uc "
					+ "where ac.userid = uc.userid "
					+ "and ac.logday = " + logday + " "
					+ "group by substring(ac.logtime,1,13), uc.channelid, uc.tagvalue";
			selectStatement = getMysqlReadStatement(sql);

			resultSet = selectStatement.executeQuery();

			// The whole result set is consumed here, before the insert statement is prepared. Each
			// entry carries an hour, an id used as the channel, a tag value and a count.
			List<UserResultObj> dataList = RealTimeComputeUtil.getByHourById(resultSet, day);

			// The channel id comes from uc, which is the active-user row, not from the recharge
			// row.
			insertStatement = getMysqlStatement("insert into " + TABLE + " "
					+ "(day,hour,serverid,channelid,platformid,tagvalue,new_user_addcash_user) "
					+ "values (?,?,'0',?,'0',?,?)");
			// The delete is queued ahead of the inserts and committed with them, replacing only
			// the per-channel rows.
			insertStatement.addBatch("delete from " + TABLE + " where day = '"
					+ day + "' and channelid != '0' and platformid = '0'" + " and serverid = '0' ");
			// The day is parsed once and reused for every inserted row.
			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			// With an empty list the batch still holds the delete, so running it clears the day's
			// channel rows and writes none back.
			for (UserResultObj data : dataList) {
				Integer hour = data.getHour();
				String id = data.getId();
				String tagValue = data.getTagvalue();
				Integer res = data.getRes();
				insertStatement.setTimestamp(1, sqlDay);
				insertStatement.setInt(2, hour);
				insertStatement.setString(3, id);
				insertStatement.setString(4, tagValue);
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
		// Without exactly two arguments and a parseable day, main does nothing.
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryNewUserAddCashUserByHour().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
