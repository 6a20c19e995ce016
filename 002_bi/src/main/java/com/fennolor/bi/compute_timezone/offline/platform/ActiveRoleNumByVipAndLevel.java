/*
 * Counts active roles on one day per platform, VIP level and role level, and stores the counts in
 * active_role_vip_level_num after clearing that day's platform rows. The big-data query joins the
 * day's active roles with their role info. The MySQL side queues a delete and then one insert per
 * result row, runs the batch and commits. The statements and result set are closed in finally even
 * when a step throws.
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

/**每日VIP等级与角色等级的活跃玩家数
 */
public class ActiveRoleNumByVipAndLevel extends SQLBase {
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

			/**
             * select a.platform,b.viplevel,b.rolelevel,count(b.roleid) from
             * (select distinct roleid,platform from dayroleactive where dt='{day}' and timezone={timezone})a
             * join
             * (select distinct roleid,viplevel,rolelevel from roleinfo where dt='{day}' and timezone={timezone} and viplevel is not null)b
             * on a.roleid=b.roleid
             * group by a.platform,b.viplevel,b.rolelevel
             */
			StringBuilder sql = new StringBuilder();
			// Both source tables are filtered by dt equal to day and by their own timezone column,
			// so no eventtime window is needed here. Roles without a viplevel drop out.
			// count(b.roleid) is not distinct. A role listed with two different viplevel/rolelevel
			// pairs that day counts once in each group, and a role active on two platforms counts
			// under each platform.
			sql.
					append("select a.platform,b.viplevel,b.rolelevel,count(b.roleid) from (select distinct roleid,platform from ").
					append("dayroleactive").
					append(" where dt='").append(day).append("'").
                    append(" and timezone=").append(timezone).
					append(") a join (select distinct roleid,viplevel,rolelevel from ").
					append("roleinfo").
					append(" where dt='").append(day).append("'").
                    append(" and timezone=").append(timezone).
					append("  and viplevel is not null) b on a.roleid=b.roleid ").
                    append("group by a.platform,b.viplevel,b.rolelevel");

			resultSet = bigDataStatement.executeQuery(sql.toString());

			//mysql语句
			String mysqlSql = "insert into active_role_vip_level_num (day,timezone,platformid,viplevel,level,rolenum) "
					+ "values (?,"+timezone+",?,?,?,?)";

			// timezone is written into both the insert and the delete as raw text. The delete is
			// queued first so it removes the day's rows with serverid and channelid '0' and
			// platformid not '0' before the inserts run.
			mysqlStatement = getMysqlStatement(mysqlSql);
            StringBuilder deleteSql = new StringBuilder();
            deleteSql.append("delete from active_role_vip_level_num").append(" where day = '").append(day+"'")
				    .append(" and serverid = '0' and channelid = '0' and platformid != '0' and timezone=").append(timezone+"");
            mysqlStatement.addBatch(deleteSql.toString());
			//mysql插入操作
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			// The query's rolelevel goes into the table column named level, and viplevel into
			// viplevel. For example, row ("p1", 3, 40, 12) stores 12 roles at VIP 3, level 40 on
			// platform p1. No rows means only the delete takes effect.
			while (resultSet.next()) {
				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, resultSet.getString(1));
				mysqlStatement.setInt(3, resultSet.getInt(2));
				mysqlStatement.setInt(4, resultSet.getInt(3));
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
	 * Proceeds only for exactly three arguments and a day string that DateUtil.getDay turns into a
	 * non-null result.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new ActiveRoleNumByVipAndLevel().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
