/*
 * Computes third-day device retention per platform and rewrites it in realtime_mac_third_left. The
 * cohort day comes from DateUtil.getFewDaysAgoString(day, -2). The first query counts devices
 * whose first totalmaccreate row is on that day. The second counts those devices found in
 * realtime_activeuser on the run day. ComputeUtil folds both into one UserDayLeftBean map, and
 * each entry becomes one inserted row after a queued delete, with one commit at the end.
 */
package com.fennolor.bi.compute.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 统计不同平台的三日留存率, 只统计当天
 *
 */
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class RealTimeMacThirdLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_mac_third_left";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement queryStatement = null;
		PreparedStatement queryStatement1 = null;
		ResultSet resultSet = null;
		ResultSet resultSet1 = null;
		// Cohort day: it binds every createDay placeholder and is the date stored on each row.
		String threeDayAgo = DateUtil.getFewDaysAgoString(day, -2);
		// The logday is the run day in compact form.
		String logday = day.replaceAll("-", "");
		try {
			StringBuilder searchNewMaySusBuilder = new StringBuilder();
			searchNewMaySusBuilder.append("select t.platform,").append("count(distinct t.deviceid) from ");
			searchNewMaySusBuilder.append("totalmaccreate t ").append("left join totalmaccreate b on ");
			searchNewMaySusBuilder.append("t.deviceid = b.deviceid ");
			searchNewMaySusBuilder.append("and b.createDay < ? ");
			// Devices with any totalmaccreate row before the cohort day are excluded, so each
			// device counts only on its first creation day. No platform filter is applied here.
			searchNewMaySusBuilder
					.append("where t.createDay = ? and b.deviceid is null group by t.platform ");
			queryStatement = getMysqlReadStatement(searchNewMaySusBuilder.toString());
			queryStatement.setString(1, threeDayAgo);
			queryStatement.setString(2, threeDayAgo);
			resultSet = queryStatement.executeQuery();
			Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(resultSet, map);
			
			// For each creation platform, counts cohort devices that have a realtime_activeuser
			// row on the run day. The c join drops devices created earlier than the cohort day, so
			// this count is a subset of the cohort count.
			StringBuilder searchLoginBuilder = new StringBuilder();
			searchLoginBuilder.append("select b.platform,count(distinct a.deviceid) ");
			searchLoginBuilder.append("from realtime_activeuser a ");
			searchLoginBuilder.append("left join totalmaccreate b on a.deviceid = b.deviceid ");
			searchLoginBuilder.append("and b.createDay = ? ");
			searchLoginBuilder.append("left join totalmaccreate c on c.deviceid = b.deviceid ");
			searchLoginBuilder.append("and c.createDay < ? ");
			searchLoginBuilder.append("where a.logday = ? ");
			searchLoginBuilder.append("and b.deviceid is not null and c.deviceid is null group by b.platform");
			queryStatement1 = getMysqlReadStatement(searchLoginBuilder.toString());
			queryStatement1.setString(1, threeDayAgo);
			queryStatement1.setString(2, threeDayAgo);
			queryStatement1.setString(3, logday);
			resultSet1 = queryStatement1.executeQuery();
			// Adds the login counts onto the beans created from the cohort rows.
			ComputeUtil.computeLeftLoginUserNum(resultSet1, map);

			StringBuilder insertSql = new StringBuilder();
			insertSql.append("insert into ").append(TABLE)
					.append(" (day").append(",serverid,channelid,platformid,maccreatenum,loginmacnum,mac_third_left)")
					.append(" values (?").append(",'0','0',?,?,?,?)");
			insertStatement = getMysqlStatement(insertSql.toString());
			StringBuilder deleteSql = new StringBuilder();
			deleteSql.append("delete from ").append(TABLE)
					.append(" where day = '").append(threeDayAgo)
					.append("' and serverid = '0' and channelid = '0' and platformid != '0'");
			// Queued ahead of the inserts, so reruns replace the cohort day's non-zero-platform
			// rows instead of appending. Platform 0 rows are left untouched.
			insertStatement.addBatch(deleteSql.toString());
			Timestamp timestamp = new Timestamp(DateUtil.getDay(threeDayAgo).getTime());
			// Every bean becomes one row with serverid and channelid '0'. If the map is empty,
			// nothing is inserted after the delete.
			for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
				UserDayLeftBean bean = entry.getValue();
				insertStatement.setTimestamp(1, timestamp);
				insertStatement.setString(2, bean.getId());
				insertStatement.setInt(3, bean.getUserCreateNum());
				insertStatement.setInt(4, bean.getLoginUserNum());
				insertStatement.setFloat(5, bean.getDayLeft());
				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
			// Commit runs only once the batch has executed. An earlier exception leaves it
			// unreached.
			insertStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(insertStatement, queryStatement, queryStatement1, resultSet, resultSet1);
		}
	}

	/**
	 * Without exactly a valid day and a statementId, main returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		
		new RealTimeMacThirdLeft().selectAndInsertMysql(args[0], args[1]);
	}
	
}
