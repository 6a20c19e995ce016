/*
 * Counts, per server, how many devices first created six days before the given day were active on
 * that day, and stores the counts in realtime_mac_seven_left under the creation day. main checks
 * its three arguments and calls selectAndInsertMysql. That method builds an activity filter on
 * realtime_activeuser, then runs a creation-count query and a login-count query, merging both into
 * one map keyed by server through ComputeUtil. It then deletes the creation day's existing server
 * rows, batch-inserts the map and commits. Which tables and joins are used depends on the
 * inherited settings is_multi_timezone and realtime_compute_byHour and on
 * ComputeUtil.country30Left.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeMacSevenLeft extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_mac_seven_left";

	/**
	 * Needs exactly three arguments (day, statement id, timezone offset) and a day that
	 * DateUtil.getDay can parse; otherwise it returns without computing or reporting anything.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeMacSevenLeft calculator = new RealTimeMacSevenLeft();
		calculator.selectAndInsertMysql(args[0], args[1], args[2]);
	}
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// timezone is an hour offset written into the statements below as a numeric literal
		new BigDecimal(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		// The cohort day is six days before day: the filter below passes -1 to get the day before.
		// Devices created on createDay are the ones checked for activity on day.
		String createDay = DateUtil.getFewDaysAgoString(day, -6);
		try{
			
			StringBuilder sql = new StringBuilder();//在线数据
			// Builds a WHERE fragment on alias a of realtime_activeuser. In multi-timezone mode
			// the logday range is widened to the days before and after, and eventtime then narrows
			// it to the span between the day's first and last second, computed for this timezone.
			// Otherwise only the dashless logday is matched.
			if(is_multi_timezone.equals("true")){
				//活跃数据
				String mvdate = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String Dt = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				sql.append(" a.logday >=" + mvdate + " and a.logday <=" + Dt + " and a.eventtime >=" + start + " and a.eventtime <=" +end + " ");
			}else{
				// The dashless day is only used by this fragment; createDay was already derived
				// from the dashed form.
				day = day.replaceAll("-","");
				sql.append(" a.logday = " + day + " ");
			}
			
		Map<String, UserDayLeftBean> macLeftInfoMap = new HashMap<String, UserDayLeftBean>();
		ComputeUtil util = new ComputeUtil();
		// The country30Left path counts distinct devices in tagtotalmaccreate created on the
		// cohort day, limited to platform 0, channel '0' and nonzero serverid; it has one
		// placeholder.
		if(util.country30Left()){
			String createSql = "select serverid, count(distinct deviceid) from tagtotalmaccreate where createDay = ? and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0' group by serverid";
			ps1 = getMysqlReadStatement(createSql);
			ps1.setString(1, createDay);
		} else {
		    // The left join finds older create rows for the same device, server and timezone, and
		    // b.deviceid is null keeps only first creations on the cohort day. The first ? is the
		    // earlier-than bound and the second is the equality; both take createDay.
		    String createSql = "select t.serverid,count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b on t.deviceid = b.deviceid and t.serverid = b.serverid "
                    + "and b.timezone = "+timezone+" and b.createDay < ? where t.createDay = ? and t.timezone = "+timezone+" and b.deviceid is null group by t.serverid";
            // By-hour mode runs the same query shape against totalmaccreate_server.
            if("true".equals(realtime_compute_byHour)){
                createSql = "select t.serverid,count(distinct t.deviceid) from totalmaccreate_server t left join totalmaccreate_server b on t.deviceid = b.deviceid and t.serverid = b.serverid "
                        + "and b.timezone = "+timezone+" and b.createDay < ? where t.createDay = ? and t.timezone = "+timezone+" and b.deviceid is null group by t.serverid";
            }
			ps1 = getMysqlReadStatement(createSql);
			ps1.setString(1, createDay);
	        ps1.setString(2, createDay);
		}
		rs1 = ps1.executeQuery();
		// Fills macLeftInfoMap with one bean per server from the create counts. The login step
		// adds to these same beans, so it must come after.
		ComputeUtil.computeLeftUserCreateNum(rs1,macLeftInfoMap);
		
		if(util.country30Left()){
			// The cohort's devices are inner-joined to the devices active under the fragment. The
			// subquery reuses alias a so the fragment's a.logday and a.eventtime resolve to
			// realtime_activeuser.
			String loginSql = "select a.serverid, count(distinct a.deviceid) from "
					+ "(select distinct serverid, deviceid from tagtotalmaccreate where createDay = ? and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0')a "
					+ "inner join (select distinct serverid, deviceid from realtime_activeuser a where " 
					+ sql + " )b on a.deviceid = b.deviceid and a.serverid = b.serverid group by a.serverid";
			ps2 = getMysqlReadStatement(loginSql);
			ps2.setString(1, createDay);
		}else{
            // Keeps active devices whose create row is on the cohort day (b found) and that have
            // no earlier create row (c absent), matching the cohort counted above. The first ?
            // binds b, the second binds c.
            String loginSql = "select a.serverid,count(distinct a.deviceid) from realtime_activeuser a "
                    + "left join totalmaccreate b on a.deviceid = b.deviceid and a.serverid = b.serverid and b.createDay = ? and b.timezone = "+timezone+" "
                    + "left join totalmaccreate c on c.deviceid = b.deviceid and c.serverid = b.serverid and c.createDay < ? and c.timezone = "+timezone+" "
                    + "where " + sql + " and b.deviceid is not null and c.deviceid is null group by a.serverid";
            if("true".equals(realtime_compute_byHour)){
                loginSql = "select a.serverid,count(distinct a.deviceid) from realtime_activeuser a "
                        + "left join totalmaccreate_server b on a.deviceid = b.deviceid and a.serverid = b.serverid and b.createDay = ? and b.timezone = "+timezone+" "
                        + "left join totalmaccreate_server c on c.deviceid = b.deviceid and c.serverid = b.serverid and c.createDay < ? and c.timezone = "+timezone+" "
                        + "where " + sql + " and b.deviceid is not null and c.deviceid is null group by a.serverid";
            }
            ps2 = getMysqlReadStatement(loginSql);
            ps2.setString(1, createDay);
            ps2.setString(2, createDay);
		}
		rs2 = ps2.executeQuery();
		ComputeUtil.computeLeftLoginUserNum(rs2,macLeftInfoMap);
		StringBuilder insertSql = new StringBuilder();
		// There are five placeholders: day, serverid, create count, login count and the value from
		// getDayLeft. Timezone is inlined, and channel and platform are fixed to '0'.
		insertSql.append("insert into ").append(TABLE).append(" (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum," + " mac_seven_left)").append(" values (?,").append(timezone).append(",?,'0','0',?,?,?)");
		ps = getMysqlStatement(insertSql.toString());
		
		StringBuilder delSql = new StringBuilder();
		// Clears this timezone's server-level rows for the cohort day before inserting, so
		// rerunning replaces them instead of duplicating them; rows with serverid '0' are kept.
		delSql.append("delete from ").append(TABLE).append(" where day = '").append(createDay).append("'");
		delSql.append(" and timezone = ").append(timezone).append(" and channelid = '0' and platformid = '0' and serverid != '0' ");
		ps.execute(delSql.toString());
		// Rows are stored under the cohort day, not the run day.
		Timestamp currentTime = new Timestamp(DateUtil.getDay(createDay).getTime());
		Iterator<Map.Entry<String, UserDayLeftBean>> user = macLeftInfoMap.entrySet().iterator();
		while(user.hasNext()){
			Map.Entry<String, UserDayLeftBean> entry = user.next();
			UserDayLeftBean mac = entry.getValue();
			ps.setTimestamp(1, currentTime);
			ps.setString(2, mac.getId());
			ps.setInt(3, mac.getUserCreateNum());
			ps.setInt(4, mac.getLoginUserNum());
			ps.setFloat(5, mac.getDayLeft());
			ps.addBatch();
		}
		ps.executeBatch();
		// Commits on the connection of the insert statement, after both the delete and the batch
		// have run on it.
		ps.getConnection().commit();
		LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}
		finally {
			// Closes both queries, their result sets and the insert statement even when a step
			// throws.
			closeAllConnection(ps, ps1, ps2, rs1, rs2);
		}
	}
}
