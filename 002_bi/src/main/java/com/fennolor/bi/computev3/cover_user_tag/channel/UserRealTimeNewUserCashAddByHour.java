/*
 * Totals the payments of users created on one day, per hour of their first payment, channel and
 * tag value. The totals replace the day's channel-level rows of
 * realtime_new_user_cashadd_tag_by_hour. Payments are read from addcash, matched to
 * totalusercreate by user id and converted through RealTimeComputeUtil.getByHourById. They are
 * written in one batch after the delete and then committed.
 */
package com.fennolor.bi.computev3.cover_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能：
 * 1.新注册用户贡献金额
 */
public class UserRealTimeNewUserCashAddByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Only a strict yyyy-MM-dd day and an integer timezone pass; the parse results are
		// discarded.
		LocalDate.parse(day);
		Integer.parseInt(timezone);

		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlPs = null;
		Statement bigDataStatement = null;
		ResultSet bigDataRs = null;

		try{
			// temp names the time column, temp1 the expression whose first 13 characters form the
			// hour key, and temp2 the addcash filter; the defaults use logtime and the day's dt.
			String temp = " logtime ";
			String temp1 = " ac.logtime ";
			String temp2 = " dt = '" + day + "' ";
			// With multiple timezones, eventtime replaces logtime and the hour key is eventtime
			// shifted by timezone hours. Only payments between the local day's first and last
			// second count, though dt is read from the day before to the day after.
			if (is_multi_timezone.equals("true")){
				String minDay = DateUtil.getFewDaysAgoString(day, -1); //前一天
				String maxDay = DateUtil.getFewDaysAgoString(day, 1); //后一天
				long starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				temp = " eventtime ";
				temp1 = " cast(hours_add(from_unixtime(ac.eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) ";
				temp2 = " dt >= '" + minDay + "' and dt <= '" + maxDay + "' and eventtime >= " + starttime + " and eventtime <= " + endtime + " ";
			}
			// Each user's whole payment sum in the window is booked to the hour of their first
			// payment, so 10 paid at 01:10 and 20 at 05:00 give 30 in hour 01 and nothing in hour
			// 05.
			bigDataStatement = getBigDataStatement(statementId);

			//注册充值用户充值额(按小时)
			bigDataRs = bigDataStatement.executeQuery(
				"select substring(" + temp1 + ",1,13) as hour, uc.channel, uc.tagvalue, sum(ac.tcash) " +
					"from (select userid, min(" + temp + ") as " + temp + ", sum(cashadd) as tcash from addcash where " + temp2 + " group by userid) as ac " +
					"inner join (select distinct channel, tagvalue, userid from totalusercreate where dt='" + day + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel != '0') as uc " +
					" on ac.userid = uc.userid " +
					"group by hour, uc.channel, uc.tagvalue");

			List<UserResultObj> list = RealTimeComputeUtil.getByHourById(bigDataRs, day);

			String deleteSql = "delete from realtime_new_user_cashadd_tag_by_hour where day = '" + day + "' and timezone = " + timezone
				+ " and channelid != 0 and platformid = 0 and serverid = 0 ";
			mysqlPs = getMysqlStatement("insert into realtime_new_user_cashadd_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values (?," + timezone + ",?,0,?,0,?,?)");
			mysqlPs.execute(deleteSql); //删除旧数据
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			// Hour, channel id, tag value and amount from each object fill one insert row, all
			// under the same day timestamp.
			for (UserResultObj res : list){
				Integer hour = res.getHour();
				String channelid = res.getId();
				String tagvalue = res.getTagvalue();
				Integer new_user_cashadd = res.getRes();
				mysqlPs.setTimestamp(1,timestamp);
				mysqlPs.setInt(2, hour);
				mysqlPs.setString(3, channelid);
				mysqlPs.setString(4, tagvalue);
				mysqlPs.setInt(5, new_user_cashadd);
				mysqlPs.addBatch();
			}
			mysqlPs.executeBatch();
			mysqlPs.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally {
			closeAllConnection(mysqlPs, bigDataStatement, bigDataRs);
		}
	}

	/**
	 * @param args
	 *            日期(yyyy-MM-dd), statementId, timezone
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		// Runs only with three arguments and a day accepted by DateUtil.getDay.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null){
			UserRealTimeNewUserCashAddByHour userRealTimeNewUserCashAddByHour = new UserRealTimeNewUserCashAddByHour();
			userRealTimeNewUserCashAddByHour.selectAndInsertMysql(args[0],args[1], args[2]);
		}

	}

}
