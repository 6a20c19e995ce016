/*
 * Counts distinct roles in one day's task log per platform, task and status, and writes them to a
 * MySQL table dated that day. Result rows go into one insert batch behind a delete of the day's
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

public class ActiveRoleTaskStatusRoleNum extends SQLBase {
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
			rs = s.executeQuery("select platform,taskid,status,count(distinct roleid) from task where "
					+ "dt = '"+day+"' group by platform,taskid,status");

			ps = getMysqlStatement("insert into active_role_task_status_rolenum (day,platformid,taskid,status,"
					+ "rolenum) values (?,?,?,?,?)");
			// Queued ahead of the inserts so a rerun for the day replaces its rows rather than
			// duplicating them.
			ps.addBatch("delete from active_role_task_status_rolenum where day = '"
					+ day + "' and serverid = '0' and channelid = '0' and platformid != '0'");

			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				ps.setTimestamp(1, time);
				ps.setString(2, rs.getString(1));
				// Columns 2 to 4 are task id, status and role count, all read as int.
				ps.setInt(3, rs.getInt(2));
				ps.setInt(4, rs.getInt(3));
				ps.setInt(5, rs.getInt(4));

				ps.addBatch();
			}

			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps, s, rs);
		}
	}

	/**
	 * Does nothing unless given exactly two arguments, the first of them a parseable day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new ActiveRoleTaskStatusRoleNum().selectAndInsertMysql(args[0],
					args[1]);
		}
	}
}
