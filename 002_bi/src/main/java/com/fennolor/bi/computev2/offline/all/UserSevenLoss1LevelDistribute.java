/*
 * For one creation date, finds each created user's highest role level seen that day in login and
 * level-up events. It drops every user active on any of the seven checked days, and writes the
 * per-level user counts that ComputeUtil derives from the rest into
 * user_seven_loss_1_level_distribute. Levels come from joining totalusercreate with a per-user
 * maximum over rolelogin and rolelevelup, so a created user with neither event that day never
 * enters the map. The old rows for the same date and timezone are deleted in the same batch before
 * the new rows go in.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
7日流失用户1级区间分布 user_seven_loss_1_level_distribute
以用户创建日期为准。创建日期后7天内无登录的用户，记录其最大登录角色等级。

数据表：
以区服、渠道、平台分区。
日期，用户创建日期
角色等级区间
用户数（整数）
 */
public class UserSevenLoss1LevelDistribute extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private int beforeDay = 7;

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet rankSet = null;
		String createDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
		try {
			String timeSql = null;
			// When is_multi_timezone is "true", dt partitions from one offset on each side of
			// createDay are scanned and eventtime is bounded by the start and end of createDay
			// converted with timezone, because a local day can span two partitions; otherwise only
			// the createDay partition is matched.
			if(is_multi_timezone.equals("true")) {
				String befordayDay =  DateUtil.getFewDaysAgoString(createDay, -1);
				String afterdayDay =  DateUtil.getFewDaysAgoString(createDay, 1);
				long statrTime = TimeUtil.strToTimestamp(createDay + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(createDay + " 23:59:59", timezone);
				timeSql = " dt >= '"+befordayDay+"' and dt <= '"+afterdayDay+"' and eventtime >= "+statrTime+" and eventtime <= "+endTime+" ";
			}else{
				timeSql = " dt = '"+createDay+"' ";
			}

			bigDataStatement = getBigDataStatement(statementId);

			String sql = "select rl.userid,rl.maxafterlevel from totalusercreate uc, "
					+ "(select userid,max(afterlevel) maxafterlevel from "
					+ " (select distinct userid,rolelevel as afterlevel from rolelogin where "+timeSql+" union all "
					+ " select distinct userid,afterlevel from rolelevelup where  "+timeSql+") aa "
					+ " group by userid ) as rl "
					+ " where uc.dt = '"+createDay+"' and uc.timezone = "+timezone+" and uc.userid = rl.userid and uc.platform = 0 and uc.serverid = 0 and uc.channel = '0' order by rl.maxafterlevel desc";
			rankSet = bigDataStatement.executeQuery(sql);


			rankSet = bigDataStatement.executeQuery(sql);

			// ConcurrentHashMap rejects null keys and values, so a null userid or level would
			// throw here; a repeated userid keeps its last level.
			Map<String, Integer> levelMap = new ConcurrentHashMap<String, Integer>();
			while(rankSet.next()) {
				levelMap.put(rankSet.getString(1), rankSet.getInt(2));
			}
			// Uses the same seven activity days as the loss rate: offsets -6 through 0 from day.
			for(int i=beforeDay-1; i >= 0; --i) {
				String loginDay = DateUtil.getFewDaysAgoString(day, -i);
				 sql = "select distinct a.userid from "
						+ "(select distinct userid from totalusercreate where dt = '"+createDay+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') as a "
						+ " left join "
						+ "(select distinct userid from dayuseractive where dt = '"+loginDay+"' and timezone = "+timezone+") b "
						+ "on a.userid = b.userid "
						+ "where b.userid is not null";
				ResultSet loginSet = bigDataStatement.executeQuery(sql);
				while(loginSet.next()) {
					levelMap.remove(loginSet.getString(1));
				}
				loginSet.close();
			}
			// Only users still in levelMap, meaning those not seen active on any checked day, are
			// bucketed; each returned entry becomes one row holding its level key and user count.
			Map<Integer, Integer> loseLevelMap = ComputeUtil.getUserSevenLoss1LevelDistributeByAll(levelMap);
			mysqlStatement = getMysqlStatement("insert into user_seven_loss_1_level_distribute (day,timezone,serverid,channelid,platformid,level,user_number) values (?,"+timezone+",?,?,?,?,?)");
			// Runs before the inserts, so a rerun replaces every level row for this date; an empty
			// map leaves only the delete in the batch.
			mysqlStatement.addBatch("delete from user_seven_loss_1_level_distribute where day = '"+createDay+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
			// Rows are stored under the creation date, not day.
			Timestamp timestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
			for(Map.Entry<Integer, Integer> entry : loseLevelMap.entrySet()) {
				Integer level = entry.getKey();
				Integer userNumber = entry.getValue();
				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, "0");
				mysqlStatement.setString(3, "0");
				mysqlStatement.setString(4, "0");
				mysqlStatement.setInt(5, level);
				mysqlStatement.setInt(6, userNumber);
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit(); 
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, rankSet);
		}
	}

	/**
	 * Needs day, statementId and timezone; otherwise it returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
			UserSevenLoss1LevelDistribute userSevenLossLevelDistribute = new UserSevenLoss1LevelDistribute();
			userSevenLossLevelDistribute.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
