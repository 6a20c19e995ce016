/*
 * Computes, for each signup day, channel and tag, how many of the users created on that day in the
 * given timezone were active on the current local day, along with the ratio of active users to
 * created users. The results are stored in realtime_user_days_left. The day's channel-level rows
 * are deleted first. Signup days are then read in blocks, one query per block, and every block's
 * rows go into a single insert batch. That batch is executed and committed once all blocks have
 * been read. statementId is only logged.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryUserDaysLeft extends SQLBase {


	/**
	 * Used together with days to size the blocks of signup days.
	 */
	private static final int SeqNum = 3; 

	/**
	 * Sets the block count as ceil(days / SeqNum) and caps the farthest signup day at days + 5
	 * days back.
	 */
	private static final int days = 24;

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_user_days_left";

	@Override
	public void selectAndInsertMysql(String currentDay, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", currentDay, statementId, timezone);
		TimeUtil tu = new TimeUtil();
		PreparedStatement writeStatement = null;
		PreparedStatement readStatement = null;
		ResultSet resultSet = null;

		String day = currentDay.replaceAll("-", "");

		// The logday range is widened by one day on each side because the local day may cover
		// neighbouring logday values; eventtime within startTime..endTime makes the exact cut.
		String firstDay = DateUtil.getFewDaysAgoString(currentDay, -1).replaceAll("-", ""); // 前一天
		String nextDay = DateUtil.getFewDaysAgoString(currentDay, 1).replaceAll("-", ""); // 第二天
		long startTime = TimeUtil.strToTimestamp(currentDay + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(currentDay + " 23:59:59", timezone);


		try {
	
			writeStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left) values (?,?,?,?,?,?,?,?,?,?)");
			
			// The insert has no duplicate-key clause, so the day's non-'0' channel rows are
			// removed before any block is written.
			String delSql = "delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid != '0' and platformid = '0'";
			try (PreparedStatement deleteStatement = writeStatement.getConnection().prepareStatement(delSql)) {
				deleteStatement.setString(1, currentDay);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}
			
			// With days 24 and SeqNum 3, this gives ceil(24 / 3.0) = 8 blocks.
			int times = (int) Math.ceil(days / (SeqNum * 1.0f));

			// 按注册日期分段查询（每段 SeqNum+1 天），最远到 days+5 天前
			for (int i = 0; i < times; i++) {
				// The blocks are 1–4, 5–8, and so on up to i = 7, which gives start 29 and end 32;
				// end is then capped to days + 5 = 29, so signup days from 1 to 29 days back are
				// each read exactly once.
				int start = i * (SeqNum + 1) + 1;
				int end = start + SeqNum;

				if (!(start <= days + 5)) {
					continue;
				}

				if (end > days + 5) {
					end = days + 5;
				}

				// A negative offset counts back from currentDay, so createDayStart is the nearer
				// date and createDayEnd the farther one, which matches the createday range in the
				// query.
				String createDayStart = DateUtil.getFewDaysAgoString(currentDay, -start);
				String createDayEnd = DateUtil.getFewDaysAgoString(currentDay, -end);

				// Releases the previous block's result set and read statement before a new one is
				// prepared.
				closeAllConnection(resultSet, readStatement);
				// Subquery a counts users created per signup day, channel and tag, with platform
				// and serverid at 0 and a non-'0' channel. Subquery b counts how many of those
				// same users appear in realtime_activeuser within the current local day. The left
				// join with ifnull turns a group in which nobody returned into 0 rather than
				// dropping it.
				readStatement = getMysqlReadStatement("" 
						+ "select a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0), a.channel "
						+ "from (select createday, channel, tagvalue, count(distinct userid) as newuser " 
					 	+ "from tagtotalusercreate where createday>='" + createDayEnd + "' and createday<='" + createDayStart + "' and timezone=? and platform = 0 and serverid = 0 and channel != '0' "
						+ "group by createday, channel, tagvalue)a " 
						+ "left join(" 
						+ "select a.mindt, a.channel, a.tagvalue, count(distinct a.userid) leftuser " 
						+ "from (select distinct createday as mindt,userid,tagvalue,channel " 
										+ "from tagtotalusercreate where createday>='" + createDayEnd + "' and createday<='" + createDayStart + "' and timezone=? and serverid =0 and channel !='0' and platform=0) a " 
						+ "inner join (select distinct userid from realtime_activeuser where logday >=" + firstDay
						+ " and logday <=" + nextDay + " and eventtime >=" + startTime + " and eventtime <=" + endTime
						+ ") b on a.userid=b.userid " 
						+ "group by a.mindt, a.channel, a.tagvalue" 
						+ ")b on a.createday = b.mindt and a.tagvalue= b.tagvalue and a.channel = b.channel order by a.createday");

				readStatement.setString(1, timezone);
				readStatement.setString(2, timezone);
				resultSet = readStatement.executeQuery();

				Timestamp ts = new Timestamp(DateUtil.getDay(currentDay).getTime());

				while (resultSet.next()) {
					Integer newUser =  resultSet.getInt(3); // 新增用户
					Integer leftUser = resultSet.getInt(4); // 剩余用户
					writeStatement.setTimestamp(1, ts);
					writeStatement.setString(2, timezone);
					writeStatement.setString(3, "0");
					writeStatement.setString(4, resultSet.getString(5));
					writeStatement.setString(5, "0");

					writeStatement.setString(6, resultSet.getString(1)); // 注册时间
					writeStatement.setString(7, resultSet.getString(2)); // 标签
					writeStatement.setInt(8, newUser);
					writeStatement.setInt(9, leftUser);
					// The ratio is leftUser / newUser before ComputeUtil.retainFourDecimal; 3
					// active out of 8 created gives 0.375.
					writeStatement.setFloat(10, ComputeUtil.retainFourDecimal(leftUser.floatValue() / newUser.floatValue()));
					writeStatement.addBatch();

				}
			}

			writeStatement.executeBatch();
			// A single commit covers all blocks, after the one executeBatch for the whole run.
			writeStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", tu.getTimeAndReset());

		} finally {
			closeAllConnection(writeStatement, readStatement, resultSet);

		}

	}

	/**
	 * Runs only with three arguments whose first is a day DateUtil.getDay accepts; otherwise it
	 * does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeCountryUserDaysLeft test = new RealTimeCountryUserDaysLeft();
			test.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
