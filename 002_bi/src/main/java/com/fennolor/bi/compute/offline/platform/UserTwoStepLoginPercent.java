/*
 * Measures, per platform, how many users created on a logical day logged in often during their
 * first week, how many of them came back in the second week, and the ratio of the two, then stores
 * the results in MySQL. selectAndInsertMysql counts active days per platform/user over the seven
 * days starting at the logical day. It passes those counts to ComputeUtil, which picks the users
 * carried into the second week, and adds one to a kept user for each day they are active in the
 * next seven days. ComputeUtil then totals the figures per platform, and the day's old rows are
 * deleted and new ones inserted in one batch.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserLoginBean;
import com.fennolor.bi.model.UserLoginPercentBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserTwoStepLoginPercent extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * With 13 the two loops cover offsets -13 to -7 and -6 to 0 from day, which gives two
     * back-to-back seven-day windows starting at the logical day.
     */
    private int beforeDay = 13;
	
	@Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		
		// 逻辑日期
		String logDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
		if(!DateUtil.isOpenedDate(logDay)){//早于开服日
			LOGGER.info("earlier than open date, exit!");
			return ;
		}
		
		// Keyed by platform, user and the fixed "0"; counting relies on UserLoginPercentBean
		// equality so that a user seen on several days reaches the same entry.
		Map<UserLoginPercentBean, Integer> map = new HashMap<UserLoginPercentBean,Integer>();
		try {
			statement = getBigDataStatement(statementId);
			
			//获取前7天登陆的用户
			for(int i = beforeDay;i >= 7;i--){
				// 逻辑日期
				String dayLoop = DateUtil.getFewDaysAgoString(day, -i);
				
				// The query returns distinct rows, so each day adds at most one to a user's count,
				// and after this loop a value is that user's number of active first-week days,
				// from 1 to 7.
				ResultSet set = statement.executeQuery(
						"select distinct uc.platform, uc.userid "
						+ "from totalusercreate uc , (select distinct userid from dayuseractive where dt = '" + dayLoop + "') ul "
						+ "where uc.userid = ul.userid and uc.dt = '" + logDay + "' and uc.platform != 0 "
						+ "and uc.serverid = 0 and uc.channel = '0'");
				while (set.next()) {
					String id = set.getString(1);
					String userId = set.getString(2);
					UserLoginPercentBean userLoginPercentBean = new UserLoginPercentBean(id, userId, "0");
					
					Integer count = map.get(userLoginPercentBean);
					if(null == count){
						count = 1;
					}else{
						count++;
					}
					map.put(userLoginPercentBean, count);
				}
				set.close();
			}
			// map2 holds only the entries ComputeUtil returns, and the second loop only updates
			// existing keys and never adds new ones.
			Map<UserLoginPercentBean, Integer> map2 = ComputeUtil.computeUserLoginThreeTimesBySCP(map);
			
			for(int i = 6;i >= 0;i--){
				// 逻辑日期
				String dayLoop = DateUtil.getFewDaysAgoString(day, -i);

				ResultSet loginSecondResultset = statement.executeQuery(
						"select distinct uc.platform, uc.userid "
						+ "from totalusercreate uc , (select distinct userid from dayuseractive where dt = '" + dayLoop + "') ul "
						+ "where uc.userid = ul.userid and uc.dt = '" + logDay + "' and uc.platform != 0 "
						+ "and uc.serverid = 0 and uc.channel = '0'");
				while (loginSecondResultset.next()) {
					String id = loginSecondResultset.getString(1);
					String userId = loginSecondResultset.getString(2);
					UserLoginPercentBean userLoginPercentBean = new UserLoginPercentBean(id, userId, "0");
					
					Integer count = map2.get(userLoginPercentBean);
					// Users missing from map2 or holding a negative value are skipped; each
					// second-week day a kept user is active adds one, so a value of 3 with 2
					// active days ends at 5.
					if(null != count && count >= 0){
						count++;
						map2.put(userLoginPercentBean, count);
					}
				}
				loginSecondResultset.close();
			}
			
			Map<String, UserLoginBean> map3 = ComputeUtil.computeUserTwoStepLoginPercent(map2);
			
			preparedStatement = getMysqlStatement("insert into user_two_step_login_percent " +
					"(day,platformid,first_week_three_login_num,second_week_one_login_num,login_percent) values (?,?,?,?,?)");
			// Queued ahead of the inserts so a rerun of the same day replaces its platform rows.
			preparedStatement.addBatch("delete from user_two_step_login_percent where day = '"+ logDay + "' " +
					"and serverid = '0' and channelid = '0' and platformid != '0'");
			Timestamp insertTimeStamp = new Timestamp(DateUtil.getDay(logDay).getTime());
			for(Map.Entry<String, UserLoginBean> entry : map3.entrySet()){
				UserLoginBean value = entry.getValue();
				Integer firstCount = value.getFirstLoginTimes();
				Integer secondCount = value.getSecondLoginTimes();
				
				preparedStatement.setTimestamp(1, insertTimeStamp);
				preparedStatement.setString(2, value.getId());
				preparedStatement.setInt(3, firstCount);
				preparedStatement.setInt(4, secondCount);
				// A zero count writes 0 instead of the NaN or Infinity that float division by zero
				// would give; otherwise, for example, 40 first-week and 10 second-week users give
				// 0.25.
				if(firstCount == 0 || secondCount == 0){
					preparedStatement.setFloat(5, 0);
				}else{
					preparedStatement.setFloat(5, (float)secondCount/(float)firstCount);
				}
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally{
			closeAllConnection(preparedStatement, statement);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly two arguments whose first one DateUtil.getDay can parse.
		if(args.length == 2 && DateUtil.getDay(args[0]) != null){
			new UserTwoStepLoginPercent().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
