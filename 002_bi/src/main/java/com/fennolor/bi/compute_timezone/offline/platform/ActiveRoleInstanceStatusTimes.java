/*
 * Counts, for one local day in the given timezone, the instance log rows of each platform,
 * instance id and status, sums their passtime, and replaces that day's rows in the MySQL table
 * active_role_instance_status_times. selectAndInsertMysql queries the big-data store through
 * getBigDataStatement. It queues a delete and then one insert per result row on a single MySQL
 * statement, executes the batch and commits. The finally block hands all three resources to
 * closeAllConnection. main only checks and forwards its arguments.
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

/**副本活跃 结果 = 副本id，副本状态 的 频次
 */
public class ActiveRoleInstanceStatusTimes extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
		PreparedStatement mysqlStatement = null;

		Statement bigDataStatement = null;
		ResultSet resultSet = null;
		// The dt range from getFewDaysAgoString with offsets -1 and 1 only limits which partitions
		// are scanned. The eventtime bounds, built from day's first and last second in the given
		// timezone, make the exact cut. Rows of the local day stored under a neighbouring dt are
		// therefore still read, as long as that dt lies in the range.
		String startDay = DateUtil.getFewDaysAgoString(day, -1);
		String endDay = DateUtil.getFewDaysAgoString(day, 1);
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
		try {
			//大数据连接
			bigDataStatement = getBigDataStatement(statementId);

			StringBuilder sql = new StringBuilder();
			sql.
					append("select platform,instancetid,status,count(logid),sum(passtime) from ").
					append("instance").
					append(" where dt >= '").append(startDay).append("' and dt<='").append(endDay).append("'").
					append(" and eventtime >= ").append(startTime).
					append(" and eventtime <= ").append(endTime).
					append(" group by platform,instancetid,status");
			resultSet = bigDataStatement.executeQuery(sql.toString());

			//mysql语句
			String mysqlSql = "insert into active_role_instance_status_times (day,timezone,platformid,instancetid,status,times,sumpasstime) "
					+ "values (?,"+timezone+",?,?,?,?,?)";

			// timezone is pasted into the insert text as a bare value rather than bound, so it
			// must be something MySQL accepts literally in a VALUES list. The remaining
			// placeholders are filled per row below.
			mysqlStatement = getMysqlStatement(mysqlSql);
            // The delete is the first batch entry, so it runs before any insert. It clears this
            // day's rows for this timezone where serverid and channelid are '0' and platformid is
            // not '0', so a rerun replaces the day instead of adding to it.
            StringBuilder deleteSql = new StringBuilder();
            deleteSql.append("delete from active_role_instance_status_times").append(" where day = '").append(day+"'")
				    .append(" and serverid = '0' and channelid = '0' and platformid != '0' and timezone=").append(timezone+"");
            mysqlStatement.addBatch(deleteSql.toString());
			//mysql插入操作
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			// Every row gets the same day timestamp. The query columns map in order to the
			// placeholders. For example, the row ("p1", 7, 2, 15, 300) inserts day, timezone,
			// "p1", 7, 2, 15, 300. An empty result leaves only the delete, so the day ends with no
			// rows.
			while (resultSet.next()) {
				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, resultSet.getString(1));
				mysqlStatement.setInt(3, resultSet.getInt(2));
				mysqlStatement.setInt(4, resultSet.getInt(3));
				mysqlStatement.setInt(5, resultSet.getInt(4));
				mysqlStatement.setLong(6, resultSet.getLong(5));
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			// The commit is on the statement's connection. If that connection is not
			// auto-committing, the delete and the inserts become visible together here.
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}",timer.getTimeAndReset());

		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
		}

	}


	/**
	 * Runs only with exactly three arguments (day, statementId, timezone), and only when
	 * DateUtil.getDay returns non-null for the day. Otherwise it returns silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new ActiveRoleInstanceStatusTimes().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
