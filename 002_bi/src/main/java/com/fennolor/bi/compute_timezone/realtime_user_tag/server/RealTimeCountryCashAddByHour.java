/*
 * Sums cashadd per local hour, server and tag for one day in the given timezone, with no filter on
 * the cashadd value. It rewrites the results into realtime_cashadd_tag_by_hour. realtime_tag is
 * left-joined, so untagged users' amounts fall under a null tag. RealTimeComputeUtil.getByHourById
 * converts the rows into UserResultObj values. The existing per-server rows for the day and
 * timezone are deleted, and the new rows are inserted as a plain batch; without that delete, a
 * rerun would add duplicate rows.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.server;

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
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	private final static String TABLE = "realtime_cashadd_tag_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		PreparedStatement preparedStatement2 = null;
		ResultSet rs = null;
		String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

		long fDay = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long lDay = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

		try {
			StringBuilder sql = new StringBuilder();
			// The hour key is yyyy-MM-dd HH after shifting by (timezone-8)*60 minutes; for
			// timezone 10 that is +120 minutes, so 23:30 becomes the next day's hour 01.
			sql.append("select substring(date_add(FROM_UNIXTIME(a.eventtime),interval ((");
			sql.append("?-8)*60) minute),1,13) as hour, a.serverid, t.tagvalue, sum(a.cashadd) from realtime_addcash a left join realtime_tag t on a.userid = t.userid where a.logday >= ");
			sql.append(preDay).append(" and a.logday <= ").append(nextDay).append(" and a.eventtime >= ").append(fDay).append(" and a.eventtime <= ").append(lDay);
			// Results are grouped on the hour alias and sorted by serverid.
			sql.append(" group by hour, a.serverid, t.tagvalue order by a.serverid");

			// 搜索数据
			preparedStatement = getMysqlReadStatement(sql.toString());
			preparedStatement.setString(1, timezone);

			rs = preparedStatement.executeQuery();

			// Given the rows and day, this yields objects that supply the Integer hour, server id,
			// tag and sum used below.
			List<UserResultObj> objs = RealTimeComputeUtil.getByHourById(rs, day);

			// 插入数据库
			StringBuffer ins_source_sql = new StringBuffer();
			ins_source_sql.append("insert into ").append(TABLE);
			ins_source_sql.append(" (day,timezone,hour,serverid,channelid,platformid,tagvalue,cashadd) values (?,?,?,?,'0','0',?,?)");
			// Only rows with serverid other than '0' and channel and platform '0' are removed for
			// this day and timezone.
			String delete = "delete from realtime_cashadd_tag_by_hour where day = ? and timezone = ? and channelid = '0' and platformid = '0' and serverid != '0'";
			preparedStatement2 = getMysqlStatement(ins_source_sql.toString());
			// Shares the insert's connection, so when that connection does not auto-commit, the
			// delete and the inserts take effect at the same commit.
			PreparedStatement deleteStatement = preparedStatement2.getConnection().prepareStatement(delete);
			try {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			} finally {
				deleteStatement.close();
			}
			// Every inserted row gets the same day value: midnight of day.
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

			Integer hour = null;
			String id = null;
			String tagvalue = null;
			Integer res = null;

			for (UserResultObj obj : objs) {
				hour = obj.getHour();
				id = obj.getId();
				tagvalue = obj.getTagvalue();
				res = obj.getRes();

				preparedStatement2.setTimestamp(1, ts);
				preparedStatement2.setString(2, timezone);
				preparedStatement2.setInt(3, hour);
				preparedStatement2.setString(4, id);
				preparedStatement2.setString(5, tagvalue);
				preparedStatement2.setInt(6, res);
				preparedStatement2.addBatch();
			}
			preparedStatement2.executeBatch();
			// Commits the delete together with the batch.
			preparedStatement2.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, preparedStatement2, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		// main runs only with exactly three arguments and a day that DateUtil.getDay parses.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
