/*
 * Computes, per platform, how many users who paid on payDay were also active on the given day, and
 * writes one row per platform into payuser_third_left. A big-data query counts distinct payers per
 * platform, a second query joins those payers with the day's active users, and both results go
 * through ComputeUtil into one map keyed by platform. The map is then written through one batch
 * that first deletes the platform-level rows for payDay and timezone, so rerunning a day replaces
 * its rows instead of adding to them.
 */
package com.fennolor.bi.computev3.offline.platform;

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
 * 平台维度付费用户第三日留存计算
 */
public class PayUserThirdLeft extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement ps = null;
		Statement statement = null;
		ResultSet rs = null;
		ResultSet rs2 = null;

		//三天前的充值用户登陆率数据
		String payDay = DateUtil.getFewDaysAgoString(day, -2);
		// Before the open date the method returns without touching either database.
		if(!DateUtil.isOpenedDate(payDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try{
			// Round-trips the timezone through BigDecimal, so only a numeric literal such as 8 or
			// -5.5 is spliced into the SQL; non-numeric input throws NumberFormatException before
			// any query runs.
			String timezoneValue = numericLiteral(timezone);
			String dateCondition = " dt = '" +payDay+"' ";
			
			// With several timezones the dt partitions no longer match the local day, so the
			// filter reads one partition either side and keeps only events whose eventtime lies
			// between payDay 00:00:00 and 23:59:59 in the given timezone.
			if(is_multi_timezone.equals("true")) {
				String oneDayAgoStr = DateUtil.getFewDaysAgoString(payDay, -1);
				String oneDayAfterStr = DateUtil.getFewDaysAgoString(payDay, 1);
				long startTimestamp = TimeUtil.strToTimestamp(payDay + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(payDay + " 23:59:59", timezone);
				dateCondition = " dt >= '" +oneDayAgoStr+"' and dt <= '"+oneDayAfterStr+"' " +
						"and eventtime >= " + startTimestamp + " and eventtime <= " + endTimestamp + " ";
			}

			statement = getBigDataStatement(statementId);


			rs = statement.executeQuery("select platform,count(distinct userid) from addcash where " +
					dateCondition + " " +
					"group by platform ");
			//按平台记录充值用户数
			Map<String, UserDayLeftBean> userDayLeftBeanMap = new HashMap<>();
			// The same map is handed to both ComputeUtil calls, keyed by the platform from the
			// first column of each result.
			ComputeUtil.computeLeftUserCreateNum(rs, userDayLeftBeanMap);

			// 充值用户与当天活跃用户按平台求交集
			rs2 = statement.executeQuery("select a.platform, count(distinct a.userid) from " +
					"(select distinct platform, userid from addcash where "+dateCondition+") as a " +
					"inner join " +
					"(select distinct platform, userid from dayuseractive where dt = '"+ day +"' and timezone="+ timezoneValue +" and platform != 0) b " +
					"on a.userid = b.userid and a.platform = b.platform " +
					"group by a.platform");
			//计算充值用户中登录的人数
			ComputeUtil.computeLeftLoginUserNum(rs2, userDayLeftBeanMap);

			// The timezone sits in the VALUES list, leaving five parameters: day, platform id,
			// payer count, active payer count and rate.
			ps = getMysqlStatement("insert into payuser_third_left (day,timezone,platformid,payuser,leftuser,payuser_third_left) values (?,"+ timezoneValue +",?,?,?,?)");
			//删除
			ps.addBatch("delete from payuser_third_left where day = '" + payDay + "' " +
					"and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezoneValue+"");

			//插入到mysql
			java.sql.Timestamp date = new Timestamp(DateUtil.getDay(payDay).getTime());
			// The delete was batched first, so executeBatch runs it before these inserts.
			for (Map.Entry<String, UserDayLeftBean> entry : userDayLeftBeanMap.entrySet()) {
				UserDayLeftBean userDayLeftBean = entry.getValue();
				ps.setTimestamp(1, date);
				// The bean id carries the platform as text; a non-numeric id throws
				// NumberFormatException here.
				ps.setInt(2, Integer.parseInt(userDayLeftBean.getId()));
				ps.setInt(3, userDayLeftBean.getUserCreateNum());
				ps.setInt(4, userDayLeftBean.getLoginUserNum());
				ps.setFloat(5, userDayLeftBean.getDayLeft());
				ps.addBatch();
			}

			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally{
			closeAllConnection(ps, statement, rs, rs2);
		}		
	}

	/**
	 * Trims and reprints through BigDecimal: " 8 " gives "8" and "1E1" gives "10".
	 */
	private static String numericLiteral(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}

	public static void main(String[] args) throws Exception {
		// With fewer or more than three arguments, or an unparsable date, nothing runs and nothing
		// is logged.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new PayUserThirdLeft().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
