/*
 * Measures, per channel, a two-step login conversion for roles created on the cohort day, which
 * lies beforeDay (13) days from the given day. Days at offsets 13 to 7 form the first week and
 * offsets 6 to 0 the second. First-week active days are counted per user, and ComputeUtil reduces
 * those counts to the users it keeps. Second-week activity then increments only those users, and a
 * second ComputeUtil call groups them into per-channel first- and second-week totals. The
 * per-channel ratio is written to MySQL after the day's old rows are deleted.
 */
package com.fennolor.bi.compute.offline.channel;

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

/**
 * 角色两步转化率
 * 输入：13天前新增角色信息、13天前至7天前及6天前至当天的登录信息
 * 输出：渠道的角色两步转化率
 */
public class UserTwoStepLoginPercent extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * Offset of the cohort day; the first-week loop starts here, so the cohort day itself counts
	 * as a first-week day.
	 */
	private int beforeDay = 13;

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mySQLStatement = null;
		Statement bigDataStatement = null;
		ResultSet userRs = null;
		String beforeDayString = DateUtil.getFewDaysAgoString(day, -beforeDay);
		if (!DateUtil.isOpenedDate(beforeDayString)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			// Each value is the number of first-week days, 0 to 7, on which the user appeared; the
			// third bean field is always "0", so keys differ only by channel and user.
			Map<UserLoginPercentBean, Integer> userTwoWeekLoginCounts = new HashMap<>();
			bigDataStatement = getBigDataStatement(statementId);		
			// This makes seven queries, at offsets 13 down to 7; each returns distinct pairs, so a
			// user is counted at most once per day.
			for (int i = beforeDay; i >= 7; i--) {
				String futureDayString = DateUtil.getFewDaysAgoString(day, -i);
				// First-week activity joins on userid only, while the second-week query also
				// requires the same channel.
				userRs = bigDataStatement.executeQuery(
						"select distinct uc.channel,uc.userid from totalusercreate uc , (select distinct userid from dayuseractive where dt = '"
								+ futureDayString
								+ "') ul where uc.userid = ul.userid and uc.dt = '"
								+ beforeDayString
								+ "' and uc.platform = 0 and uc.serverid = 0 and uc.channel != '0'");
				while (userRs.next()) {
					UserLoginPercentBean bean = new UserLoginPercentBean(userRs.getString(1), userRs.getString(2), "0");
					Integer integer = userTwoWeekLoginCounts.get(bean);
					userTwoWeekLoginCounts.put(bean, null == integer ? 1 : integer + 1);
				}				
				userRs.close();
			}
			// From here on only this reduced map is used, and the raw counts are no longer read.
			Map<UserLoginPercentBean, Integer> userTwoWeekLoginCountMap = ComputeUtil.computeUserLoginThreeTimesBySCP(userTwoWeekLoginCounts);
			for (int i = 6; i >= 0; i--) {
				String futureDayString = DateUtil.getFewDaysAgoString(day, -i);
				userRs = bigDataStatement.executeQuery(
						"select distinct uc.channel,uc.userid from totalusercreate uc , (select distinct channel,userid from dayuseractive where dt = '"
								+ futureDayString
								+ "') ul where uc.userid = ul.userid and uc.channel = ul.channel and uc.dt = '"
								+ beforeDayString
								+ "' and uc.platform = 0 and uc.serverid = 0 and uc.channel != '0'");
				while (userRs.next()) {
					UserLoginPercentBean bean = new UserLoginPercentBean(userRs.getString(1), userRs.getString(2), "0");
					Integer integer = userTwoWeekLoginCountMap.get(bean);
					// Users missing from the reduced map, or holding a negative value in it, are
					// skipped, so second-week logins never add new users or change excluded ones.
					if (integer == null || integer < 0)
						continue;
					userTwoWeekLoginCountMap.put(bean, integer + 1);
				}				
				userRs.close();
			}
			Map<String, UserLoginBean> userTwoWeekPercentMap = ComputeUtil.computeUserTwoStepLoginPercent(userTwoWeekLoginCountMap);
			mySQLStatement = getMysqlStatement("insert into user_two_step_login_percent (day,channelid,first_week_three_login_num,second_week_one_login_num,login_percent) values (?,?,?,?,?)");
			mySQLStatement.addBatch("delete from user_two_step_login_percent where day = '" 
					+ beforeDayString + "' and serverid = '0' and platformid = '0' and channelid != '0'");
			Timestamp dayTime = new Timestamp(DateUtil.getDay(beforeDayString).getTime());
			for(Map.Entry<String, UserLoginBean> entry : userTwoWeekPercentMap.entrySet()) {
				UserLoginBean bean = entry.getValue();
				Integer firstWeekThreeLoginNum = bean.getFirstLoginTimes();
				Integer secondWeekOneLoginNum = bean.getSecondLoginTimes();
				mySQLStatement.setTimestamp(1, dayTime);
				mySQLStatement.setString(2, bean.getId());
				mySQLStatement.setInt(3, firstWeekThreeLoginNum);
				mySQLStatement.setInt(4, secondWeekOneLoginNum);
				// This guards the division: with a first-week total of 0, the float ratio would be
				// Infinity or NaN. For example, first 8 and second 2 give 0.25; a second-week
				// total of 0 writes 0 either way.
				if (firstWeekThreeLoginNum != 0 && secondWeekOneLoginNum != 0) {
					mySQLStatement.setFloat(5, (float) secondWeekOneLoginNum / (float) firstWeekThreeLoginNum);
				} else {
					mySQLStatement.setFloat(5, 0.0f);
				}
				mySQLStatement.addBatch();
			}
			mySQLStatement.executeBatch();
			mySQLStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Only the statements are closed here; each result set is already closed inside its
			// own loop.
			closeAllConnection(mySQLStatement, bigDataStatement);
		}
	}
	
	public static void main(String args[]) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new UserTwoStepLoginPercent().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
