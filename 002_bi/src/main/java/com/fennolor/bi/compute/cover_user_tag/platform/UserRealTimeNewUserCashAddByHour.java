/*
 * Computes, for one day, how much the users created that day paid in each hour, split by channel
 * and tag value, and stores the result in MySQL. A big-data query joins the day's addcash rows
 * with the day's distinct platform-0, server-0 user creations whose channel is not '0', and sums
 * cash by the first 13 characters of logtime, channel and tag. RealTimeComputeUtil turns those
 * rows into result objects. The objects are then written in one batch, behind a delete of the same
 * day's channel-level rows.
 */
package com.fennolor.bi.compute.cover_user_tag.platform;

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
 * 所有渠道新增玩家当天每小时付费总额
 */
public class UserRealTimeNewUserCashAddByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstmtYZ = null;
		Statement stmtLG = null;
		ResultSet rs = null;
		DateUtil.getFewDaysAgoString(day, -1);
		try {
			stmtLG = getBigDataStatement(statementId);
			// Both sides are limited to dt = day, so only payments made on the creation day itself
			// count. A user listed under several channel/tag pairs is counted once in each pair.
			rs = stmtLG.executeQuery("select substring(ac.logtime,1,13), uc.channel, uc.tagvalue, sum(ac.cashadd) from addcash as ac , " +
					"(select distinct channel, tagvalue, userid from tagtotalusercreate where dt = '" + day + "' " +
					"and platform = 0 and serverid = 0 and channel != '0') as uc where ac.userid = uc.userid and ac.dt = '" + day + "' " +
					"group by substring(ac.logtime,1,13), uc.channel, uc.tagvalue");

			List<UserResultObj> res = RealTimeComputeUtil.getByHourById(rs, day);

			pstmtYZ = getMysqlStatement(
					"insert into realtime_new_user_cashadd_tag_by_hour (day,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values (?,?,'0',?,'0',?,?)");
			// The delete is queued before any insert, so it runs first in the batch and a rerun
			// for the same day replaces rows instead of duplicating them. Its filter matches the
			// server '0', platform '0', non-'0' channel rows inserted below.
			pstmtYZ.addBatch("delete from realtime_new_user_cashadd_tag_by_hour where day = '" + day + "' and channelid != '0' and platformid = '0' and serverid = '0' ");

			Timestamp dayTimeStamp = new Timestamp(DateUtil.getDay(day).getTime());
			for (UserResultObj temp : res) {
				Integer hour = temp.getHour();
				// getId carries the channel, which goes into column channelid.
				String channelId = temp.getId();
				String tagValue = temp.getTagvalue();
				Integer cashaddSum = temp.getRes();
				pstmtYZ.setTimestamp(1, dayTimeStamp);
				pstmtYZ.setInt(2, hour);
				pstmtYZ.setString(3, channelId);
				pstmtYZ.setString(4, tagValue);
				pstmtYZ.setInt(5, cashaddSum);
				pstmtYZ.addBatch();
			}
			pstmtYZ.executeBatch();
			// The commit comes after executeBatch, on the connection that owns the insert
			// statement.
			pstmtYZ.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(pstmtYZ, stmtLG, rs);
		}
	}

	/**
	 * Runs only with exactly two arguments whose first is a day that DateUtil.getDay accepts. The
	 * second is the statement id for the big-data connection. Otherwise the method returns without
	 * output.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			UserRealTimeNewUserCashAddByHour UserRealTimeNewUserCashAddByHour = new UserRealTimeNewUserCashAddByHour();
			UserRealTimeNewUserCashAddByHour.selectAndInsertMysql(args[0], args[1]);
		}
	}

}
