/*
 * Computes, per channel, how many roles created on one cohort day were not seen active on any of
 * the following days, and writes the counts and the rate to MySQL. The cohort day lies beforeDay
 * days from the given day. Its distinct users are loaded into a set, each later day's active users
 * are removed from it, and what remains is the lost set. Two ComputeUtil calls fill one shared
 * per-channel map, first from the creation counts and then from the lost set, and that map drives
 * the batch insert.
 */
package com.fennolor.bi.compute.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLossBean;
import com.fennolor.bi.model.UserLossBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 输入：3天前的创建角色信息
 * 输出：渠道的3日流失率
 */
public class UserThirdLoss extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * Cohort offset in days; it also sets how many activity days are checked, offsets beforeDay-1
	 * down to 0.
	 */
	private int beforeDay = 3;

	/**
	 * 渠道的3日流失率计算
	 * @param day
	 * @param statementId
	 * @throws Exception
	 */
	@Override
	public void selectAndInsertMysql(String day, String statementId)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mySQLStatement = null;
		Statement bigDataStatement = null;
		ResultSet bigDataResultSet = null;
		ResultSet userRs = null;
		String beforeDayString = DateUtil.getFewDaysAgoString(day, -beforeDay);
		// A cohort day before the opening date makes the job return early, with nothing deleted or
		// written.
		if (!DateUtil.isOpenedDate(beforeDayString)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			bigDataStatement = getBigDataStatement(statementId);
			bigDataResultSet = bigDataStatement.executeQuery(
					"select channel,count(distinct userid) from totalusercreate where dt = '" 
					+ beforeDayString + "' and platform = 0 and serverid = 0 and channel != '0' group by channel");
			Map<String, UserDayLossBean> userDayLossMap = new HashMap<>();
			ComputeUtil.computeLossUserCreateNum(bigDataResultSet, userDayLossMap);
			// Entries are keyed by channel and user id, so a user created under two channels
			// yields two entries.
			userRs = bigDataStatement.executeQuery(
					"select distinct channel,userid from totalusercreate where dt = '" 
					+ beforeDayString + "' and platform = 0 and serverid = 0 and channel != '0'");
			Set<UserLossBean> userSet = new HashSet<>();
			while (userRs.next()) {
				userSet.add(new UserLossBean(userRs.getString(1), userRs.getString(2)));
			}
			// With beforeDay 3 this queries offsets 2, 1 and 0, where offset 0 is the given day
			// itself, each time removing the users active on that day.
			for (int i = beforeDay - 1; i >= 0; i--) {
				String futureDayString = DateUtil.getFewDaysAgoString(day, -i);
				// Activity is matched on userid only, so a login under any channel keeps the user
				// out of the lost set; the removal matches through UserLossBean equals and
				// hashCode.
				ResultSet noLossUserRs = bigDataStatement.executeQuery(
						"select distinct uc.channel,uc.userid from totalusercreate uc , (select distinct userid from dayuseractive where dt = '"
								+ futureDayString
								+ "') ul where uc.userid = ul.userid and uc.dt = '"
								+ beforeDayString
								+ "' and uc.platform = 0 and uc.serverid = 0 and uc.channel != '0'");
				while (noLossUserRs.next()) {
					userSet.remove(new UserLossBean(noLossUserRs.getString(1), noLossUserRs.getString(2)));
				}				
				noLossUserRs.close();
			}
			ComputeUtil.computeLossUnLoginUserNum(userSet, userDayLossMap);
			mySQLStatement = getMysqlStatement("insert into user_third_loss "
					+ "(day,channelid,usercreatenum,unloginusernum,user_third_loss) values (?,?,?,?,?)");
			// The delete is queued ahead of the inserts in the same batch, so rerunning a day
			// replaces its channel rows rather than adding to them.
			mySQLStatement.addBatch("delete from user_third_loss where day = '" 
					+ beforeDayString + "' and serverid = '0' and platformid = '0' and channelid != '0'");
			Timestamp dayTime = new Timestamp(DateUtil.getDay(beforeDayString).getTime());
			for(Map.Entry<String, UserDayLossBean> entry : userDayLossMap.entrySet()) {
				UserDayLossBean bean = entry.getValue();
				mySQLStatement.setTimestamp(1, dayTime);
				mySQLStatement.setString(2, bean.getId());
				mySQLStatement.setInt(3, bean.getUserCreateNum());
				mySQLStatement.setInt(4, bean.getUnLoginUserNum());
				mySQLStatement.setFloat(5, bean.getDayLoss());
				mySQLStatement.addBatch();
			}
			mySQLStatement.executeBatch();
			mySQLStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mySQLStatement, bigDataStatement, bigDataResultSet, userRs);
		}
	}
	
	public static void main(String args[]) throws Exception {
		// Runs only with exactly two arguments whose first parses as a date; anything else exits
		// silently.
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new UserThirdLoss().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
