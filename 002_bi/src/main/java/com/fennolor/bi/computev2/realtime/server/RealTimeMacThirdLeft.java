/*
 * Counts, per server, how many devices first created two days before the given day were active on
 * that day, and saves the counts to realtime_mac_third_left keyed by that creation day. main
 * validates the arguments and calls selectAndInsertMysql. That method builds an activity filter,
 * then collects creation counts and then login counts into a server-keyed map via ComputeUtil.
 * Finally it replaces the creation day's server rows with a batch insert and commits. The settings
 * is_multi_timezone and realtime_compute_byHour, together with ComputeUtil.country30Left, select
 * which tables and joins the queries use.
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

public class RealTimeMacThirdLeft extends SQLBase{

private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_mac_third_left";

	/**
	 * Anything other than three arguments, or a first argument DateUtil.getDay cannot parse, ends
	 * the run silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeMacThirdLeft calculator = new RealTimeMacThirdLeft();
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
		// Offset -2 gives the cohort day two days earlier (the filter below uses -1 for the
		// previous day); its new devices are tested for activity on day.
		String createDay = DateUtil.getFewDaysAgoString(day, -2);
		try{
			
			StringBuilder sql = new StringBuilder();//在线数据
			// The fragment filters alias a of realtime_activeuser. Multi-timezone mode scans
			// logday from the previous to the next day and bounds eventtime to this day's first
			// and last second in the given timezone. Otherwise it matches the dashless logday
			// alone.
			if(is_multi_timezone.equals("true")){
				//活跃数据
				String mvdate = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String Dt = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				sql.append(" a.logday >=" + mvdate + " and a.logday <=" + Dt + " and a.eventtime >=" + start + " and a.eventtime <=" +end + " ");
			}else{
				// Only the fragment uses this dashless form; createDay was computed earlier from
				// the dashed day.
				day = day.replaceAll("-","");
				sql.append(" a.logday = " + day + " ");
			}
			
		Map<String, UserDayLeftBean> macLeftInfoMap = new HashMap<String, UserDayLeftBean>();
		ComputeUtil util = new ComputeUtil();
		// The country30Left path counts distinct tagtotalmaccreate devices of the cohort day,
		// restricted to platform 0, channel '0' and serverid other than 0, binding one parameter.
		if(util.country30Left()){
			String createSql = "select serverid, count(distinct deviceid) from tagtotalmaccreate where createDay = ? and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0' group by serverid";
			ps1 = getMysqlReadStatement(createSql);
			ps1.setString(1, createDay);
		} else {
		    // A create row counts only when the left join finds no earlier create row for the same
		    // device, server and timezone. Parameter 1 is the earlier-than bound and parameter 2
		    // the equality, both createDay.
		    String createSql = "select t.serverid,count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b on t.deviceid = b.deviceid and t.serverid = b.serverid "
                    + "and b.timezone = "+timezone+" and b.createDay < ? where t.createDay = ? and t.timezone = "+timezone+" and b.deviceid is null group by t.serverid";
            // In by-hour mode the same anti-join reads totalmaccreate_server.
            if("true".equals(realtime_compute_byHour)){
                createSql = "select t.serverid,count(distinct t.deviceid) from totalmaccreate_server t left join totalmaccreate_server b on t.deviceid = b.deviceid and t.serverid = b.serverid "
                        + "and b.timezone = "+timezone+" and b.createDay < ? where t.createDay = ? and t.timezone = "+timezone+" and b.deviceid is null group by t.serverid";
            }
			ps1 = getMysqlReadStatement(createSql);
			ps1.setString(1, createDay);
	        ps1.setString(2, createDay);
		}
		rs1 = ps1.executeQuery();
		// Puts one bean per server into macLeftInfoMap. computeLeftLoginUserNum later updates
		// these beans, so this order is required.
		ComputeUtil.computeLeftUserCreateNum(rs1,macLeftInfoMap);
		
		if(util.country30Left()){
			// The inner subquery is aliased a so the shared fragment's column references point at
			// realtime_activeuser.
			String loginSql = "select a.serverid, count(distinct a.deviceid) from "
					+ "(select distinct serverid, deviceid from tagtotalmaccreate where createDay = ? and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0')a "
					+ "inner join (select distinct serverid, deviceid from realtime_activeuser a where " 
					+ sql + " )b on a.deviceid = b.deviceid and a.serverid = b.serverid group by a.serverid";
			ps2 = getMysqlReadStatement(loginSql);
			ps2.setString(1, createDay);
		}else{
            // b must match a create row on the cohort day and c must find none earlier, so only
            // that cohort's devices active on day are counted. The two ? bind b then c.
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
		// The bound values are day, serverid, create count, login count and getDayLeft; timezone,
		// channel '0' and platform '0' are literals.
		insertSql.append("insert into ").append(TABLE).append(" (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum," + " mac_third_left)").append(" values (?,").append(timezone).append(",?,'0','0',?,?,?)");
		ps = getMysqlStatement(insertSql.toString());
		
		StringBuilder delSql = new StringBuilder();
		// Deletes this timezone's server rows for the cohort day first, so a rerun overwrites
		// rather than adds; serverid '0' rows survive.
		delSql.append("delete from ").append(TABLE).append(" where day = '").append(createDay).append("'");
		delSql.append(" and timezone = ").append(timezone).append(" and channelid = '0' and platformid = '0' and serverid != '0' ");
		ps.execute(delSql.toString());
		// The stored day is the cohort day.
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
		ps.getConnection().commit();
		LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}
		finally {
			// Releases all statements and result sets whether or not a step failed.
			closeAllConnection(ps, ps1, ps2, rs1, rs2);
		}
	}
}
