/*
 * Counts, for one day and timezone, the distinct roles per server, task and status in the task
 * log, and replaces that day's rows in active_role_task_status_rolenum. The day filter is built
 * first, then the grouped query runs on the big-data side, then one batch deletes the old rows and
 * inserts the new counts before the commit. When is_multi_timezone is "true", the filter covers
 * the partitions from the day before to the day after, narrowed by eventtime to the local day.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleTaskStatusRoleNum extends SQLBase {

	private  static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String date, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);

		// The timezone must parse as a number before strToTimestamp or any SQL text uses it.
		requireNumeric(timezone);

		TimeUtil timer = new TimeUtil();

		PreparedStatement ps = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			String ot = " dt = '" + date + "' ";
			// Without this branch, only the dt partition equal to the day is read. With it, the
			// eventtime bounds are midnight and 23:59:59 of the day in the given timezone.
			if(is_multi_timezone.equals("true")){
				String dt1 = DateUtil.getFewDaysAgoString(date, -1);
				String dt2 = DateUtil.getFewDaysAgoString(date, 1);
				long et1 = TimeUtil.strToTimestamp(date + " " +"00:00:00", timezone);
				long et2 = TimeUtil.strToTimestamp(date + " " +"23:59:59", timezone);
				ot = " dt >= '" + dt1 + "' and dt <= '" + dt2 + "' and eventtime >= " + et1 + " and eventtime <= " + et2 + " ";
			}
		
			st = getBigDataStatement(statementId);

			rs = st.executeQuery("select serverid,taskid,status,count(distinct roleid) from task where "+ ot +" group by"
				+ " serverid,taskid,status");
            
			ps = getMysqlStatement("insert into active_role_task_status_rolenum (day,timezone,serverid,taskid,status,"
				+ "rolenum) values (?,"+timezone+",?,?,?,?)");

			// The delete is the first entry in the batch, so executeBatch runs it before any of
			// the inserts queued by the loop.
			ps.addBatch("delete from active_role_task_status_rolenum where day = '"+date+"' and channelid = '0' and platformid = '0' and "
				+ "serverid != '0' and timezone="+timezone+"");
			
			Timestamp reportDate_Timestamp = new Timestamp(DateUtil.getDay(date).getTime());
			
			while(rs.next()){
                ps.setTimestamp(1, reportDate_Timestamp);
                ps.setString(2,rs.getString(1));
                // taskid, status and the role count are bound as ints, and getInt turns an SQL
                // NULL into 0.
                ps.setInt(3,rs.getInt(2));
                ps.setInt(4,rs.getInt(3));
                ps.setInt(5,rs.getInt(4));
                ps.addBatch();
            }

			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(ps, st, rs);
		}
	}

	private static void requireNumeric(String value) {
		new BigDecimal(value);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new ActiveRoleTaskStatusRoleNum().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
