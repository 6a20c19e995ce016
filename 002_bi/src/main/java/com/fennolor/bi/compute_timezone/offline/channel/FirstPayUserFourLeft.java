/*
 * Computes per-channel four-day retention of paying users for one timezone. It counts the pay
 * cohort from three days before day, counts how many of those users are active on day, and
 * rewrites the matching rows of firstpay_user_four_left in MySQL. Both big-data results feed one
 * channel-keyed map through ComputeUtil, and that map is the only source of inserted rows.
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
 * 付费玩家4日留存率（按渠道）
 * 
 */
public class FirstPayUserFourLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();

		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet payUserResult = null;
		ResultSet loginResult = null;

		// The timezone is spliced into SQL text, so it must be a bare number with an optional sign
		// and decimals: "+8" and "5.5" pass, while null or "UTC" throws before any query runs.
		if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("timezone must be a plain number: " + timezone);
		}

		// Offset -3 makes day the fourth calendar day, counting the pay day as the first; rows are
		// stored under this cohort day, not under day.
		String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -3);

		if (!DateUtil.isOpenedDate(fewDaysAgoString)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}

		try {
			bigDataStatement = getBigDataStatement(statementId);
			payUserResult = bigDataStatement.executeQuery("select channel,count(distinct userid) from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone
					+ " and platform = 0 and serverid = 0 and channel != '0' group by channel order by channel");
			Map<String, UserDayLeftBean> userLeftMap = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(payUserResult, userLeftMap);

			// The left join plus b.userid is not null keeps only cohort members active on day; a
			// user who paid under two channels counts in each of them.
			loginResult = bigDataStatement.executeQuery("select a.channel,count(distinct a.userid) from "
					+ "(select distinct channel,userid from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel != '0') as a left join "
					+ "(select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + " and channel != '0') b on a.userid = b.userid where b.userid is not null group by a.channel");

			ComputeUtil.computeLeftLoginUserNum(loginResult, userLeftMap);

			mysqlStatement = getMysqlStatement("insert into firstpay_user_four_left (day,timezone,channelid,beforenum,afternum,firstpay_user_four_left) values (?," + timezone + ",?,?,?,?)");
			// Queued ahead of the inserts so that one executeBatch clears this cohort day and
			// timezone before writing the new rows, which lets a rerun replace earlier output.
			mysqlStatement.addBatch("delete from firstpay_user_four_left where day = '" + fewDaysAgoString + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone=" + timezone
					+ "");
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
				new FirstPayUserFourLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
