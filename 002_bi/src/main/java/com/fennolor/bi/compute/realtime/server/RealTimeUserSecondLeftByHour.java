/*
 * Computes next-day retention per server and per registration hour for the creation day derived
 * from day with offset -1. One query counts first-time creations per server and hour, placing each
 * user in the hour of their earliest logtime on that day. A second query uses the same hour rule
 * and counts only those users who also have activity on the run's logday. Both results go into
 * LinkedHashMaps keyed by a (serverid, hour prefix) pair, and the loop walks the creation map and
 * looks up the retained count under the same key. The creation day's per-server rows are deleted,
 * refilled in one batch and committed.
 */
package com.fennolor.bi.compute.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.AbstractMap.SimpleEntry;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 时区次日留存小时计算
 *
 */
public class RealTimeUserSecondLeftByHour extends SQLBase {

	/**
	 * Logs under the shared "calculate" logger name rather than this class, so all jobs write to
	 * one log stream.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_user_second_left_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement userCreateStatement = null;
		PreparedStatement loginStatement = null;
		ResultSet userCreateResult = null;
		ResultSet loginResult = null;

		// 拉取新增用户数
		String createCondition = DateUtil.getFewDaysAgoString(day, -1);
		// Activity is read from the logday of `day`.
		String loginDay = day.replaceAll("-", "");

		try {

			StringBuilder createBuilder = new StringBuilder();
			createBuilder.append("select t.serverid,substring(t.logtime,1,13) as logtime,count(distinct t.userid) from ");
			// The inner query reduces each user and server to the earliest logtime on that
			// createDay, so a user with several creation rows that day is counted once, in the
			// hour of the first.
			createBuilder.append("(select min(logtime)logtime ,serverid, userid from totalusercreate where createDay = ? group by userid,serverid) t ");
			// The self-join with `b.userid is null` keeps only users with no createDay earlier
			// than the registration day on that server, so re-created users are not counted as
			// new.
			createBuilder.append("left join totalusercreate b on t.userid = b.userid and t.serverid = b.serverid and b.createDay < ? ");
			createBuilder.append("where b.userid is null group by t.serverid, logtime");
			userCreateStatement = getMysqlReadStatement(createBuilder.toString());
			userCreateStatement.setString(1, createCondition);
			userCreateStatement.setString(2, createCondition);
			userCreateResult = userCreateStatement.executeQuery();
			// LinkedHashMap keeps query order for the inserts; SimpleEntry keys compare by both
			// key and value, so a loginMap lookup with the same server and hour string finds the
			// matching count.
			Map<Entry<String, String>, Integer> createMap = new LinkedHashMap<>();
			// 计算首次注册数
			while (userCreateResult.next()) {
				String serverid = userCreateResult.getString(1);
				String hour = userCreateResult.getString(2);
				Integer usercreate = userCreateResult.getInt(3);
				createMap.put(new SimpleEntry<String, String>(serverid,hour), usercreate);
			}


			StringBuilder loginBuilder = new StringBuilder();

			// 拉取次日留存数
			loginBuilder.append("select a.serverid,substring(a.logtime,1,13) as hour,count(distinct a.userid) from( ");
			// Grouping by user and server first and taking the earliest creation logtime gives
			// each retained user the same hour the creation query assigned them, so both maps use
			// matching keys.
			loginBuilder.append("select min(a.logtime)logtime, a.serverid, a.userid from totalusercreate a left join totalusercreate b ");
			loginBuilder.append("on a.userid = b.userid and a.serverid = b.serverid and b.createDay < ? ");
			loginBuilder.append("left join realtime_activeuser c on a.userid = c.userid and a.serverid = c.serverid and c.logday = ? ");
			loginBuilder.append("where a.createDay = ? and b.userid is null ");
			// A user counts as retained only if at least one activity row falls on that logday;
			// the left join plus `is not null` works as an inner join.
			loginBuilder.append("and c.userid is not null ");
			loginBuilder.append("group by a.userid , a.serverid)a ");
			loginBuilder.append("group by a.serverid, hour");
			loginStatement = getMysqlReadStatement(loginBuilder.toString());
			loginStatement.setString(1, createCondition);
			loginStatement.setString(2, loginDay);
			loginStatement.setString(3, createCondition);
			loginResult = loginStatement.executeQuery();
			Map<Entry<String, String>, Integer> loginMap = new LinkedHashMap<>();
			while (loginResult.next()) {
				String serverid = loginResult.getString(1);
				String hour = loginResult.getString(2);
				Integer uesrnum = loginResult.getInt(3);
				loginMap.put(new SimpleEntry<String, String>(serverid,hour), uesrnum);
			}

			// 数据已存进map，接下来把map里的数据插入mysql数据库
			String insertSql = "insert into " + TABLE + " (day,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,?,?,?,?,?,?)";
			insertStatement = getMysqlStatement(insertSql);
			try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and channelid = '0' and platformid = '0' and serverid != '0' ")) {
				deleteStatement.setString(1, createCondition);
				deleteStatement.executeUpdate();
			}
			Timestamp paramDay = new Timestamp(DateUtil.getDay(createCondition).getTime());

			// 遍历集合map
			Set<Entry<Entry<String, String>, Integer>> createSet = createMap.entrySet();
			for (Entry<Entry<String, String>, Integer> createEntry : createSet) {
				String hourEntry = createEntry.getKey().getValue();
				String serverid = createEntry.getKey().getKey();
				// The hour is what follows the day and one separator in the 13-character prefix:
				// for a 10-character day and a logtime starting with the date, a space and the
				// hour, the substring starts at index 11 and yields two digits, e.g. "09" parses
				// to 9.
				Integer hour = Integer.valueOf(hourEntry.substring(createCondition.length() + 1));
				Integer createNum = createEntry.getValue();
				Integer leftNum = loginMap.get(createEntry.getKey());
				// An hour with new users but no retained ones has no loginMap entry and is written
				// with 0 retained; hours present only in loginMap are never written, since only
				// createMap is walked.
				leftNum = null == leftNum ? 0 : leftNum;


				insertStatement.setTimestamp(1, paramDay);
				insertStatement.setInt(2, hour);
				insertStatement.setString(3, serverid);
				insertStatement.setString(4, "0");
				insertStatement.setString(5, "0");
				insertStatement.setInt(6, createNum);
				insertStatement.setInt(7, leftNum);
				// The zero guard avoids a division by zero; for example, 3 retained of 8 created
				// gives 0.375 before retainFourDecimal is applied.
				if(createNum == 0) {
					insertStatement.setFloat(8, 0);
				}
				else {
					insertStatement.setFloat(8, ComputeUtil.retainFourDecimal(1F*leftNum/createNum));
				}
				insertStatement.addBatch();
			}

			//批量提交
			insertStatement.executeBatch();
			//提交事务
			insertStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(insertStatement, userCreateStatement, loginStatement, userCreateResult,loginResult);
		}
	}

	public static void main(String[] args) throws Exception {
		// Expects exactly day and statementId, and exits quietly if the day cannot be
		// parsed.
		if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new RealTimeUserSecondLeftByHour().selectAndInsertMysql(args[0], args[1]);
	}

}
