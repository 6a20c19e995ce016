/*
 * Computes per-server retention on the run's day for the cohort of first-time creations on the day
 * derived from day with offset -2, and writes the rows under that creation day. Creation counts
 * per server are read first and fill a map of UserDayLeftBean through
 * ComputeUtil.computeLeftUserCreateNum. Activity on the run's logday for the same cohort is then
 * counted and added by computeLeftLoginUserNum. After deleting the creation day's per-server rows,
 * the job batch-inserts one row per map entry with channel and platform '0' and commits.
 */
package com.fennolor.bi.compute.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务器3日留存
 *
 */
public class RealTimeUserThirdLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_user_third_left";

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement userCreateStatement = null;
		PreparedStatement loginStatement = null;
		ResultSet userCreateResult = null;
		ResultSet loginResult = null;

		// createCondition is the cohort's creation day; it is bound in both queries, used by the
		// delete and stored as the rows' day, so a run rewrites the rows of that earlier day
		// rather than those of day.
		String createCondition = DateUtil.getFewDaysAgoString(day, -2);
		// 留存用户数里的活跃日期
		String loginDay = day.replaceAll("-", "");

		try {
			// 拉新增用户数
			userCreateStatement = getMysqlReadStatement("select t.serverid,count(distinct t.userid) from totalusercreate t left join totalusercreate b on t.userid = b.userid  and t.serverid = b.serverid and b.createDay < ? where t.createDay = ?  and b.userid is null group by t.serverid");
			userCreateStatement.setString(1, createCondition);
			userCreateStatement.setString(2, createCondition);
			userCreateResult = userCreateStatement.executeQuery();
			Map<String, UserDayLeftBean> userCreateMap = new HashMap<>();
			// 计算首次注册数
			ComputeUtil.computeLeftUserCreateNum(userCreateResult, userCreateMap);

			StringBuilder builder = new StringBuilder();
			// 拉取留存数
			builder.append("select a.serverid,count(distinct a.userid) from realtime_activeuser a ");
			builder.append("left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.createDay = ? ");
			builder.append("left join totalusercreate c on c.userid = b.userid and c.serverid = b.serverid and c.createDay < ? ");
			// logday is bound with day's dashes removed, whereas createDay is bound with the
			// string that getFewDaysAgoString returns.
			builder.append("where a.logday = ? ");
			builder.append("and b.userid is not null and c.userid is null group by a.serverid");
			loginStatement = getMysqlReadStatement(builder.toString());
			loginStatement.setString(1, createCondition);
			loginStatement.setString(2, createCondition);
			loginStatement.setString(3, loginDay);

			loginResult = loginStatement.executeQuery();

			// 计算留存数
			ComputeUtil.computeLeftLoginUserNum(loginResult, userCreateMap);

			String insertSql = "insert into " + TABLE + " (day,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?,?,'0','0',?,?,?)";
			insertStatement = getMysqlStatement(insertSql);
			// Only the creation day's per-server rows are deleted; rows with serverid '0', or with
			// a non-zero channel or platform, stay.
			try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and channelid = '0' and platformid = '0' and serverid != '0' ")) {
				deleteStatement.setString(1, createCondition);
				deleteStatement.executeUpdate();
			}

			Timestamp paramDay = new Timestamp(DateUtil.getDay(createCondition).getTime());

			// 遍历集合map
			Set<Entry<String, UserDayLeftBean>> userCreateSet = userCreateMap.entrySet();
			for (Entry<String, UserDayLeftBean> userCreateEntry : userCreateSet) {
				UserDayLeftBean userDayLeftBean = userCreateEntry.getValue();

				insertStatement.setTimestamp(1, paramDay);
				insertStatement.setString(2, userDayLeftBean.getId());
				insertStatement.setInt(3, userDayLeftBean.getUserCreateNum());
				insertStatement.setInt(4, userDayLeftBean.getLoginUserNum());
				insertStatement.setFloat(5, userDayLeftBean.getDayLeft());
				insertStatement.addBatch();
			}

			//批量提交
			insertStatement.executeBatch();
			//提交事务
			insertStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(insertStatement, userCreateStatement, loginStatement, userCreateResult,loginResult);
		}
	}


	/**
	 * Does nothing unless it gets exactly two arguments, day and statementId, and DateUtil.getDay
	 * can parse the day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new RealTimeUserThirdLeft().selectAndInsertMysql(args[0], args[1]);
	}

}
