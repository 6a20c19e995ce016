/*
 * Computes, for each channel and tag value, how many users created two days before the given day
 * were active on the given day, and rewrites those counts in MySQL. All of this happens only when
 * ifornot_spark is "1". A first query counts the created users and a second counts those among
 * them present in dayuseractive on the run day. ComputeUtil folds both results into one map of
 * UserDayLeftBean, which feeds a delete-then-insert batch that is then committed. With any other
 * flag value nothing is queried or written, and only the end log line runs.
 */
package com.fennolor.bi.compute.cover.channel;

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
 * 计算实时渠道三留
 */
public class RealTimeUserThirdLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	public void selectAndInsertMysql(String day,String statementId) throws Exception {

		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insertMysqlSt = null;
		Statement sqlS = null;
		ResultSet leftUserNumResultSet = null;
		ResultSet loginUserNumResultSet = null;

		// 三留计算的是前天的
		String nowBefBef = DateUtil.getFewDaysAgoString(day, -2);
		try {
			if (ifornot_spark.equals("1")){
				sqlS = getBigDataStatement(statementId);

				// Counts distinct created users per channel and tag value on the cohort day;
				// ComputeUtil.computeLeftUserCreateNumById reads these rows into userLeftMap.
				leftUserNumResultSet = sqlS.executeQuery("select channel, tagvalue, count(distinct userid) from tagtotalusercreate "
								+ "where dt = '" + nowBefBef + "' and platform = 0 and serverid = 0 and channel != '0' group by channel,tagvalue");

				Map<String, UserDayLeftBean> userLeftMap = new HashMap<String, UserDayLeftBean>();

				ComputeUtil.computeLeftUserCreateNumById(leftUserNumResultSet, userLeftMap);

				// The join matches on userid only, so activity in any channel counts; count
				// distinct keeps each user once per channel and tag value. ComputeUtil adds these
				// counts to the same map.
				loginUserNumResultSet = sqlS
						.executeQuery("select a.channel, a.tagvalue, count(distinct a.userid) from (select distinct channel, tagvalue, userid " +
								"from tagtotalusercreate " +
								"where dt = '" + nowBefBef + "' and platform = 0 and serverid = 0 and channel != '0') as a " +
								"inner join (select distinct userid from dayuseractive where dt = '" + day + "'" + ") as b on " +
								"a.userid = b.userid group by a.channel, a.tagvalue");
				ComputeUtil.computeLeftLoginUserNumById(loginUserNumResultSet, userLeftMap);

				insertMysqlSt = getMysqlStatement("insert into realtime_user_third_left "
						+ "(day,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_third_left) " + "values (?,'0',?,'0',?,?,?,?)");

				// Queued ahead of the inserts so that it clears the cohort day's channel rows
				// first, letting a rerun replace those rows instead of duplicating them.
				insertMysqlSt.addBatch("delete from realtime_user_third_left where day = '" + nowBefBef + "' " + "and platformid = '0' "
						+ "and channelid != '0' and serverid = '0'");

				// Every row is dated by the cohort day, two days before the run day.
				Timestamp cohortDay = new Timestamp(DateUtil.getDay(nowBefBef).getTime());

				for (Entry<String, UserDayLeftBean> it : userLeftMap.entrySet()) {
					UserDayLeftBean userDayLeftBean = it.getValue();
					String id = userDayLeftBean.getId();
					// The bean id is split at its first "_" only, into channel and tag value, so a tag
					// value that itself contains "_" stays whole.
					String[] ids = id.split("_", 2);
					String channelid = ids[0];
					String tagvalue = ids[1];

					insertMysqlSt.setTimestamp(1, cohortDay);
					insertMysqlSt.setString(2, channelid);
					insertMysqlSt.setString(3, tagvalue);
					// Both counts and the retention ratio are taken from the bean as ComputeUtil
					// filled it, while serverid and platformid are fixed to '0' in the SQL text.
					insertMysqlSt.setInt(4, userDayLeftBean.getUserCreateNum());
					insertMysqlSt.setInt(5, userDayLeftBean.getLoginUserNum());
					insertMysqlSt.setFloat(6, userDayLeftBean.getDayLeft());

					insertMysqlSt.addBatch();
				}

				insertMysqlSt.executeBatch();
				insertMysqlSt.getConnection().commit();
			}

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// 关闭连接
			closeAllConnection(insertMysqlSt, sqlS, leftUserNumResultSet, loginUserNumResultSet);
		}

	}

	/**
	 * Runs only with exactly two arguments, a day accepted by DateUtil.getDay and a statement id;
	 * otherwise it returns silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 2) {
			if (DateUtil.getDay(args[0]) != null) {
				RealTimeUserThirdLeft one = new RealTimeUserThirdLeft();
				one.selectAndInsertMysql(args[0], args[1]);
			}
		}
	}

}
