/*
 * Computes 360-day retention for each non-zero platform from the account-creation and daily-active
 * tables, and writes the results to user_360day_left. selectAndInsertMysql counts the users
 * created on the back date, then counts how many of those same users were active on the given day.
 * ComputeUtil collects both counts into one bean map. That map drives a batch that deletes the
 * back date's rows, inserts one row per bean and commits. main runs a single pass from the command
 * line.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 360日留存统计
 * 只看创号和活跃用户两个表
 */
public class User360DayLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * backDate is 359 days from day, so if the creation day is day 1, day is day 360. If
	 * isOpenedDate rejects backDate, the method logs and returns without touching either database.
	 */
	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {

		LOGGER.info("start, day={}, statementId={}", day, statementId);

		TimeUtil timer = new TimeUtil();

		PreparedStatement mysqlPs = null;
		Statement ps = null;
		ResultSet createResultSet = null, loginResultSet = null;
		// 获取创号日期
		String backDate = DateUtil.getFewDaysAgoString(day, -359);
		// 不统计开服前的日志
		if (!DateUtil.isOpenedDate(backDate)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {

			ps = getBigDataStatement(statementId);
			// 创号用户的基数
			String createUserSql = "select platform,count(distinct userid) from totalusercreate where dt = '" + backDate
					+ "' and platform != 0 and serverid = 0 and channel = '0' group by platform";
			createResultSet = ps.executeQuery(createUserSql);
			Map<String, UserDayLeftBean> beans = new HashMap<>();
			ComputeUtil.computeLeftUserCreateNum(createResultSet, beans);
			// 当前日期的登录玩家
			String loginUserSql = "select a.platform,count(distinct a.userid) from (select distinct platform,userid from totalusercreate where dt = '"
					+ backDate
					+ "' and platform != 0 and serverid = 0 and channel = '0') as a left join (select distinct userid from dayuseractive where dt = '"
					+ day + "') b on a.userid = b.userid where b.userid is not null group by a.platform";

			// The left join with the is-not-null filter keeps only creators who were also active
			// on day. A platform's count therefore never exceeds its creator count, and a platform
			// with no returning users gets no row here.
			loginResultSet = ps.executeQuery(loginUserSql);
			ComputeUtil.computeLeftLoginUserNum(loginResultSet, beans);

			String sql = "insert into user_360day_left (day,platformid,usercreatenum,loginusernum,leftnum) values (?,?,?,?,?)";
			mysqlPs = getMysqlStatement(sql);

			String deleteSql = "delete from user_360day_left where day = '" + backDate
					+ "' and serverid = '0' and channelid = '0' and platformid != '0'";
			// The delete is queued before the inserts so it runs first in the batch. If the map is
			// empty, the delete is the only statement executed.
			mysqlPs.addBatch(deleteSql);
			Timestamp backDay = new Timestamp(DateUtil.getDay(backDate).getTime());
			for (Entry<String, UserDayLeftBean> entry : beans.entrySet()) {
				UserDayLeftBean bean = entry.getValue();
				mysqlPs.setTimestamp(1, backDay);
				mysqlPs.setString(2, bean.getId());
				mysqlPs.setInt(3, bean.getUserCreateNum());
				mysqlPs.setInt(4, bean.getLoginUserNum());
				mysqlPs.setFloat(5, bean.getDayLeft());
				mysqlPs.addBatch();
			}
			mysqlPs.executeBatch();
			mysqlPs.getConnection().commit();

			LOGGER.info("end, useTime={}", timer.getTimeAndReset());

		} finally {
			// This closes everything on both success and failure. The early return above happens
			// before anything is opened.
			closeAllConnection(mysqlPs, ps, createResultSet, loginResultSet);
		}
	}

	/**
	 * Takes exactly two arguments, the day and the statement id. Returns silently on any other
	 * argument count or a day that DateUtil.getDay cannot parse.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length != 2) {
			return;
		}
		if (DateUtil.getDay(args[0]) == null) {
			return;
		}
		User360DayLeft computer = new User360DayLeft();
		computer.selectAndInsertMysql(args[0], args[1]);
	}


}
