/*
 * Sums the cashadd amounts paid in each local hour of day by users created that day, per channel
 * and tag value, and stores the sums in MySQL. It runs one big-data query and gets a list of
 * UserResultObj from RealTimeComputeUtil.getByHourById. In one batch it then deletes this job's
 * earlier rows for the day and timezone and inserts the new ones before committing.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时付费用户流水刻画1小时 (统计新增用户创建当天按小时的付费流水)
 * 
 */
public class UserRealTimeNewUserCashAddByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String dbname, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, dbname, timezone);

		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlStatement = null;
		Statement bigStatement = null;
		ResultSet bigResultSet = null;
		// 日期-1
		String beforeDay = DateUtil.getFewDaysAgoString(day, -1);
		// 日期+1
		String afterDay = DateUtil.getFewDaysAgoString(day, 1);

		// 为了加快查询速度，对eventtime列计算的时间做调整 ，转化为黑洞所在时区的时间戳
		long timestampStart = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		// Both bounds are inclusive, so a payment stamped 23:59:59 local time still counts toward
		// day.
		long timestampEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

		try {
			bigStatement = this.getBigDataStatement(dbname);

			StringBuilder stringSQL = new StringBuilder();

			// sum(ac.cashadd) adds every payment, so two payments by one user in the same hour
			// both count. The hour key is eventtime shifted by timezone hours and cut to
			// "yyyy-MM-dd HH". A user listed under several tag values adds their payments to each
			// of them.
			stringSQL.append("select substring(cast(hours_add(from_unixtime(ac.eventtime,'yyyy-MM-dd HH:mm:ss'),").append(timezone).append(") as String),1,13) as hour,")
					.append("uc.channel, uc.tagvalue, sum(ac.cashadd) from addcash as ac, (select distinct userid, channel, tagvalue from tagtotalusercreate where dt = '")
					.append(day).append("' and timezone = ").append(timezone).append(" and platform = 0 and serverid = 0 and channel != '0') as uc where ac.userid = uc.userid and ")
					.append("ac.dt >= '").append(beforeDay).append("' and ac.dt <= '").append(afterDay).append("' and ac.eventtime >= ").append(timestampStart).append(
					" and ac.eventtime <= ").append(timestampEnd).append(" group by hour, uc.channel, uc.tagvalue");

			bigResultSet = bigStatement.executeQuery(stringSQL.toString());

			List<UserResultObj> resultList = RealTimeComputeUtil.getByHourById(bigResultSet, day);

			String statement =
					"insert into realtime_new_user_cashadd_tag_by_hour " + "(day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values " + "(?," + timezone
							+ ",?,'0',?,'0',?,?)";
			mysqlStatement = this.getMysqlStatement(statement);
			// This is queued first in the batch, so this day and timezone's old rows with a
			// channel other than '0' are removed before the inserts land.
			mysqlStatement
					.addBatch("delete from realtime_new_user_cashadd_tag_by_hour where day = '" + day + "' and timezone = " + timezone + " and channelid != '0' and platformid = '0' and serverid = '0' ");
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			for (UserResultObj result : resultList) {
				Integer hour = result.getHour();
				String channel = result.getId();
				String tagvalue = result.getTagvalue();
				// The sum comes back through getRes as an Integer and is written into
				// new_user_cashadd with setInt.
				Integer newUserCashAdd = result.getRes();
				mysqlStatement.setTimestamp(1, ts);
				mysqlStatement.setInt(2, hour);
				mysqlStatement.setString(3, channel);
				mysqlStatement.setString(4, tagvalue);
				mysqlStatement.setInt(5, newUserCashAdd);
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigStatement, bigResultSet);
		}
	}

	/**
	 * Needs exactly three arguments (day, dbname, timezone) and a day DateUtil.getDay can parse;
	 * otherwise nothing runs.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			String day = args[0];
			if (DateUtil.getDay(day) != null) {
				new UserRealTimeNewUserCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
