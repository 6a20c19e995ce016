/*
 * Counts distinct role ids per platform among roles created during the given day in one timezone
 * and writes the counts to realtime_rolecreate_num for that day. The query reads
 * realtime_rolecreate. Its rows are inserted in a batch that first deletes the day's per-platform
 * rows for this timezone, and the batch is committed after it runs.
 */
package com.fennolor.bi.compute_timezone.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 统计不同平台的新角色数量, 只统计当天
 * 时区支持: 全球
 *
 */
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class RealTimeNewRole extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_rolecreate_num";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement queryStatement = null;
		ResultSet resultSet = null;
		// These are the neighbouring days with dashes removed. They only bound logday; the
		// inclusive eventtime range from startTime to endTime selects the local day.
		String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			StringBuilder searchActiveUserSql = new StringBuilder();
			searchActiveUserSql.append("select platform, count(distinct roleid) ")
					.append("from realtime_rolecreate where ");
			searchActiveUserSql.append("logday >= ").append(preDay).append(" and logday <= ").append(nextDay)
					.append(" and eventtime >= ").append(startTime)
					.append(" and eventtime <= ").append(endTime);
			// Rows with platform '0' are left out, matching the delete below, which clears only
			// rows with a nonzero platformid.
			searchActiveUserSql.append(" and platform != '0' group by platform");
			queryStatement = getMysqlReadStatement(searchActiveUserSql.toString());
			resultSet = queryStatement.executeQuery();
			StringBuilder insertSql = new StringBuilder();
			insertSql.append("insert into ").append(TABLE)
					.append(" (day").append(",timezone").append(",serverid,channelid,platformid,rolecreate_num)")
					.append(" values (?,").append(timezone).append(",?,?,?,?)");
			insertStatement = getMysqlStatement(insertSql.toString());
			StringBuilder deleteSql = new StringBuilder();
			deleteSql.append("delete from ").append(TABLE).append(" where day = '").append(day)
					.append("' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");
			// Queued before the inserts so it runs first in executeBatch. A rerun for the same day
			// and timezone replaces the earlier rows.
			insertStatement.addBatch(deleteSql.toString());
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				insertStatement.setTimestamp(1, timestamp);
				// 服务器和渠道固定为 0
				insertStatement.setString(2, "0");
				insertStatement.setString(3, "0");
				insertStatement.setString(4, resultSet.getString(1));
				insertStatement.setInt(5, resultSet.getInt(2));
				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Closes the query, the insert statement and the result set even when a step threw.
			closeAllConnection(queryStatement, insertStatement, resultSet);
		}
	}

	/**
	 * Runs only with exactly day, statementId and timezone and a day DateUtil can parse; otherwise
	 * it returns silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		
		new RealTimeNewRole().selectAndInsertMysql(args[0], args[1], args[2]);
	}
	
}
