/*
 * Finds, for one day and timezone, the instance each role was last logged in, and counts distinct
 * roles per server and instance into active_role_instance_stay. The day filter is built once and
 * used in both subqueries, so the latest-log lookup and the rows joined back to it cover the same
 * window. A batch then deletes the old rows for the day, inserts the new counts and commits. When
 * is_multi_timezone is "true", an eventtime window in the given timezone selects the day instead
 * of a single dt partition.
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

public class ActiveRoleInstanceStay extends SQLBase {

	private  static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String date, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);

		// The timezone must be numeric before it reaches strToTimestamp or any SQL text below.
		requireNumeric(timezone);

		TimeUtil timer = new TimeUtil();

		PreparedStatement ps = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			String ot = " dt = '" + date + "' ";
			// This gives the same widened window as the other instance jobs: partitions from the
			// day before to the day after, cut by eventtime to the local day.
			if(is_multi_timezone.equals("true")){
				String dt1 = DateUtil.getFewDaysAgoString(date, -1);
				String dt2 = DateUtil.getFewDaysAgoString(date, 1);
				long et1 = TimeUtil.strToTimestamp(date + " " +"00:00:00", timezone);
				long et2 = TimeUtil.strToTimestamp(date + " " +"23:59:59", timezone);
				ot = " dt >= '" + dt1 + "' and dt <= '" + dt2 + "' and eventtime >= " + et1 + " and eventtime <= " + et2 + " ";
			}

			st = getBigDataStatement(statementId);

			// Subquery a takes each role's latest logtime in the window, and b joins back to the
			// rows at exactly that logtime to learn the role's server and instance. Example: role
			// R logged at 100 in instance 5 and at 200 in instance 7 is counted only under 7. If
			// two rows share the latest logtime, the role counts once in each of their groups.
			rs = st.executeQuery("select b.serverid,b.instancetid,count(distinct b.roleid) from (select roleid,max(logtime) as logtime from "
				+ "instance where "+ ot +" group by roleid) as a left join (select logtime,serverid,roleid,instancetid from instance where  "
				+ ot +") as b on a.roleid = b.roleid and a.logtime = b.logtime where b.logtime is not null group by b.serverid,b.instancetid");
            
			ps = getMysqlStatement("insert into active_role_instance_stay (day,timezone,serverid,"
				+ "instancetid,rolenum) values (?,"+timezone+",?,?,?)");

			//先删除，后插入
			ps.addBatch("delete from active_role_instance_stay where day = '"+date+"'"
				+ " and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");
			
			Timestamp reportDate_Timestamp = new Timestamp(DateUtil.getDay(date).getTime());
			
			while(rs.next()){
                ps.setTimestamp(1, reportDate_Timestamp);
                ps.setString(2,rs.getString(1));
                ps.setInt(3,rs.getInt(2));
                // The count of distinct roles is bound as the rolenum column.
                ps.setInt(4,rs.getInt(3));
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
			new ActiveRoleInstanceStay().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
