/*
 * Counts new users from totalusercreate per 5-minute slot of one day, for channel-level rows only.
 * A self-join turns those counts into running totals per channel and tag value. The result
 * replaces the day's channel-level rows of realtime_new_user_tag. The day and timezone are
 * validated first, then the query runs, the delete executes and the batched inserts are committed.
 */
package com.fennolor.bi.computev3.cover_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能：
 * 1.新用户
 */
public class UserRealTimeNewUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// LocalDate.parse demands strict yyyy-MM-dd and Integer.parseInt demands a whole-number
		// timezone; their results are discarded, so they only act as checks that throw.
		LocalDate.parse(day);
		Integer.parseInt(timezone);

		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlPs = null;
		Statement bigDataStatement = null;
		ResultSet bigDataRs = null;

		DateUtil.getFewDaysAgoString(day, -1);
		try{
			// Slot = floor(seconds since the day's start / 300), so 299 seconds in is slot 0 and
			// 300 is slot 1. The join then sums all slots up to each slot, matching null tags
			// through <=>.
			bigDataStatement = getBigDataStatement(statementId);

			//5分钟线
			bigDataRs = bigDataStatement.executeQuery(
				"with ta as (" +
					"select floor((unix_timestamp(logtime)- unix_timestamp('" + day + "','yyyy-MM-dd'))/300) as quantum, channel, tagvalue, count(distinct userid) as nums " +
					"from totalusercreate " +
					"where dt = '" + day + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0' " +
					"group by quantum, channel, tagvalue)" +
					"select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum " +
					"from ta a " +
					"join ta b " +
					"on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel " +
					"group by a.quantum, a.channel, a.tagvalue");

			// The delete covers only the channel-level rows (channel not '0', server and platform
			// '0') that this job rewrites.
			String deleteSql = "delete from realtime_new_user_tag where day = '" + day + "' and timezone = " + timezone
				+ " and channelid != 0 and platformid = 0 and serverid = 0 ";
			mysqlPs = getMysqlStatement("insert into realtime_new_user_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,new_user) values (?," + timezone + ",?,0,?,0,?,?)");
			mysqlPs.execute(deleteSql); //删除旧数据
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (bigDataRs.next()){
				mysqlPs.setTimestamp(1,timestamp);
				mysqlPs.setString(2, DateUtil.formatQuantum(bigDataRs.getLong(1))); //quantum
				mysqlPs.setString(3, bigDataRs.getString(2)); //channel
				// A null tag value is stored as UnknownUser.
				mysqlPs.setString(4, bigDataRs.getString(3) == null ? "UnknownUser" : bigDataRs.getString(3)); //tagvalue
				mysqlPs.setInt(5, bigDataRs.getInt(4)); //newUser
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

		// Nothing runs unless there are three arguments and DateUtil.getDay accepts the day.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null){
			UserRealTimeNewUser userRealTimeNewUser = new UserRealTimeNewUser();
			userRealTimeNewUser.selectAndInsertMysql(args[0],args[1], args[2]);
		}


	}

}
