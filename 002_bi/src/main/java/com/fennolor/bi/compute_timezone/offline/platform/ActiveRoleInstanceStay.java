/*
 * For one local day in the given timezone, counts per platform and instance id how many distinct
 * roles had their last instance log of that day there. It writes the counts into
 * active_role_instance_stay, replacing that day's earlier platform rows. selectAndInsertMysql
 * builds the query, reads the big-data result and queues a delete followed by one insert per row
 * on the MySQL statement. It then executes the batch, commits, and always closes the statements
 * and result set in finally.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**查询选取的日期内角色的副本停留结果 = 停留副本id ，停留人数
 */
public class ActiveRoleInstanceStay extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
		PreparedStatement mysqlStatement = null;

		Statement bigDataStatement = null;
		ResultSet resultSet = null;
		// Offsets -1 and 1 widen the dt partition range around day. The timezone-based eventtime
		// bounds below decide which events belong to the local day. Both subqueries repeat the
		// same filters, so a and b see the same events.
		String startDay = DateUtil.getFewDaysAgoString(day, -1);
		String endDay = DateUtil.getFewDaysAgoString(day, 1);
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
		try {
			//大数据连接
			bigDataStatement = getBigDataStatement(statementId);

			/** 选取的日期内角色的副本停留结果 = 停留副本id ，停留人数 */
			StringBuilder sql = new StringBuilder();
			// Subquery a keeps each role's latest logtime. Joining b on role and that logtime
			// picks the platform and instance of that latest log. The "b.logtime is not null" test
			// turns the left join into a match-only join. Example: role 1 logs in instance 5 at
			// logtime 10 and in instance 9 at 20, so it counts only under instance 9. Two rows
			// sharing the maximum logtime would count the role under both.
			sql.
					append("select b.platform,b.instancetid,count(distinct b.roleid) from ").
					append("(select roleid,max(logtime) as logtime from ").append("instance").
					append(" where dt >= '").append(startDay).append("' and dt<='").append(endDay).append("'").
					append(" and eventtime >= ").append(startTime).
					append(" and eventtime <= ").append(endTime).
					append(" group by roleid) as a left join ").
					append("(select logtime,platform,roleid,instancetid from ").append("instance").
					append(" where dt >= '").append(startDay).append("' and dt<='").append(endDay).append("'").
					append(" and eventtime >= ").append(startTime).
					append(" and eventtime <= ").append(endTime).
					append(") as b on a.roleid = b.roleid and a.logtime = b.logtime ").
					append("where b.logtime is not null group by b.platform,b.instancetid");

			resultSet = bigDataStatement.executeQuery(sql.toString());

			//mysql语句
			String mysqlSql = "insert into active_role_instance_stay (day,timezone,platformid,instancetid,rolenum) "
					+ "values (?,"+timezone+",?,?,?)";

			// The delete goes in first, so the day's rows for this timezone with serverid and
			// channelid '0' and platformid not '0' are cleared before the new ones are added.
			mysqlStatement = getMysqlStatement(mysqlSql);
            StringBuilder deleteSql = new StringBuilder();
            deleteSql.append("delete from active_role_instance_stay").append(" where day = '").append(day+"'")
				    .append(" and serverid = '0' and channelid = '0' and platformid != '0' and timezone=").append(timezone+"");
            mysqlStatement.addBatch(deleteSql.toString());
			//mysql插入操作
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			// Columns map as platform to placeholder 2, instancetid to 3 and the distinct role
			// count to 4. With no result rows only the delete runs.
			while (resultSet.next()) {
				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, resultSet.getString(1));
				mysqlStatement.setInt(3, resultSet.getInt(2));
				mysqlStatement.setInt(4, resultSet.getInt(3));
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}",timer.getTimeAndReset());

		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
		}

	}


	/**
	 * Needs exactly day, statementId and timezone, plus a day that DateUtil.getDay accepts
	 * (non-null). Otherwise nothing happens.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new ActiveRoleInstanceStay().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
