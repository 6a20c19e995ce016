/*
 * Computes five-day retention of first-time payers per channel. The cohort is the payers in the
 * payuser partition four days before the run day, and the returners are the subset of them present
 * in dayuseractive on the run day. Results collect in one map that ComputeUtil fills in two
 * passes. They then go to firstpay_user_five_left as a delete followed by per-channel inserts in
 * one committed batch. The run exits early, touching no database, when the cohort date is before
 * the open date.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstPayUserFiveLeft extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSet secondResultSet = null;
		
		// An offset of -4 makes the run day the fifth day when the cohort date counts as the
		// first, so this string, not day, becomes the stored row date.
		String fiveDayDayStr = DateUtil.getFewDaysAgoString(day, -4);
		
		// 如果得到退回的时间比开服日期早，只能退出。
		if(!DateUtil.isOpenedDate(fiveDayDayStr)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			String timezoneNum = new BigDecimal(timezone).toPlainString();
			statement = getBigDataStatement(statementId);

			// 首次支付五日留存
			// 五天之前的首次充值用户------1
	       	resultSet = statement.executeQuery("select channel,count(distinct userid) from payuser where dt= '"+fiveDayDayStr+"' and timezone="+timezoneNum+" and platform = 0 and serverid = 0 and channel != '0' group by channel order by channel");
	       	// 将每个渠道的首次充值用户数都放到map中
	       	Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
	       	// The first query gives one row per channel with its count of distinct cohort payers,
	       	// ordered by channel, and these feed the beans that the loop later writes.
	       	ComputeUtil.computeLeftUserCreateNum(resultSet, map);
	       	
	       	// 根据五天之前首次充值的用户的数目，计算五天之后的留存数目
	       	secondResultSet = statement.executeQuery("select a.channel,count(distinct a.userid) from (select distinct channel,userid from payuser where dt= '"+fiveDayDayStr+"' and timezone="+timezoneNum+" and platform = 0 and serverid = 0 and channel != '0') as a left join (select distinct userid from dayuseractive where dt = '"+day+"' and timezone="+timezoneNum+" and channel != '0') b on a.userid = b.userid where b.userid is not null group by a.channel");
			// 将留存的详细信息放到map中
			ComputeUtil.computeLeftLoginUserNum(secondResultSet, map);
			
			// 将计算得到的留存信息插入到数据库中
			String sql = "insert into firstpay_user_five_left (day,timezone,channelid,beforenum,afternum,firstpay_user_five_left) values (?,"+timezoneNum+",?,?,?,?)";
			preparedStatement = getMysqlStatement(sql);
			String clearSql = "delete from firstpay_user_five_left where day = '"+fiveDayDayStr+"' and serverid = '0' and platformid = '0' and channelid != '0' and timezone="+timezoneNum+"";
			preparedStatement.addBatch(clearSql);
			// Built once and reused for every channel row, so all rows of a run carry the same
			// cohort date.
			Timestamp timestamp = new Timestamp(DateUtil.getDay(fiveDayDayStr).getTime());
			
			
			
			// 在插入数据
			for(Map.Entry<String, UserDayLeftBean> entry : map.entrySet()){
				UserDayLeftBean dayLeftBean = entry.getValue();
		
				preparedStatement.setTimestamp(1, timestamp);
				preparedStatement.setString(2, dayLeftBean.getId());
				preparedStatement.setInt(3, dayLeftBean.getUserCreateNum());
				preparedStatement.setInt(4, dayLeftBean.getLoginUserNum());
				preparedStatement.setFloat(5, dayLeftBean.getDayLeft());
				preparedStatement.addBatch();
			}
			
			// Runs the delete and then each insert in queue order, before committing through the
			// statement's own connection.
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, statement, resultSet, secondResultSet);
		}
	}

	/**
	 * Entry point taking day, statementId and timezone. A wrong argument count or an unparsable
	 * day ends it without a log line.
	 */
	public static void main(String[] args) throws Exception{

		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new FirstPayUserFiveLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		
	}

}
