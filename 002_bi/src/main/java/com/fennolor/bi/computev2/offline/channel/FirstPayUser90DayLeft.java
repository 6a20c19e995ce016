/*
 * Derives 90-day retention of first-time payers per channel. The cohort is read from payuser on a
 * date 89 days back and matched against dayuseractive for the run day, limited to platform 0,
 * server 0 and channels other than '0'. The counts pass through ComputeUtil into a shared map of
 * beans. Each bean is written as one row in a batch that begins with a delete for the same cohort
 * date and timezone, and the batch is then committed.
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

/**
 * 首次充值用户的90日留存
 * 
 *
 */
public class FirstPayUser90DayLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSet secondResultSet = null;
		
		// An offset of -89 makes the run day the 90th day when the cohort date counts as the
		// first.
		String dayStr = DateUtil.getFewDaysAgoString(day, -89);
		
		// 如果得到退回的时间比开服日期早，只能退出。
		if(!DateUtil.isOpenedDate(dayStr)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			String timezoneNum = new BigDecimal(timezone).toPlainString();
			statement = getBigDataStatement(statementId);


			// 首次支付90日留存
			// 90天之前的首次充值用户-------1
	       	resultSet = statement.executeQuery("select channel,count(distinct userid) from payuser where dt= '"+dayStr+"' and timezone="+timezoneNum+" and platform = 0 and serverid = 0 and channel != '0' group by channel order by channel");
			// 注册用户与当前登录用户的留存用户数------2
			Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(resultSet, map);
	       	// The join is on userid only, so a user stays under the cohort channel even if active
	       	// under another channel on day.
	       	secondResultSet = statement.executeQuery("select a.channel,count(distinct a.userid) from (select distinct channel,userid from payuser where dt= '"+dayStr+"' and timezone="+timezoneNum+" and platform = 0 and serverid = 0 and channel != '0') as a left join (select distinct userid from dayuseractive where dt = '"+day+"' and timezone="+timezoneNum+" and channel != '0') b on a.userid = b.userid where b.userid is not null group by a.channel");
			ComputeUtil.computeLeftLoginUserNum(secondResultSet, map);

			// 将计算得到的留存信息插入到数据库中
			String sql = "insert into firstpay_user_90day_left (day,timezone,channelid,beforenum,afternum,leftnum) values (?,"+timezoneNum+",?,?,?,?)";
			preparedStatement = getMysqlStatement(sql);
			String clearSql = "delete from firstpay_user_90day_left where day = '"+dayStr+"' and serverid = '0' and platformid = '0' and channelid != '0' and timezone="+timezoneNum+"";
			// SQL text added with addBatch(String) runs in batch order, so this delete comes
			// before every insert queued below.
			preparedStatement.addBatch(clearSql);
			Timestamp timestamp = new Timestamp(DateUtil.getDay(dayStr).getTime());
			
			
			
			// 在插入数据
			for(Map.Entry<String, UserDayLeftBean> entry : map.entrySet()){
				UserDayLeftBean dayLeftBean = entry.getValue();
		
				// Parameters follow the placeholders: cohort date, channel id, cohort size,
				// returning users and the retention value. The timezone is already part of the SQL
				// text.
				preparedStatement.setTimestamp(1, timestamp);
				preparedStatement.setString(2, dayLeftBean.getId());
				preparedStatement.setInt(3, dayLeftBean.getUserCreateNum());
				preparedStatement.setInt(4, dayLeftBean.getLoginUserNum());
				preparedStatement.setFloat(5, dayLeftBean.getDayLeft());
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, statement, resultSet, secondResultSet);
		}
	}

	public static void main(String[] args) throws Exception{

		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		// Exactly three arguments are needed and the first must parse as a day, otherwise nothing
		// runs.
		new FirstPayUser90DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		
	}

}
