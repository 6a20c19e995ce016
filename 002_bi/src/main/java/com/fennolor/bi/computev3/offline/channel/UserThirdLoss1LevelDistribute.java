/*
 * Counts, per channel, platform and highest level reached, the users who created a role three days
 * before the statistics day and then had no daily-activity row from the following day through the
 * statistics day. One Hive query does the whole computation. Its rows are loaded into MySQL in a
 * single committed batch that first clears the creation day's non-zero-channel rows for this
 * timezone. The inherited multi-timezone flag decides how the creation day is selected: by
 * partition alone, or by a widened partition range plus an event-time window.
 */
package com.fennolor.bi.computev3.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserThirdLoss1LevelDistribute extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * How many days before the statistics day the cohort was created. With statistics day D, the
	 * cohort day is D-3 and the activity window is D-2 through D.
	 */
	private int beforeDay = 3;
	
	@Override
	public void selectAndInsertMysql(String statisticsDay, String hiveServerId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", statisticsDay, hiveServerId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement hiveStatement = null;
		ResultSet resultSet = null;
	
		// beforeDayStr is the cohort day (D-3) and afterDayStr is the day after it (D-2), so
		// activity on the creation day itself never counts as coming back.
		String beforeDayStr = DateUtil.getFewDaysAgoString(statisticsDay, -beforeDay);
		String afterDayStr = DateUtil.getFewDaysAgoString(beforeDayStr, 1);
		try {
			// 条件
			String partitionStr = null;
			// Compared against the exact string "true"; any other value takes the single-partition
			// filter.
			if(is_multi_timezone.equals("true")){
				// One partition on each side of the cohort day is scanned because the local day in
				// the given timezone can spill into neighbouring dt partitions. The eventtime
				// bounds then cut the rows back to that local day.
				String beforeBeforeDayStr = DateUtil.getFewDaysAgoString(beforeDayStr, -1);
				String afterAfterDayStr = DateUtil.getFewDaysAgoString(beforeDayStr, 1);
				// 带时区过滤条件
				long beginTime = TimeUtil.strToTimestamp(beforeDayStr + " 00:00:00", timezone);
				// Both bounds are inclusive, so the window runs from local midnight through
				// 23:59:59 of the cohort day.
				long endTime = TimeUtil.strToTimestamp(beforeDayStr + " 23:59:59", timezone);
				partitionStr = " dt >= '" + beforeBeforeDayStr + "' and dt <= '" + afterAfterDayStr + "' and eventtime >= " + beginTime + " and eventtime <= " + endTime + " ";
			}
			else {
				// 不带时区过滤条件
				partitionStr = " dt = '" + beforeDayStr + "' ";
			}
			hiveStatement = getBigDataStatement(hiveServerId);
			
			StringBuilder resultSB = new StringBuilder();
			// Outer level: after the anti-join below, counts distinct users in each channel,
			// platform and max-level group.
			resultSB.append("select a.channel, a.platform, a.maxafterlevel, count(distinct a.userid) from ");
			// 前三日创角渠道、平台
			resultSB.append("(select a.channel, a.platform, a.userid, b.maxafterlevel from ");
			// Channel '0' is excluded here, which matches the delete below, since that delete only
			// removes rows with a non-zero channel id.
			resultSB.append("(select distinct channel, platform, userid from totalusercreate where dt = '" + beforeDayStr + "' and timezone = " + timezone + " and channel != '0') a ");
			resultSB.append("inner join ");
			// 前三日创角，创角流失玩家的最大创角等级
			resultSB.append("(select userid, max(afterlevel) maxafterlevel from ");
			// 前三日最大等级
			resultSB.append(" (select distinct userid,rolelevel as afterlevel from rolelogin where " + partitionStr +
					" union all "+ 
					" select distinct userid,afterlevel from rolelevelup where " + partitionStr + " ) aa ");
			// The union all feeds both login levels and level-up levels into one max. A user who
			// logged in at level 5 and levelled up to 7 lands in group 7. Creators with neither
			// event on the cohort day drop out at the inner join.
			resultSB.append(" group by userid ) as b ");
			resultSB.append("on a.userid = b.userid)a ");
			// 第三日
			resultSB.append("left join (select distinct userid from dayuseractive where dt >= '" + afterDayStr + "' and dt <= '" + statisticsDay + "' and timezone = " + timezone + ")b ");
			resultSB.append("on a.userid = b.userid ");
			// 最后结果
			resultSB.append("where b.userid is null group by a.channel, a.platform, a.maxafterlevel");
						
			resultSet = hiveStatement.executeQuery(resultSB.toString());
			
			// serverid is fixed at 0 and the timezone is spliced into the SQL text, so only day,
			// channel, platform, level and count are bound per row.
			preparedStatement = getMysqlStatement("insert into user_third_loss_1_level_distribute (serverid,day,timezone,channelid,platformid,level,user_number) values (0,?," + timezone + ",?,?,?,?)");
			
			// Queued ahead of the rows so that a rerun for the same cohort day and timezone
			// replaces its earlier output instead of adding to it.
			preparedStatement.addBatch("delete from user_third_loss_1_level_distribute where day = '" + beforeDayStr + "' and timezone = " + timezone + " and channelid != '0'");
			
			// The stored day is the cohort day, not the statistics day.
			Timestamp dayStamp = new Timestamp(DateUtil.getDay(beforeDayStr).getTime());
			while(resultSet.next()) {			
			    preparedStatement.setTimestamp(1, dayStamp);
			    // Result columns 1 to 4 map to channel, platform, max level and user count.
			    preparedStatement.setInt(2, resultSet.getInt(1));
			    preparedStatement.setInt(3, resultSet.getInt(2));
			    preparedStatement.setInt(4, resultSet.getInt(3));
			    preparedStatement.setInt(5, resultSet.getInt(4));
					
			    preparedStatement.addBatch();
				}
				preparedStatement.executeBatch();
				preparedStatement.getConnection().commit();
				LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			}
		finally {
			// Runs on success and on failure, releasing the MySQL statement, the Hive statement
			// and the result set.
			closeAllConnection(preparedStatement, hiveStatement, resultSet);
		}			
			
	}

	public static void main(String[] args) throws Exception {
		// Needs exactly three arguments (day, Hive server id, timezone) and a parseable day;
		// otherwise it returns without output or log.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {		
			new UserThirdLoss1LevelDistribute().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
