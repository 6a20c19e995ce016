/*
 * Writes four-day retention of first-time payers by channel. Payers on the date three days before
 * the run day form the cohort, and those seen in dayuseractive on the run day are counted as
 * returned. One Statement runs both queries in turn, and their counts merge into a map of beans. A
 * batch then deletes the cohort's existing channel rows for the timezone before inserting one row
 * per bean.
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

public class FirstPayUserFourLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSet secondResultSet = null;

		// Three days back, so the run day is the fourth day when the cohort date counts as the
		// first.
		String fourDayStr = DateUtil.getFewDaysAgoString(day, -3);
		
		// 如果得到退回的时间比开服日期早，只能退出。
		if(!DateUtil.isOpenedDate(fourDayStr)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			// This value becomes part of the SQL text instead of a bound parameter. A value like
			// "8" stays 8, and anything BigDecimal cannot parse throws here before a connection
			// opens.
			String timezoneNum = new BigDecimal(timezone).toPlainString();
			statement = getBigDataStatement(statementId);


			// 首次支付四日留存
			// 四天之前的首次充值用户------1
	       	resultSet = statement.executeQuery("select channel,count(distinct userid) from payuser where dt= '"+fourDayStr+"' and timezone="+timezoneNum+" and platform = 0 and serverid = 0 and channel != '0' group by channel order by channel");
	       	// 将每个渠道的首次充值用户数都放到map中
	       	Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
	       	// The map is created empty right here, so it holds only what this run's two queries
	       	// put into it.
	       	ComputeUtil.computeLeftUserCreateNum(resultSet, map);
	       	// 根据四天之前首次充值的用户的数目，计算四天之后的留存数目
	       	secondResultSet = statement.executeQuery("select a.channel,count(distinct a.userid) from (select distinct channel,userid from payuser where dt= '"+fourDayStr+"' and timezone="+timezoneNum+" and platform = 0 and serverid = 0 and channel != '0') as a left join (select distinct userid from dayuseractive where dt = '"+day+"' and timezone="+timezoneNum+" and channel != '0') b on a.userid = b.userid where b.userid is not null group by a.channel");
			// 将留存的详细信息放到map中
			ComputeUtil.computeLeftLoginUserNum(secondResultSet, map);
			
			// 将计算得到的留存信息插入到数据库中
			String sql = "insert into firstpay_user_four_left (day,timezone,channelid,beforenum,afternum,firstpay_user_four_left) values (?,"+timezoneNum+",?,?,?,?)";
			preparedStatement = getMysqlStatement(sql);
			String clearSql = "delete from firstpay_user_four_left where day = '"+fourDayStr+"' and serverid = '0' and platformid = '0' and channelid != '0' and timezone="+timezoneNum+"";
			preparedStatement.addBatch(clearSql);
			Timestamp timestamp = new Timestamp(DateUtil.getDay(fourDayStr).getTime());
			
			
			
			// 在插入数据
			for(Map.Entry<String, UserDayLeftBean> entry : map.entrySet()){
				UserDayLeftBean dayLeftBean = entry.getValue();
		
				// Each iteration sets all five placeholders before addBatch, so no value carries
				// over from the previous channel.
				preparedStatement.setTimestamp(1, timestamp);
				preparedStatement.setString(2, dayLeftBean.getId());
				preparedStatement.setInt(3, dayLeftBean.getUserCreateNum());
				preparedStatement.setInt(4, dayLeftBean.getLoginUserNum());
				preparedStatement.setFloat(5, dayLeftBean.getDayLeft());
				preparedStatement.addBatch();
			}
			
			// If the batch throws, the commit is skipped and the finally block still hands the
			// resources to closeAllConnection.
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, statement, resultSet, secondResultSet);
		}
	}

	public static void main(String[] args) throws Exception{

		// Returns without running when the arguments are not exactly day, statementId and
		// timezone, or when day does not parse.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new FirstPayUserFourLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		
	}

}
