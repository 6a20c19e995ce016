/*
 * Builds, per channel, a level histogram of roles created on the cohort day that were not active
 * on the following days, and rewrites that day's rows in MySQL. Each created user who levelled up
 * on the cohort day is keyed by channel and user id, with the highest level reached that day as
 * the value. Users active on a later day under the same channel are removed. ComputeUtil then
 * folds the remaining users into counts per channel and level, which are batch-inserted.
 */
package com.fennolor.bi.compute.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.IdAndLevelBean;
import com.fennolor.bi.model.IdAndUserIdBean;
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

/**
 * 渠道3日流失角色1级分布
 * 数据源：rolelevelup
 */
public class UserThirdLoss1LevelDistribute extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private int beforeDay = 3;
	
	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mySQLStatement = null;
		Statement bigDataStatement = null;
		ResultSet bigDataResultSet = null;
		String beforeDayString = DateUtil.getFewDaysAgoString(day, -beforeDay);
		if (!DateUtil.isOpenedDate(beforeDayString)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			bigDataStatement = getBigDataStatement(statementId);
			// The inner join on the levelup subquery means a created user with no rolelevelup row
			// on the cohort day never enters the map and is never counted; getInt yields 0 for a
			// SQL NULL level.
			bigDataResultSet = bigDataStatement.executeQuery("select uc.channel,uc.userid,rl.maxafterlevel from totalusercreate uc,"
					+ "(select userid,max(afterlevel) maxafterlevel from rolelevelup where dt = '" 
					+ beforeDayString + "' group by userid) as rl where uc.userid = rl.userid and uc.dt = '" 
					+ beforeDayString + "' and uc.platform = 0 and uc.serverid = 0 and uc.channel != '0' order by rl.maxafterlevel desc");
			// Keys compare on channel plus user id, and a repeated pair from the result set
			// overwrites the earlier level.
			Map<IdAndUserIdBean, Integer> userLevelMap = new ConcurrentHashMap<>();
			while (bigDataResultSet.next()) {
				String channelId = bigDataResultSet.getString(1);
				String userId = bigDataResultSet.getString(2);
				Integer level = bigDataResultSet.getInt(3);
				userLevelMap.put(new IdAndUserIdBean(channelId, userId), level);
			}
			// Offsets run from beforeDay-1 down to 0, i.e. 2, 1 and 0 for beforeDay 3.
			for (int i = beforeDay - 1; i >= 0; i--) {
				String futureDayString = DateUtil.getFewDaysAgoString(day, -i);
				// Activity must match both user id and channel here, so activity under another
				// channel does not remove the user.
				ResultSet noLossUserRs = bigDataStatement.executeQuery(
						"select distinct uc.channel,uc.userid from totalusercreate uc , (select distinct channel,userid from dayuseractive where dt = '"
								+ futureDayString
								+ "') ul where uc.userid = ul.userid and uc.channel = ul.channel and uc.dt = '"
								+ beforeDayString
								+ "' and uc.platform = 0 and uc.serverid = 0 and uc.channel != '0'");
				while (noLossUserRs.next()) {
					String channelId = noLossUserRs.getString(1);
					String userId = noLossUserRs.getString(2);
					userLevelMap.remove(new IdAndUserIdBean(channelId, userId));
				}				
				noLossUserRs.close();
			}
			// The result is keyed by channel id and level, with a user count as value; for
			// example, three lost users of channel "5" at level 1 give one row (5, 1, 3).
			Map<IdAndLevelBean, Integer> levelDistributeMap = ComputeUtil.getUserSevenLoss1LevelDistribute(userLevelMap);
			mySQLStatement = getMysqlStatement("insert into user_third_loss_1_level_distribute (day,channelid,level,user_number) values (?,?,?,?)");
			// This clears every non-zero channel row for the day ahead of the inserts in the same
			// batch, so a rerun replaces rows instead of appending them.
			mySQLStatement.addBatch("delete from user_third_loss_1_level_distribute where day = '" 
					+ beforeDayString + "' and channelid != '0'");
			Timestamp dayTime = new Timestamp(DateUtil.getDay(beforeDayString).getTime());
			for(Map.Entry<IdAndLevelBean, Integer> entry : levelDistributeMap.entrySet()) {
				IdAndLevelBean level = entry.getKey();
				Integer number = entry.getValue();
				mySQLStatement.setTimestamp(1, dayTime);
				mySQLStatement.setString(2, level.getId());
				mySQLStatement.setInt(3, level.getLevel());
				mySQLStatement.setInt(4, number);
				mySQLStatement.addBatch();
			}
			mySQLStatement.executeBatch();
			mySQLStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mySQLStatement, bigDataStatement, bigDataResultSet);
		}
	}
	
	public static void main(String args[]) throws Exception {
		// Runs only with exactly two arguments whose first parses as a date; otherwise it does
		// nothing.
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new UserThirdLoss1LevelDistribute().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
