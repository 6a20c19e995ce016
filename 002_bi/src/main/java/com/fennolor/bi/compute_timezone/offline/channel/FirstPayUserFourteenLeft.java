/*
 * Computes per-channel fourteen-day retention of paying users in one timezone. The pay cohort is
 * taken thirteen days before day, its members active on day are counted, and the per-channel
 * totals replace the rows of firstpay_user_fourteen_left for that cohort day. The two big-data
 * results meet in one channel-keyed map filled by ComputeUtil, and only channels in that map get
 * rows.
 */
package com.fennolor.bi.compute_timezone.offline.channel;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 付费玩家14日留存率（按渠道）
 * 
 */
public class FirstPayUserFourteenLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();

		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet payUserResult = null;
		ResultSet loginResult = null;
		// With offset -13, day is the fourteenth day, counting the pay day as the first; if the
		// cohort day precedes the open date, the method returns before opening any connection.
		String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -13);

		if (!DateUtil.isOpenedDate(fewDaysAgoString)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}

		try {
			// 13天前的付费玩家
			bigDataStatement = getBigDataStatement(statementId);
			// The timezone is concatenated into the query text exactly as given, so it must
			// already be a plain number.
			payUserResult = bigDataStatement.executeQuery("select channel,count(distinct userid) from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone
					+ " and platform = 0 and serverid = 0 and channel != '0' group by channel order by channel");
			Map<String, UserDayLeftBean> userLeftMap = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(payUserResult, userLeftMap);

			// 当天登录的13天前付费玩家
			loginResult = bigDataStatement.executeQuery("select a.channel,count(distinct a.userid) from "
					+ "(select distinct channel,userid from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel != '0') as a left join "
					+ "(select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + " and channel != '0') b on a.userid = b.userid where b.userid is not null group by a.channel");
			ComputeUtil.computeLeftLoginUserNum(loginResult, userLeftMap);

			mysqlStatement = getMysqlStatement("insert into firstpay_user_fourteen_left (day,timezone,channelid,beforenum,afternum,firstpay_user_fourteen_left) values (?," + timezone + ",?,?,?,?)");
			// The delete precedes the inserts in the same batch, and commit is reached only after
			// executeBatch returns; on any exception the finally block still closes all four
			// resources.
			mysqlStatement.addBatch("delete from firstpay_user_fourteen_left where day = '" + fewDaysAgoString + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone=" + timezone
					+ "");
			// The stored day is the cohort day, not the run day, so a cohort's row is rewritten
			// only by the run exactly thirteen days later.
			Timestamp ts = new Timestamp(DateUtil.getDay(fewDaysAgoString).getTime());
			for (Map.Entry<String, UserDayLeftBean> entry : userLeftMap.entrySet()) {
				UserDayLeftBean userInfo = entry.getValue();
				mysqlStatement.setTimestamp(1, ts);
				mysqlStatement.setString(2, userInfo.getId());
				mysqlStatement.setInt(3, userInfo.getUserCreateNum());
				mysqlStatement.setInt(4, userInfo.getLoginUserNum());
				mysqlStatement.setFloat(5, userInfo.getDayLeft());

				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, payUserResult, loginResult);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new FirstPayUserFourteenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
