/*
 * For one day, counts distinct paying users per hour, channel and tag, and rewrites the
 * per-channel rows of the hourly table, where server and platform are '0'. The grouped rows pass
 * through RealTimeComputeUtil.getByHourById. The list it returns drives a batch that opens with
 * the delete and ends in one commit.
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
 * 充值用户
 */
public class RealTimeCountryAddCashUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_addcash_user_tag_by_hour";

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
			// The left join keeps payers without a tag row, grouped under a null tag. The first 13
			// characters of logtime group the rows by date and hour.
			sql = "select substring(a.logtime,1,13), a.channelid, t.tagvalue, count(distinct a.userid) from realtime_addcash a "
					+ "left join realtime_tag t "
					+ "on a.userid = t.userid  "
					+ "where a.logday =" + logday +" "
					+ "group by substring(a.logtime,1,13), a.channelid, t.tagvalue";
			selectStatement = getMysqlReadStatement(sql);
			resultSet = selectStatement.executeQuery();

			// Each returned object supplies an hour, an id, a tag and a count, and the id is
			// written into the channelid column.
			List<UserResultObj> dataList = RealTimeComputeUtil.getByHourById(resultSet, day);

			insertStatement = getMysqlStatement("insert into " + TABLE + " "
					+ "(day,hour,serverid,channelid,platformid,tagvalue,addcash_user) "
					+ "values (?,?,'0',?,'0',?,?)");
			// The delete is queued first in the same batch and committed together with the
			// inserts. It clears only the per-channel rows (platform and server '0'), so a rerun
			// replaces them rather than duplicating them.
			insertStatement.addBatch("delete from " + TABLE + " where day = '"
					+ day + "' and channelid != '0' and platformid = '0'" + " and serverid = '0'");
			// Every row shares this timestamp parsed from the day, and the hour has its own
			// column.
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
				insertStatement.setInt(5, res);
				insertStatement.addBatch();
			}
			// The delete and all inserts are executed and then committed together.
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectStatement, insertStatement, resultSet);
		}
	}

	/**
	 * Runs only with exactly two arguments whose first parses as a day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryAddCashUserByHour().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
