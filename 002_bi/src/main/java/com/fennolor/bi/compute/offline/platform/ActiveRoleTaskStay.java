/*
 * Counts, per platform, how many roles had each task as their last task log entry of one day, and
 * writes the counts to a MySQL table dated that day. Rows are batched after a delete of the day's
 * platform rows, and the batch runs and commits once.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleTaskStay extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement ps = null;
		Statement s = null;
		ResultSet rs = null;

		try {
			s = getBigDataStatement(statementId);
			// Subquery a takes each role's latest logtime of the day, and joining back on role and
			// logtime picks up that last entry's platform and task. If several entries share the
			// latest logtime, the role is counted once for each of their tasks.
			rs = s.executeQuery( "select b.platform,b.taskid,count(distinct b.roleid) from (select roleid,max(logtime) " +
					"as logtime from task where dt = '"+day+"' group by roleid) as a left join (select logtime,platform," +
							"roleid,taskid from task where dt = '"+day+"') as b on a.roleid = b.roleid and a.logtime = b.logtime where b.logtime is not null group by b.platform,b.taskid");

			ps = getMysqlStatement("insert into active_role_task_stay (day,platformid,taskid,rolenum) values (?,?,?,?)");
			ps.addBatch("delete from active_role_task_stay where day = '"
					+ day + "' and serverid = '0' and channelid = '0' and platformid != '0'");

			// All rows share one timestamp built from the parsed day.
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				ps.setTimestamp(1, time);
				ps.setString(2, rs.getString(1));
				ps.setInt(3, rs.getInt(2));
				ps.setInt(4, rs.getInt(3));
				ps.addBatch();
			}

			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps, s, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new ActiveRoleTaskStay().selectAndInsertMysql(args[0],
					args[1]);
		}
	}

}
