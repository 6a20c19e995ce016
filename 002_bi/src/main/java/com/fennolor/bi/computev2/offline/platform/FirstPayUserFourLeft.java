/*
 * Derives a start day three days before the run day, then counts per platform both the users found
 * in payuser on that start day and those of them who are active in dayuseractive on the run day.
 * The counts are written to firstpay_user_four_left. Two queries on one statement fill a shared
 * map of beans in turn through ComputeUtil: first the totals, then the retained users. A batched
 * delete of the start day's rows precedes the per-bean inserts, and the batch is then committed. A
 * start day before the open date skips all of this.
 */
package com.fennolor.bi.computev2.offline.platform;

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
 * 首充用户第?天留存
 * 
 *
 */
public class FirstPayUserFourLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Normalizes the timezone through an integer parse, for example "+08" becomes "8"; bad
		// text fails here with NumberFormatException.
		timezone = String.valueOf(Integer.parseInt(timezone));
		TimeUtil timer = new TimeUtil();
		PreparedStatement mysqlPs = null;
		Statement bigDataStmt = null;
		ResultSet bigDataRs1 = null;
		ResultSet bigDataRs2 = null;
		// An offset of -3 makes the run day the fourth day when the start day counts as day 1.
		String day1 = DateUtil.getFewDaysAgoString(day, -3);//特殊处理，查询start早于开服时间则直接返回，不计算结果；
		if (!DateUtil.isOpenedDate(day1)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			bigDataStmt = getBigDataStatement(statementId);
			// 先查询全部用户数，平台
			bigDataRs1 = bigDataStmt
					.executeQuery("select platform,count(distinct userid) from payuser where dt= '"
							+ day1
							+ "' and timezone="
							+timezone
							+" and platform != 0 and serverid = 0 and channel = '0' group by platform order by platform");
			// The first ComputeUtil call creates the beans and the second adds retained counts to
			// them, so reordering the two calls would break the pairing.
			Map<String, UserDayLeftBean> first = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(bigDataRs1, first);
			// Counts, per platform, the start-day payers whose userid is active on day; the null
			// filter discards payers without a match.
			bigDataRs2 = bigDataStmt
					.executeQuery("select a.platform,count(distinct a.userid) from (select distinct platform,userid from payuser where dt= '"
							+ day1
							+ "' and timezone="
							+timezone
							+" and platform != 0 and serverid = 0 and channel = '0') as a left join (select distinct userid from dayuseractive where dt = '"
							+ day
							+ "' and timezone="
							+timezone
							+" and platform != 0) b on a.userid = b.userid where b.userid is not null group by a.platform");

			ComputeUtil.computeLeftLoginUserNum(bigDataRs2, first);
			// The timezone value is written into the SQL text, leaving five bound parameters per
			// row.
			mysqlPs = getMysqlStatement("insert into firstpay_user_four_left (day,timezone,platformid,beforenum,afternum,firstpay_user_four_left) values (?,"+timezone+",?,?,?,?)");
			// Batched ahead of the inserts so the delete executes first and clears the start day's
			// rows for this timezone with serverid and channelid '0' and a nonzero platform.
			mysqlPs.addBatch("delete from firstpay_user_four_left where day = '"
					+ day1+"' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
			// The stored date is the start day, matching the column the delete filters on.
			Timestamp ts = new Timestamp(DateUtil.getDay(day1).getTime());
			// Iteration follows HashMap order, which is unspecified; with no entries, only the
			// delete runs.
			for (Map.Entry<String, UserDayLeftBean> entry : first.entrySet()) {
				UserDayLeftBean bean = entry.getValue();
				mysqlPs.setTimestamp(1, ts);
				mysqlPs.setString(2, bean.getId());
				mysqlPs.setInt(3, bean.getUserCreateNum());
				mysqlPs.setInt(4, bean.getLoginUserNum());
				mysqlPs.setFloat(5, bean.getDayLeft());
				mysqlPs.addBatch();
			}
			mysqlPs.executeBatch();
			// Commits the delete and all inserts as one unit once the batch succeeds.
			mysqlPs.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlPs, bigDataStmt, bigDataRs1, bigDataRs2);
		}
	}

	/**
	 * Acts only on three arguments whose first one DateUtil.getDay can parse, and stays silent
	 * otherwise.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			FirstPayUserFourLeft o = new FirstPayUserFourLeft();
			o.selectAndInsertMysql(args[0], args[1], args[2]);
		}

	}

}
