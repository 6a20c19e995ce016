/*
 * Counts, for each channel, the users who have a payuser row on a cohort date 119 days before the
 * run day, and how many of them appear in dayuseractive on the run day. It then stores both counts
 * and a retention value per channel in MySQL. Two queries run on one big-data Statement and fill a
 * single map of beans. The map then drives a batch that starts with a delete and adds one insert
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

public class FirstPayUser120DayLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSet secondResultSet = null;
		
		// Counting both ends, day is the 120th day of the span that starts at this cohort date,
		// and both the delete and the stored row date use this date.
		String dayStr = DateUtil.getFewDaysAgoString(day, -119);
		
		// 如果得到退回的时间比开服日期早，只能退出。
		if(!DateUtil.isOpenedDate(dayStr)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			String timezoneNum = new BigDecimal(timezone).toPlainString();
			statement = getBigDataStatement(statementId);

			// 首次支付120日留存
			// 120天之前的首次充值用户-------1
	       	resultSet = statement.executeQuery("select channel,count(distinct userid) from payuser where dt= '"+dayStr+"' and timezone="+timezoneNum+" and platform = 0 and serverid = 0 and channel != '0' group by channel order by channel");
	       	
			// 注册用户与当前登录用户的留存用户数------2
			Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(resultSet, map);
	       	// The left join with the not-null test keeps only cohort users who were also active on
	       	// day. A cohort of u1, u2 and u3 with active users u2 and u9 gives 1 for that channel,
	       	// and a channel with no returning user yields no row.
	       	secondResultSet = statement.executeQuery("select a.channel,count(distinct a.userid) from (select distinct channel,userid from payuser where dt= '"+dayStr+"' and timezone="+timezoneNum+" and platform = 0 and serverid = 0 and channel != '0') as a left join (select distinct userid from dayuseractive where dt = '"+day+"' and timezone="+timezoneNum+" and channel != '0') b on a.userid = b.userid where b.userid is not null group by a.channel");
			ComputeUtil.computeLeftLoginUserNum(secondResultSet, map);
			
			// 将计算得到的留存信息插入到数据库中
			String sql = "insert into firstpay_user_120day_left (day,timezone,channelid,beforenum,afternum,leftnum) values (?,"+timezoneNum+",?,?,?,?)";
			preparedStatement = getMysqlStatement(sql);
			// This delete runs before the inserts in the same batch, so a rerun for one cohort
			// date and timezone drops the earlier channel rows first.
			String clearSql = "delete from firstpay_user_120day_left where day = '"+dayStr+"' and serverid = '0' and platformid = '0' and channelid != '0' and timezone="+timezoneNum+"";
			preparedStatement.addBatch(clearSql);
			Timestamp timestamp = new Timestamp(DateUtil.getDay(dayStr).getTime());
			
			
			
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
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, statement, resultSet, secondResultSet);
		}
	}

	public static void main(String[] args) throws Exception{

		// Needs day, statementId and timezone in that order, and exits quietly on any other
		// argument count or an unparsable day.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new FirstPayUser120DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		
	}

}
