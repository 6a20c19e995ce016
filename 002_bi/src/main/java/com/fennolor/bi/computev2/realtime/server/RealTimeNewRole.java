/*
 * Counts distinct created roles per server for one day from realtime_rolecreate and rewrites those
 * counts into realtime_rolecreate_num. It first builds the day filter, then runs the count query
 * on the read statement. Next it deletes the day's server-level rows for the timezone and batches
 * one insert per server, with channel and platform stored as "0".
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 角色创建数
 * 
 * 日期, 时区, 服务器ID, 渠道ID,  平台ID,  创建角色数
 */
public class RealTimeNewRole extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_rolecreate_num";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement selectStatement = null;
		ResultSet rs = null;
		
		try {
			
			String query_sql = "";
			
			//条件
			String conditions = "";
			// In multi-timezone mode the logday range is widened by one day on each side, because
			// one local day can span neighbouring log days. The eventtime bounds then trim the
			// rows to that local day.
			if (is_multi_timezone.equals("true")) {
			
				String pre_day = "";
				String next_day = "";
				long starttime = 0l;
				long endtime = 0l;
				
				pre_day = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				next_day = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				conditions = " logday >=" + pre_day + " and logday <=" + next_day + " and eventtime >=" + starttime + " and eventtime <=" + endtime + " ";
			
			} else {
				
				String logday = day.replaceAll("-", "");
				conditions = " logday = " + logday + " ";
			}
			
			query_sql = "select serverid, count(distinct roleid) from realtime_rolecreate where " + conditions + " and serverid != '0' group by serverid";
			
			//是否需要去除测试人员
			if (deviceid_roleid_num != null) {
				// This anti-join drops roles listed in remove_roleid with roletype 1 from
				// mOpenDate on. Only rows with no match, where b.roleid is null, are counted.
				query_sql = "select serverid, count(distinct a.roleid) from  " +
						"(select serverid, roleid from realtime_rolecreate where " + conditions + " and serverid != '0') a" +
						" left join remove_roleid b on a.roleid = b.roleid " +
						"and b.day >= '" + mOpenDate + "'" +
						" and b.roletype = 1" +
						" where b.roleid is null" +
						" group by serverid";
			}
			
			
			selectStatement = getMysqlReadStatement(query_sql);
			rs = selectStatement.executeQuery();
			// The timezone is concatenated into the SQL, so only four placeholders are bound for
			// each row.
			ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,rolecreate_num) values (?," + timezone + ",?,?,?,?)");
			// Deleting first means a rerun for the same day and timezone replaces the server rows
			// rather than duplicating them.
			ps.execute("delete from " + TABLE +" where day = '"+day+"' and timezone = " + timezone + " and serverid != '0' and channelid = '0' and platformid = '0'");
			// Every inserted row shares this one timestamp built from the day string.
			Timestamp calTime = new Timestamp(DateUtil.getDay(day).getTime());
			
			while (rs.next()) {
				
				ps.setTimestamp(1, calTime);
				ps.setString(2, rs.getString(1));
				ps.setString(3, "0");
				ps.setString(4, "0");
				ps.setInt(5, rs.getInt(2));
				ps.addBatch();
			}
			
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} finally {
			// The statements and result set are closed even when a step throws.
			closeAllConnection(selectStatement, ps, rs);
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		// The job runs only with exactly three arguments (day, statementId, timezone) and a day
		// that DateUtil.getDay parses to non-null; otherwise it does nothing.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeNewRole test = new RealTimeNewRole();
			test.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
