/*
 * Counts the distinct roles active on one day per platform, role level and occupation, and
 * replaces that day's platform rows in active_role_school_1_level_distribute. The big-data query
 * combines daily activity, occupation history and that day's level-ups. The rows become batched
 * inserts behind a queued delete, then the batch is executed and committed. The finally block
 * closes every statement and the result set.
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

/** 活跃门派分布@分角色等级
 */
public class ActiveRoleSchool1LevelDistribute extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
		PreparedStatement mysqlStatement = null;

		Statement bigDataStatement = null;
		ResultSet resultSet = null;
		try {
			//大数据连接
			bigDataStatement = getBigDataStatement(statementId);

			StringBuilder sql = new StringBuilder();
			// Subquery a pairs each role active on day with every occupation recorded from
			// mOpenDate to day. Roles with no occupation record drop out here. b holds each role's
			// highest afterlevel from level-ups on that day only. The left join keeps roles
			// without a level-up, and IFNULL reports them at level 0. Example: role 3 with
			// occupation 2 and no level-up that day counts under level 0, occupation 2.
			sql.
					append("select a.platform,IFNULL(b.level,0),IFNULL(a.occupation,0),count(distinct a.roleid)").
					append(" from (select distinct c.platform,d.roleid,d.occupation from").
					append(" (select distinct platform, roleid from ").append("dayroleactive").
					append(" where dt = '").append(day).append("'").
					append(" and timezone=").append(timezone).
					append(") as c join (select distinct roleid,occupation from ").
					append("totalroleoccupation").
					append(" where dt >= '").append(mOpenDate).append("' and dt <= '").append(day).append("'").
					append(" and timezone=").append(timezone).
					append(") as d on c.roleid = d.roleid) as a left join").
					append(" (select roleid,max(afterlevel) as level from ").append("totalrolelevelup").
					append(" where dt = '").append(day).append("'").
					append(" and timezone=").append(timezone).
					append(" group by roleid) as b on a.roleid=b.roleid").
					append(" group by a.platform,b.level,a.occupation");

			resultSet = bigDataStatement.executeQuery(sql.toString());

			//mysql语句
			String mysqlSql = "insert into active_role_school_1_level_distribute (day,timezone,platformid,level,occupation,user_number) "
					+ "values (?,"+timezone+",?,?,?,?)";

			// timezone is inlined as text. The delete, queued ahead of the inserts, clears this
			// day's rows with serverid and channelid '0' and platformid not '0'.
			mysqlStatement = getMysqlStatement(mysqlSql);
            StringBuilder deleteSql = new StringBuilder();
            deleteSql.append("delete from active_role_school_1_level_distribute").append(" where day = '").append(day+"'")
				    .append(" and serverid = '0' and channelid = '0' and platformid != '0' and timezone=").append(timezone+"");
            mysqlStatement.addBatch(deleteSql.toString());
			//mysql插入操作
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, resultSet.getString(1));
				// Level and occupation are read as objects, and null becomes 0, matching the
				// IFNULL in the query. The cast expects the driver to return Integer for these
				// columns.
				Object level = resultSet.getObject(2);
				mysqlStatement.setInt(3, (level == null) ? 0 : (Integer) level);
				Object occupation = resultSet.getObject(3);
				mysqlStatement.setInt(4, (occupation == null) ? 0 : (Integer) occupation);
				mysqlStatement.setInt(5, resultSet.getInt(4));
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
	 * Exactly three arguments are needed (day, statementId, timezone), and the day must parse to
	 * non-null through DateUtil.getDay.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new ActiveRoleSchool1LevelDistribute().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
