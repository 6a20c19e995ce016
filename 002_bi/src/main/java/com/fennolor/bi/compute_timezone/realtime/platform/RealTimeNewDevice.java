/*
 * Counts, per platform and five-minute slot, the devices active on the given day in one timezone
 * that have no earlier creation record there, and writes the counts to realtime_new_device for
 * that day. A single query reduces each device to its first activity, buckets that activity into a
 * slot and excludes known devices. The rows are then inserted in a batch that begins by deleting
 * the day's per-platform rows for this timezone.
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
 * 统计不同平台每5分钟的新设备数量, 只统计当天
 * 时区支持: 全球
 *
 */
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class RealTimeNewDevice extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_device";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement queryStatement = null;
		ResultSet resultSet = null;
		String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			StringBuilder searchActiveUserSql = new StringBuilder();
			// Rounds eventtime down to a multiple of 300 seconds before formatting. For example,
			// eventtime 1000 gives 900, so every event in a five-minute span shares one slot.
			String minute = "FROM_UNIXTIME(floor(a.eventtime/300)*300)";
			// 把用户所在的时间统计到不同的时区
			searchActiveUserSql.append("select ").append("date_add(").append(minute).append(",")
					.append("interval ((").append(timezone).append("-8)*60) minute) ").append("as fiveMinute,")
					.append(" a.platform, count(distinct a.deviceid) from ");
			// For each device, the platform is the first element of its platforms ordered by
			// eventtime, and min(eventtime) picks the slot. Each device therefore lands in a
			// single slot. The formatted slot is shifted by (timezone - 8) hours, so with timezone
			// 0 a slot of 23:05 becomes 15:05.
			searchActiveUserSql.append(" (select substring_index(")
					.append("group_concat(distinct platform order by eventtime),',',1) as platform, ");
			searchActiveUserSql.append("deviceid, min(eventtime) as eventtime from ").append("realtime_activeuser where");
			// logday from the day before to the day after is a coarse filter; the inclusive
			// eventtime bounds fix the local day.
			searchActiveUserSql.append(" logday >= ").append(preDay).append(" and logday <= ").append(nextDay)
					.append(" and eventtime >= ").append(startTime)
					.append(" and eventtime <= ").append(endTime);
			// 当天活跃设备
			searchActiveUserSql.append(" group by deviceid) a ");
			// A device counts as new when no creation row exists in this timezone before day. A
			// device with no creation row at all also counts.
			searchActiveUserSql.append("left join totalmaccreate b ").append("on a.deviceid = b.deviceid ")
					.append("and b.createday < '").append(day).append("'").append(" and b.timezone = ").append(timezone).append(" ");
			searchActiveUserSql.append("where b.deviceid is null group by fiveMinute, a.platform");
			queryStatement = getMysqlReadStatement(searchActiveUserSql.toString());
			resultSet = queryStatement.executeQuery();
			StringBuilder insertSql = new StringBuilder();
			insertSql.append("insert into ").append(TABLE)
					.append(" (day").append(",timezone").append(",time,serverid,channelid,platformid,new_device)")
					.append(" values (?,").append(timezone).append(",?,'0','0',?,?)");
			insertStatement = getMysqlStatement(insertSql.toString());
			StringBuilder deleteSql = new StringBuilder();
			deleteSql.append("delete from ").append(TABLE).append(" where day = '").append(day)
					.append("' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");
			// Queued ahead of the inserts so it runs first in executeBatch. A rerun for the same
			// day and timezone therefore replaces the rows instead of adding to them.
			insertStatement.addBatch(deleteSql.toString());
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				insertStatement.setTimestamp(1, timestamp);
				// 只保留时分, 如 23:05
				insertStatement.setString(2, resultSet.getString(1).substring(11, 16));
				insertStatement.setString(3, resultSet.getString(2));
				insertStatement.setInt(4, resultSet.getInt(3));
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
		
		new RealTimeNewDevice().selectAndInsertMysql(args[0], args[1], args[2]);
	}
	
}
