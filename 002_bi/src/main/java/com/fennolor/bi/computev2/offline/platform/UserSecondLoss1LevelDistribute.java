/*
 * Counts, per platform and level, users created the day before the given day who were not active
 * on the given day. Users are bucketed by the highest level they reached on their creation day.
 * One query puts each created user's maximum level from rolelogin and rolelevelup into a map keyed
 * by platform and user id. Users found in dayuseractive are then removed, ComputeUtil turns the
 * rest into per-platform, per-level counts, and the result replaces the creation day's rows in
 * user_second_loss_1_level_distribute.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.IdAndLevelBean;
import com.fennolor.bi.model.IdAndUserIdBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* @ClassName: UserSecondLoss1LevelDistribute
* @Description:计算流失1级玩家分布:流失1级玩家分布：以前的活跃的没登录的玩家按他们的最高等级做级别划分
*/
public class UserSecondLoss1LevelDistribute extends SQLBase{
	private static final Logger LOGGER  = LoggerFactory.getLogger("calculate");

	/**
	 * 往前统计的天数
	 */
	private int beforeDay = 1;

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil time = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet rs = null;
		// With beforeDay 1, date is the day before day. Unlike the retention jobs, there is no
		// open-date check here.
		String date = DateUtil.getFewDaysAgoString(day, -beforeDay);
		try {
			int timezoneValue = Integer.parseInt(timezone);
			String time_condition;
			// is_multi_timezone comes from SQLBase. When it equals "true", the dt partitions one
			// day either side of date are scanned and eventtime is bounded to date's first and
			// last second in the given timezone. Otherwise the dt partition alone selects the day.
			if (is_multi_timezone.equals("true")){
				String pre_day = DateUtil.getFewDaysAgoString(date, -1);
				String next_day = DateUtil.getFewDaysAgoString(date, 1);
				long start_time = TimeUtil.strToTimestamp(date + " 00:00:00", timezone);
				long end_time = TimeUtil.strToTimestamp(date + " 23:59:59", timezone);
				time_condition = " dt >= '" + pre_day + "' and dt <= '" + next_day + "' and eventtime >= "+start_time+" and eventtime <= "+end_time+" ";
			}else {
				time_condition = " dt = '" + date + "' ";
			}
			statement = getBigDataStatement(statementId);
			// The inner join with rl drops created users who have no rolelogin or rolelevelup rows
			// on date, so they never enter the counts. Taking max over the union of login levels
			// and post-level-up levels gives each user's highest level.
			rs = statement.executeQuery(
				"select uc.platform,uc.userid,rl.maxafterlevel from totalusercreate uc,"+
				"(select userid,max(afterlevel) maxafterlevel from (select distinct userid,rolelevel as afterlevel from rolelogin where" + time_condition + " "+ 
				"union all select distinct userid,afterlevel from rolelevelup where " + time_condition + ") aa "+ 
				"group by userid ) as rl "+ 
				"where uc.dt = '" + date + "' and uc.timezone = "+ timezoneValue +" and uc.userid = rl.userid and uc.platform != 0 and uc.serverid = 0 and uc.channel = '0' order by rl.maxafterlevel desc");
			Map<IdAndUserIdBean, Integer> userSevenLevelDistribute = new ConcurrentHashMap<IdAndUserIdBean, Integer>();
			while(rs.next()) {
				String platform = rs.getString(1);
				String userId = rs.getString(2);
				Integer maxAfterLevel = rs.getInt(3);
				// getInt returns 0 for a NULL level, so the boxed value is never null, which
				// ConcurrentHashMap requires.
				userSevenLevelDistribute.put(new IdAndUserIdBean(platform, userId), maxAfterLevel);
			}
			//剔除完全留存用户
			for(int i = beforeDay-1; i >= 0; i--) {
				// With beforeDay 1, the loop runs once with i = 0, so tempDay is day itself. rs
				// must be fully read before this point, because running a new query on the same
				// statement closes it.
				String tempDay = DateUtil.getFewDaysAgoString(day, -i);
				ResultSet userActiveRs = statement.executeQuery("select distinct uc.platform,uc.userid from totalusercreate uc , (select distinct userid from dayuseractive where dt = '"
					+ tempDay + "' and timezone = "+ timezoneValue +") ul where uc.dt = '" + date + "' and uc.timezone = "+ timezoneValue +" and uc.userid = ul.userid and uc.platform != 0 and uc.serverid = 0 and uc.channel = '0'");
				while(userActiveRs.next()) {
					String platform = userActiveRs.getString(1);
					String userId = userActiveRs.getString(2);
					// Removal depends on IdAndUserIdBean equality matching on platform and user
					// id. Users who are not in the map are simply ignored.
					userSevenLevelDistribute.remove(new IdAndUserIdBean(platform, userId));
				}
				userActiveRs.close();
			}
			// Collapses the per-user levels into user counts keyed by platform id and level.
			Map<IdAndLevelBean, Integer> userSevenLoss1LevelDistribute = ComputeUtil.getUserSevenLoss1LevelDistribute(userSevenLevelDistribute);
			preparedStatement = getMysqlStatement("insert into user_second_loss_1_level_distribute (serverid,channelid,day,timezone,platformid,level,user_number) values ('0','0',?,"+ timezoneValue +",?,?,?)");
			// Queued ahead of the inserts, so one executeBatch clears and rewrites the creation
			// day's platform rows; serverid and channelid are '0' in both.
			preparedStatement.addBatch("delete from user_second_loss_1_level_distribute where day = '" + date + "' and timezone = "+ timezoneValue +" and serverid = '0' and channelid = '0' and platformid != '0'");
			java.sql.Timestamp logdate = new java.sql.Timestamp(DateUtil.getDay(date).getTime());
			for(Map.Entry<IdAndLevelBean, Integer> entry : userSevenLoss1LevelDistribute.entrySet()) {
				IdAndLevelBean idAndLeve = entry.getKey();
				Integer userNum = entry.getValue();
				preparedStatement.setTimestamp(1, logdate);
				preparedStatement.setString(2, idAndLeve.getId());
				preparedStatement.setInt(3, idAndLeve.getLevel());
				preparedStatement.setInt(4, userNum);
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			// Commits the queued delete and inserts.
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());
		}
		finally {
			closeAllConnection(preparedStatement, statement, rs);
		}
	}
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments whose first parses as a date.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserSecondLoss1LevelDistribute().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
