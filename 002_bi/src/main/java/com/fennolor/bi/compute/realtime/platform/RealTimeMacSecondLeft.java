/*
 * Computes next-day device retention for each non-zero platform and rewrites it in
 * realtime_mac_second_left. The cohort day comes from DateUtil.getFewDaysAgoString(day, -1). A
 * first query counts devices whose earliest totalmaccreate row falls on the cohort day, and a
 * second counts how many of those devices appear in realtime_activeuser on the run day.
 * ComputeUtil merges both counts into one UserDayLeftBean map, which drives a batch that deletes
 * and reinserts the cohort day's rows before a single commit. statementId is only logged.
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
 * 统计不同平台的次日留存率, 只统计当天
 * 时区支持: 全球
 *
 */

@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class RealTimeMacSecondLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_mac_second_left";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement queryStatement = null;
		PreparedStatement queryStatement1 = null;
		ResultSet resultSet = null;
		ResultSet resultSet1 = null;
		// Cohort day. Rows are stored under this date rather than under day itself, as the delete
		// and the Timestamp below show.
		String oneDayAgo = DateUtil.getFewDaysAgoString(day, -1);
		// Run-day logday in undashed form; logday is compared against this compact form.
		String logday = day.replaceAll("-", "");
		try {
			StringBuilder searchNewMaySusBuilder = new StringBuilder();
			// New devices of the cohort day: created that day with no earlier create row.
			searchNewMaySusBuilder.append("select t.platform,").append("count(distinct t.deviceid) from ");
			searchNewMaySusBuilder.append("totalmaccreate t ").append("left join totalmaccreate b ");
			searchNewMaySusBuilder.append(" on t.deviceid = b.deviceid ")
					.append("and b.createDay < ? ");
			// The t.platform != 0 filter keeps platform 0 out of the cohort counts. A device with
			// cohort-day create rows on two platforms is counted once in each group.
			searchNewMaySusBuilder.append("where t.createDay = ? and b.deviceid is null and t.platform != 0 ")
					.append("group by t.platform");
			queryStatement = getMysqlReadStatement(searchNewMaySusBuilder.toString());
			queryStatement.setString(1, oneDayAgo);
			queryStatement.setString(2, oneDayAgo);
			resultSet = queryStatement.executeQuery();
			Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(resultSet, map);
			
			// Returning cohort devices: b must match on the cohort day and c must find no earlier
			// create row. Example: a device active on the run day with create rows on the cohort
			// day and on some earlier day matches c and is dropped.
			StringBuilder searchLoginBuilder = new StringBuilder();
			searchLoginBuilder.append("select b.platform,count(distinct b.deviceid) ")
					.append("from realtime_activeuser a ");
			searchLoginBuilder.append("left join totalmaccreate b on a.deviceid = b.deviceid ")
					.append("and b.createDay = ? ");
			searchLoginBuilder.append("left join totalmaccreate c on c.deviceid = b.deviceid ")
					.append("and c.createDay < ? ");
			searchLoginBuilder.append("where a.logday = ? ");
			searchLoginBuilder.append("and b.deviceid is not null and c.deviceid is null group by b.platform");
			queryStatement1 = getMysqlReadStatement(searchLoginBuilder.toString());
			queryStatement1.setString(1, oneDayAgo);
			queryStatement1.setString(2, oneDayAgo);
			queryStatement1.setString(3, logday);
			resultSet1 = queryStatement1.executeQuery();
			// Login counts are merged into the same map the cohort query filled, so each bean
			// carries both counts for one insert row.
			ComputeUtil.computeLeftLoginUserNum(resultSet1, map);

			StringBuilder insertSql = new StringBuilder();
			insertSql.append("insert into ").append(TABLE)
					.append(" (day").append(",serverid,channelid,platformid,maccreatenum,loginmacnum,mac_second_left)")
					.append(" values (?").append(",'0','0',?,?,?,?)");
			insertStatement = getMysqlStatement(insertSql.toString());
			StringBuilder deleteSql = new StringBuilder();
			deleteSql.append("delete from ").append(TABLE)
					.append(" where day = '").append(oneDayAgo)
					.append("' and serverid = '0' and channelid = '0' and platformid != '0'");
			// The delete is queued ahead of the inserts so a rerun replaces this cohort day's rows
			// for every non-zero platform instead of adding duplicates. Platform 0 rows stay.
			insertStatement.addBatch(deleteSql.toString());
			Timestamp timestamp = new Timestamp(DateUtil.getDay(oneDayAgo).getTime());
			// One insert row per bean, with serverid and channelid fixed to '0'. If the map is
			// empty, only the delete is in the batch.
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
			// The commit comes only after the whole batch. Any exception before this point skips
			// it and goes straight to the finally block.
			insertStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(insertStatement, queryStatement, queryStatement1, resultSet, resultSet1);
		}
	}

	/**
	 * Needs exactly a parseable day and a statementId. Otherwise it returns without logging or
	 * writing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		
		new RealTimeMacSecondLeft().selectAndInsertMysql(args[0], args[1]);
	}
	
}
