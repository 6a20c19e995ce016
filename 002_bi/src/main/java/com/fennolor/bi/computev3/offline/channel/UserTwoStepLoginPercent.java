/*
 * Measures two-step retention for users who created a role thirteen days before the statistics
 * day. A first pass queries each of the days D-13 to D-7 and counts, per channel, platform, user
 * and tag value, how many of those days the user was active. ComputeUtil turns these counts into
 * the map that the second pass updates. The second pass queries the days D-6 to D and adds one per
 * active day to entries that exist and are not negative. ComputeUtil then aggregates per channel
 * and platform, and the totals with their ratio replace the cohort day's non-zero-channel rows in
 * MySQL in one committed batch.
 */
package com.fennolor.bi.computev3.offline.channel;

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
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserTwoStepLoginPercent extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * Offset of the cohort day. With statistics day D, the first week is D-13 to D-7 and the
	 * second week is D-6 to D, seven days each.
	 */
	private int beforeDay = 13;
	
	@Override
	public void selectAndInsertMysql(String statisticsDay, String hiveServerId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", statisticsDay, hiveServerId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement hiveStatement = null;
	
		String createDay = DateUtil.getFewDaysAgoString(statisticsDay, -beforeDay);
		try {
			
			hiveStatement = getBigDataStatement(hiveServerId);
			ResultSet resultSet = null;
			Map<UserLoginPercentBean, Integer> loginRecord = new HashMap<UserLoginPercentBean, Integer>();
			// Counts down from 13 to 7 inclusive, which makes seven daily queries.
			for(int i = beforeDay; i >= 7; i--) {
				String dayStr = DateUtil.getFewDaysAgoString(statisticsDay, -i);
				StringBuilder resultSB = new StringBuilder();
				resultSB.append("select distinct uc.channel, uc.platform, uc.userid, uc.tagvalue from totalusercreate uc, ");
				resultSB.append("(select distinct userid from dayuseractive where dt = '");
				resultSB.append(dayStr);
				resultSB.append("' and timezone = ").append(timezone);
				resultSB.append(") ul ");
				resultSB.append("where uc.userid = ul.userid ");
				// Each daily query returns a cohort user at most once (select distinct), so after
				// this loop every count lies between 1 and 7.
				resultSB.append("and uc.dt = '" + createDay + "' and uc.timezone = " + timezone + " and uc.channel != '0'");
				
				resultSet = hiveStatement.executeQuery(resultSB.toString());
				while(resultSet.next()) {
					// The key joins channel and platform with '|' so they can be split apart again
					// before the MySQL insert. Counts for repeat days add up only because equal
					// beans land on the same map entry.
					UserLoginPercentBean login = new UserLoginPercentBean(resultSet.getString(1) + "|" + resultSet.getString(2), resultSet.getString(3), resultSet.getString(4));					
					Integer loginIndex = loginRecord.get(login);
					// A missing key starts at 1; otherwise the count is incremented.
					loginRecord.put(login, null == loginIndex ? 1 : loginIndex + 1);
				}
				resultSet.close();
			}
			// 第一周三次登录及以上
			Map<UserLoginPercentBean, Integer> loginNumRecord = ComputeUtil.computeUserLoginThreeTimesBySCP(loginRecord);
			// 第二周一次登录及以上
			for(int i = 6; i >= 0; i--) {
				// Second week, queried from D-6 down to D.
				String dayStr = DateUtil.getFewDaysAgoString(statisticsDay, -i);
				// 算登录玩家
				StringBuilder resultSB = new StringBuilder();
				resultSB.append("select distinct uc.channel, uc.platform, uc.userid, uc.tagvalue from totalusercreate uc, ");
				resultSB.append("(select distinct channel,userid from dayuseractive where dt = '");
				resultSB.append(dayStr);
				resultSB.append("' and timezone = ").append(timezone);
				resultSB.append(") ul ");
				resultSB.append("where uc.userid = ul.userid ");
				resultSB.append("and uc.dt = '" + createDay + "' and uc.timezone = " + timezone + " and uc.channel != '0'");
			
				resultSet = hiveStatement.executeQuery(resultSB.toString());	
				while(resultSet.next()) {
					UserLoginPercentBean login = new UserLoginPercentBean(resultSet.getString(1) + "|" + resultSet.getString(2), resultSet.getString(3), resultSet.getString(4));
					Integer loginIndex = loginNumRecord.get(login);
					// Users missing from the map, or held at a negative value, are left unchanged.
					// Only entries at zero or above collect second-week active days.
					if(null != loginIndex) {
						if(loginIndex >= 0) {			
							loginNumRecord.put(login, loginIndex + 1);
						}
					}
				}
				resultSet.close();
			}
			// 最终结果
			Map<String, UserLoginBean> resultPercent = ComputeUtil.computeUserTwoStepLoginPercent(loginNumRecord);
						
			preparedStatement = getMysqlStatement("insert into user_two_step_login_percent (day,timezone,tagvalue,channelid,platformid,first_week_three_login_num,second_week_one_login_num,login_percent) values (?," + timezone + ",?,?,?,?,?,?)");
			
			// Clears the cohort day's earlier non-zero-channel rows for this timezone before the
			// new rows go in, so reruns replace rather than duplicate.
			preparedStatement.addBatch("delete from user_two_step_login_percent where day = '" + createDay + "' and timezone = " + timezone + " and channelid != '0'");
			
			// The day column holds the creation day, not the statistics day.
			Timestamp dayStamp = new Timestamp(DateUtil.getDay(createDay).getTime());
			Set<Map.Entry<String, UserLoginBean>> loginSet = resultPercent.entrySet();
			for(Map.Entry<String, UserLoginBean> login : loginSet) {
				UserLoginBean loginBean = login.getValue();
				Integer firstLoginNum = loginBean.getFirstLoginTimes();
				Integer secondLoginNum = loginBean.getSecondLoginTimes();
				String channelPlatform = loginBean.getId();
				// Splits the channel|platform id. Both parts are parsed as ints, so a non-numeric
				// channel or platform throws NumberFormatException before the batch runs.
				String[] cpArr = channelPlatform.split("\\|");					
				preparedStatement.setTimestamp(1, dayStamp);
				preparedStatement.setString(2, loginBean.getTagvalue());
				preparedStatement.setInt(3, Integer.parseInt(cpArr[0]));
				preparedStatement.setInt(4, Integer.parseInt(cpArr[1]));
				preparedStatement.setInt(5, firstLoginNum);
				preparedStatement.setInt(6, secondLoginNum);
					
				// A zero first-week count would divide by zero, and a zero second-week count gives
				// 0 anyway, so both cases store 0.
				if(firstLoginNum == 0 || secondLoginNum == 0) {
					preparedStatement.setFloat(7, 0);
				}
				else {
					// Stores a float ratio; for example, 10 second-week users over 40 first-week
					// users stores 0.25.
					preparedStatement.setFloat(7, (float)secondLoginNum / firstLoginNum);
				}
				preparedStatement.addBatch();				
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}
		finally {
			// Closes the MySQL and Hive statements; each daily result set is already closed inside
			// its loop.
			closeAllConnection(preparedStatement, hiveStatement);
		}

	}
	
	public static void main(String[] args) throws Exception {
		// Requires three arguments and a parseable day; anything else exits silently.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {		
			new UserTwoStepLoginPercent().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
