/*
 * Counts distinct new users in totalusercreate per hour of one day, channel and tag value,
 * restricted to channel-level rows. The rows go through RealTimeComputeUtil.getByHourById and
 * replace the day's channel-level rows of realtime_new_user_tag_by_hour. Unlike the payment jobs,
 * it has no multi-timezone branch and filters only on dt and the timezone column.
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
 * 1.新用户
 */
public class UserRealTimeNewUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// A strict yyyy-MM-dd day and a whole-number timezone are required; the parsed values are
		// thrown away, so these lines only validate.
		LocalDate.parse(day);
		Integer.parseInt(timezone);

		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlPs = null;
		Statement bigDataStatement = null;
		ResultSet bigDataRs = null;

		DateUtil.getFewDaysAgoString(day, -1);
		try{
			// The hour key is logtime's first 13 characters, yyyy-MM-dd HH. Channel '0' rows are
			// left out here, matching channelid != 0 in the delete.
			bigDataStatement = getBigDataStatement(statementId);

			//newuser(按小时)
			bigDataRs = bigDataStatement.executeQuery(
				"select substring(logtime,1,13) as hour, channel,tagvalue,count(distinct userid) from totalusercreate where dt = '" + day + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0' group by hour, channel, tagvalue");

			List<UserResultObj> list = RealTimeComputeUtil.getByHourById(bigDataRs, day);

			// Only channel-level rows (server and platform '0', channel not '0') are replaced.
			String deleteSql = "delete from realtime_new_user_tag_by_hour where day = '" + day + "' and timezone = " + timezone
				+ " and channelid != 0 and platformid = 0 and serverid = 0 ";
			mysqlPs = getMysqlStatement("insert into realtime_new_user_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user) values (?," + timezone + ",?,0,?,0,?,?)");
			mysqlPs.execute(deleteSql); //删除旧数据
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			// Hour, channel id, tag value and count come from each result object, and every row
			// shares the day timestamp.
			for (UserResultObj res : list){
				Integer hour = res.getHour();
				String channelid = res.getId();
				String tagvalue = res.getTagvalue();
				Integer newUser = res.getRes();
				mysqlPs.setTimestamp(1,timestamp);
				mysqlPs.setInt(2, hour);
				mysqlPs.setString(3, channelid);
				mysqlPs.setString(4, tagvalue);
				mysqlPs.setInt(5, newUser);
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

		// Nothing runs unless exactly three arguments are given and DateUtil.getDay accepts the
		// day.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null){
			UserRealTimeNewUserByHour userRealTimeNewUserByHour = new UserRealTimeNewUserByHour();
			userRealTimeNewUserByHour.selectAndInsertMysql(args[0],args[1], args[2]);
		}

	}

}
