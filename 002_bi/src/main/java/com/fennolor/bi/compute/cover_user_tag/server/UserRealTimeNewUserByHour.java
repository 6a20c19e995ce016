/*
 * Counts new users per hour, server and tag for one day. Each user active on mDate, taken at their
 * earliest activity under a tag, is joined to users created on mDate with platform 0, a non-zero
 * server and channel '0'. The counts pass through RealTimeComputeUtil.getByHourById and are
 * written to realtime_new_user_tag_by_hour, replacing the day's server rows in one commit.
 */
package com.fennolor.bi.compute.cover_user_tag.server;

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

public class UserRealTimeNewUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


	@Override
	public void selectAndInsertMysql(String mDate, String statementID) throws Exception {

		LOGGER.info("start, day={}, statementId={}", mDate, statementID);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPstm = null;
		Statement selectStmt = null;
		ResultSet selectRs = null;

		// select 语句
		StringBuilder selectSBD = new StringBuilder(1024);
		// The hour comes from the earliest activity, so a new user counts only in the hour they
		// were first active under a tag, not in every hour they were active. The hour key is the
		// first 13 characters of that logtime.
		selectSBD.append("select substring(A.logtime,1,13), b.serverid, A.tagvalue, count(distinct A.userid) from ")
				.append("(select min(logtime) logtime, tagvalue, userid from tagdayuseractive where dt = '")
				.append(mDate)
				.append("' group by tagvalue, userid) as A ")
				.append("inner join (select distinct serverid, userid from totalusercreate where dt = '")
				.append(mDate)
				.append("' and platform = 0 and serverid != 0 and channel = '0') as B ")
				.append("on A.userid =B.userid ")
				.append("group by substring(A.logtime,1,13), b.serverid, A.tagvalue");

		try {
			selectStmt = getBigDataStatement(statementID);
			selectRs = selectStmt.executeQuery(selectSBD.toString());

			// getByHourById consumes the result set and also receives mDate. Each entry supplies
			// the hour, the server as its id, the tag and the count as res.
			List<UserResultObj> list = RealTimeComputeUtil.getByHourById(selectRs, mDate);

			String strSQL = "insert into realtime_new_user_tag_by_hour (day,hour,serverid,channelid,platformid" +
					",tagvalue,new_user) " +
					"values (?,?,?,'0','0',?,?)";
			insertPstm = getMysqlStatement(strSQL);
			// The delete runs before the inserts in the same batch, so a rerun replaces the day's
			// server rows.
			insertPstm.addBatch("delete from realtime_new_user_tag_by_hour where day = '"
					+ mDate + "' and channelid = '0' and platformid = '0' and serverid != '0' ");

			long daytime = DateUtil.getDay(mDate).getTime();
			Timestamp datetime = new Timestamp(daytime);
			for (UserResultObj userResultObj : list) {
				Integer hour = userResultObj.getHour();
				String serverId = userResultObj.getId();
				String tagvalue = userResultObj.getTagvalue();
				// addcash_user here holds the new-user count taken from res.
				Integer addcash_user = userResultObj.getRes();

				insertPstm.setTimestamp(1, datetime);
				insertPstm.setInt(2, hour);
				insertPstm.setString(3, serverId);
				insertPstm.setString(4, tagvalue);
				insertPstm.setInt(5, addcash_user);
				insertPstm.addBatch();
			}

			insertPstm.executeBatch();
			// The commit follows the whole batch, so the delete and the inserts are committed
			// together.
			insertPstm.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			closeAllConnection(insertPstm, selectStmt, selectRs);
		}
	}

	public static void main(String[] strings) throws Exception {
		// Runs only with exactly two arguments whose first parses as a day.
		if (strings.length==2&&DateUtil.getDay(strings[0])!=null) {
			new UserRealTimeNewUserByHour().selectAndInsertMysql(strings[0], strings[1]);
		}

	}
}
