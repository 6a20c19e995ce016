/*
 * Computes day-by-day retention for one login day. For each server, tag value and creation day in
 * the 29 days before it, it counts the users created and how many of them were active on the login
 * day. A single big-data query produces both counts. The MySQL rows for the day are then deleted,
 * one row per result is inserted with the rate, and the batch is committed.
 */
package com.fennolor.bi.compute.cover_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 存留
 */
public class UserRealTimeUserDaysLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstmtYZ = null;
		Statement stmtLG = null;
		ResultSet rs = null;
		String prevDay = DateUtil.getFewDaysAgoString(day, -1);//获取前一天
		// Together with prevDay this spans 29 creation days, from day minus 29 up to day minus 1;
		// the login day itself is excluded.
		String prev30Day = DateUtil.getFewDaysAgoString(day, -29);//获取29日前
		try {
			stmtLG = getBigDataStatement(statementId);
			// The left join keeps creation groups that have no active users, and ifnull turns
			// their count into 0. The active side matches on both user and server, so a user
			// active only on another server is not counted.
			rs = stmtLG.executeQuery(
					"SELECT a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0), a.serverid FROM(SELECT serverid, dt AS createday, tagvalue, " +
							"count(DISTINCT userid) AS newuser FROM tagtotalusercreate WHERE dt >= '" + prev30Day + "' AND dt <= '" + prevDay + "' " +
							"AND platform = 0 AND serverid != 0 AND channel = '0' GROUP BY serverid, createday, tagvalue)a LEFT JOIN(SELECT a.serverid, " +
							"a.mindt, a.tagvalue, count(DISTINCT a.userid) leftuser FROM(SELECT DISTINCT serverid, dt AS mindt, userid, tagvalue " +
							"FROM tagtotalusercreate WHERE dt >= '" + prev30Day + "'" +
							" AND dt <= '" + prevDay + "' AND serverid !=0 " +
							"AND channel ='0' AND platform =0) a INNER JOIN(SELECT DISTINCT userid, serverid FROM dayuseractive WHERE dt='" + day + "') b ON a" +
							".userid=b.userid AND a.serverid=b.serverid " +
							"GROUP BY a.serverid, a.mindt, a.tagvalue)b ON a.createday = b.mindt AND a.tagvalue= b.tagvalue AND a.serverid = b.serverid");

			pstmtYZ = getMysqlStatement(
					"insert into realtime_user_days_left" + "(day,serverid,channelid,platformid,createday,tagvalue,"
							+ "usercreatenum,loginusernum,user_days_left) values (?,?,?,?,?,?,?,?,?)");
			// Removes all rows of this day for the non-zero servers first, so a rerun replaces
			// them.
			pstmtYZ.addBatch("delete from realtime_user_days_left where day = '" + day + "' and platformid = '0' and channelid = '0' and serverid != '0'");

			Timestamp dayTimeStamp = new Timestamp(DateUtil.getDay(day).getTime()); // sql的date只通过Date声明的yyyy-mm-dd
			// 可以,time和datetime默认值是00:00:00的时间格式
			while (rs.next()) {
				Integer newusers = rs.getInt(3);
				Integer leftusers = rs.getInt(4);
				pstmtYZ.setTimestamp(1, dayTimeStamp);
				pstmtYZ.setString(2, rs.getString(5));
				pstmtYZ.setString(3, "0");
				pstmtYZ.setString(4, "0");
				// createday is the creation partition date as text, while the first column holds
				// the login day.
				pstmtYZ.setString(5, rs.getString(1));
				pstmtYZ.setString(6, rs.getString(2));
				pstmtYZ.setInt(7, newusers);
				pstmtYZ.setInt(8, leftusers);
				// The float cast avoids integer division: for example 37 of 200 new users gives
				// 0.185, which is then passed through retainFourDecimal.
				pstmtYZ.setFloat(9, ComputeUtil.retainFourDecimal((float) leftusers / newusers));
				pstmtYZ.addBatch();
			}
			pstmtYZ.executeBatch();
			pstmtYZ.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(pstmtYZ, stmtLG, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			UserRealTimeUserDaysLeft opendsuser_days_left = new UserRealTimeUserDaysLeft();
			opendsuser_days_left.selectAndInsertMysql(args[0], args[1]);
		}
	}

}
