/*
 * Writes the count of new users per server and tag for one day. A user counts as new when active
 * that day, tagged, and without any totalusercreate row dated before the day. Each count is
 * labelled with the server's latest five-minute activity slot, then upserted in one batch and
 * committed. main runs it only for a parseable day plus a statement id.
 */
package com.fennolor.bi.compute.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增用户指标计算
 */
public class RealTimeCountryNewUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_new_user_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;
		String logday = day.replaceAll("-", "");
		String sql = null;
		try {
			// The left join matches only creation rows with createday earlier than day, and
			// c.userid is null then keeps users with none of them. A user created yesterday is
			// dropped, while one whose only creation row is today stays. The slot subquery b spans
			// all of the server's active users, not only the new ones.
			sql = "select b.fiveMinute, a.serverid, a.tagvalue, a.nums from ("
				+ "select b.tagvalue,a.serverid,count(distinct a.userid) as nums "
				+ "from realtime_activeuser a "
				+ "inner join realtime_tag b "
				+ "on a.userid=b.userid "
				+ "left join totalusercreate c "
				+ "on a.userid=c.userid "
				+ "and c.createday <'"+day+"' "
				+ "where a.logday="+logday+" "
				+ "and c.userid is null "
				+ "group by b.tagvalue,a.serverid)a "
				+ "inner join("
				+ "select serverid,from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute "
				+ "from realtime_activeuser "
				+ "where logday=" + logday +" "
				+ "group by serverid)b "
				+ "on a.serverid = b.serverid";
			selectStatement = getMysqlReadStatement(sql);
			resultSet = selectStatement.executeQuery();

			// Reruns that land on an existing key overwrite only new_user.
			insertStatement = getMysqlStatement("insert into " + TABLE + " "
					+ "(day,time,serverid,channelid,platformid,tagvalue,new_user) "
					+ "values (?,?,?,'0','0',?,?) "
					+ "ON DUPLICATE KEY UPDATE "
					+ "new_user=VALUES(new_user)");
			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				insertStatement.setTimestamp(1, sqlDay);
				// 取最新5分钟时间点的 HH:mm
				insertStatement.setString(2, resultSet.getString(1).substring(11, 16));
				insertStatement.setString(3, resultSet.getString(2));
				insertStatement.setString(4, resultSet.getString(3) == null ? "UnknownUser" : resultSet.getString(3));
				insertStatement.setInt(5, resultSet.getInt(4));
				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectStatement, insertStatement, resultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryNewUser().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
