/*
 * Counts, per platform and highest level reached, the users created on a logical day who then do
 * not log in during the following days, and writes these counts to MySQL. selectAndInsertMysql
 * reads big-data tables through getBigDataStatement and collects each platform/user pair with its
 * maximum level on that day. It then drops every pair found active on the later days and
 * aggregates the rest with ComputeUtil. Finally it replaces that day's MySQL rows in one batch
 * followed by a commit, and main runs it for a given date and statement id.
 */
package com.fennolor.bi.compute.offline.platform;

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

public class UserThirdLoss1LevelDistribute extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Offset from day to the logical day; it also sets how many later days are checked for logins,
     * which are offsets -2, -1 and 0 when the value is 3.
     */
    private int beforeDay = 3;
	
	@Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet set = null;
		
		// 逻辑日期
		String logDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
		// When the logical day falls before the open date, the method returns before running any
		// query or touching MySQL.
		if(!DateUtil.isOpenedDate(logDay)){//早于开服日
			LOGGER.info("earlier than open date, exit!");
			return ;
		}
		try {
			statement = getBigDataStatement(statementId);
			
			// A user's level is the largest of the role levels seen at login and the after-levels
			// of level-ups on the logical day; only users created that day with a nonzero
			// platform, server 0 and channel '0' are kept.
			String sql = "select uc.platform, uc.userid, rl.maxafterlevel "
					+ "from totalusercreate uc,"
					+ "(select userid,max(afterlevel) maxafterlevel from "
					+ "(select distinct userid,rolelevel as afterlevel from rolelogin where dt = '" + logDay 
					+ "' union all select distinct userid,afterlevel from rolelevelup where dt = '" + logDay + "') aa "
					+ "group by userid ) as rl "
					+ "where uc.userid = rl.userid and uc.dt = '" + logDay + "' and uc.platform != 0 and uc.serverid = 0 and uc.channel = '0' "
					+ "order by rl.maxafterlevel desc";
			set = statement.executeQuery(sql);
			
			// Key is platform id plus user id and the value is the maximum level; a repeated key
			// keeps the last level read.
			Map<IdAndUserIdBean, Integer> map = new ConcurrentHashMap<IdAndUserIdBean,Integer>();
			while(set.next()){
				String id = set.getString(1);
				String userId = set.getString(2);
				Integer level = set.getInt(3);
				map.put(new IdAndUserIdBean(id, userId), level);
			}
			
			//去除beforeDay天内登陆过的用户
			for(int i = beforeDay - 1;i >= 0;i--){
				// 逻辑日期
				String dayLoop = DateUtil.getFewDaysAgoString(day, -i);
				
				// For day D with logical day D-3, this checks D-2, D-1 and D, and the same
				// creation filters make the keys match; afterwards the map holds only users with
				// no activity after their creation day.
				ResultSet loginResultSet = statement.executeQuery(
						"select distinct uc.platform, uc.userid "
						+ "from totalusercreate uc , (select distinct userid from dayuseractive where dt = '" + dayLoop + "') ul "
						+ "where uc.userid = ul.userid and uc.dt = '" + logDay + "' and uc.platform != 0 "
						+ "and uc.serverid = 0 and uc.channel = '0'");
				while (loginResultSet.next()) {
					String id = loginResultSet.getString(1);
					String userId = loginResultSet.getString(2);
					map.remove(new IdAndUserIdBean(id, userId));
				}
				// Each loop result set is closed before the next query runs on the same statement.
				loginResultSet.close();
			}
			// map2 maps platform and level to the number written as user_number.
			Map<IdAndLevelBean, Integer> map2 = ComputeUtil.getUserSevenLoss1LevelDistribute(map);
			
			preparedStatement = getMysqlStatement("insert into user_third_loss_1_level_distribute " +
					"(day,platformid,level,user_number) values (?,?,?,?)");
			// The delete is queued ahead of the inserts in the same batch, so rerunning a day
			// replaces its platform rows instead of adding duplicates.
			preparedStatement.addBatch("delete from user_third_loss_1_level_distribute where day = '"+ logDay + "' " +
					"and serverid = '0' and channelid = '0' and platformid != '0'");
			Timestamp insertTimeStamp = new Timestamp(DateUtil.getDay(logDay).getTime());
			for(Map.Entry<IdAndLevelBean, Integer> entry : map2.entrySet()){
				IdAndLevelBean key = entry.getKey();
				Integer value = entry.getValue();
				
				preparedStatement.setTimestamp(1, insertTimeStamp);
				preparedStatement.setString(2, key.getId());
				preparedStatement.setInt(3, key.getLevel());
				preparedStatement.setInt(4, value);
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally{
			closeAllConnection(preparedStatement, statement, set);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly two arguments whose first one DateUtil.getDay can parse;
		// otherwise it exits without output.
		if(args.length == 2 && DateUtil.getDay(args[0]) != null){
			new UserThirdLoss1LevelDistribute().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
