/*
 * Computes second-day retention per server: among users created on the day before the given day,
 * how many were active on the given day. The results rewrite the per-server rows in
 * realtime_user_second_left. selectAndInsertMysql first counts created users per server, then
 * counts those found in realtime_activeuser, and feeds both result sets into one map through
 * ComputeUtil. It then deletes the earlier day's per-server rows and batch-inserts the map before
 * committing. ComputeUtil.country30Left() and the inherited realtime_compute_byHour flag choose
 * the source tables.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_user_second_left";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement pq = null;
		PreparedStatement pa = null;
		ResultSet rs = null;
		ResultSet rsa = null;
		
		// day2 is the creation day whose users are tracked; it uses the same offset as the lower
		// logday bound below. Rows are deleted and stored under day2, not day.
		String day2 = DateUtil.getFewDaysAgoString(day,-1);
		
		try {
			String sql ;
			String where="";
			String dayInt = null;
			
			// where limits realtime_activeuser to activity on day; only the single-timezone form
			// has a placeholder, and it is bound last in the second query.
			if (is_multi_timezone.equals("true")) {
				String preDay = DateUtil.getFewDaysAgoString(day,-1);
				preDay = preDay.replaceAll("-","");
				String afterDay = DateUtil.getFewDaysAgoString(day, 1);			
				afterDay = afterDay.replaceAll("-","");
				
				long beginInt =  TimeUtil.strToTimestamp(day+" "+"00:00:00", timezone);
				long endInt = TimeUtil.strToTimestamp(day+" "+"23:59:59", timezone);
				where=" a.logday >=" + preDay +" and a.logday <="+afterDay+" and a.eventtime >="+beginInt+" and a.eventtime <="+endInt+" ";
			}else{
				dayInt = day.replaceAll("-","");
				where = " a.logday = ? "; 
			}
			ComputeUtil computeUtil = new ComputeUtil();
			// In this mode the cohort comes from tagtotalusercreate, limited to platform 0,
			// channel "0" and non-zero servers. Placeholder 1 is the creation day and 2 the
			// timezone, even though they are set in reverse order.
			if(computeUtil.country30Left()) {
				 sql = "select serverid, count(distinct userid) from tagtotalusercreate where createDay = ? and timezone = ? and platform = 0 and serverid != 0 and channel = '0' group by serverid";
				 pq = getMysqlReadStatement(sql);
				 pq.setString(2,timezone);
				 pq.setString(1,day2);					
			}else{
				// A user counts as created on day2 only if no row for the same user, server and
				// timezone has an earlier createDay.
				sql = "select a.serverid,count(distinct a.userid) from totalusercreate a"+
						  " left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ?"+
						  " and b.createDay < ?"+
						  " where a.createDay = ? and a.timezone = ? and b.userid is null group by a.serverid";
				// When realtime_compute_byHour is "true", the same query runs against
				// totalusercreate_server, with the same placeholders.
				if("true".equals(realtime_compute_byHour)){
					sql = "select a.serverid,count(distinct a.userid) from totalusercreate_server a"+
							  " left join totalusercreate_server b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ?"+
							  " and b.createDay < ?"+
							  " where a.createDay = ? and a.timezone = ? and b.userid is null group by a.serverid";
				}
				pq = getMysqlReadStatement(sql);
				pq.setString(1,timezone);
				pq.setString(2,day2);	
				pq.setString(3,day2);
				pq.setString(4,timezone);
			}			
			rs = pq.executeQuery();
			Map<String, UserDayLeftBean> userDayLeftMap = new HashMap<String, UserDayLeftBean>();
			// Fills userDayLeftMap from the server and count rows. computeLeftLoginUserNum later
			// adds the second query's counts to the same map, so both calls must run before the
			// insert loop.
			ComputeUtil.computeLeftUserCreateNum(rs, userDayLeftMap);
			
			if (computeUtil.country30Left()){
				// The inner join keeps only server and user pairs that are both in the day2 cohort
				// and active on day.
				sql = "select a.serverid, count(distinct a.userid) from "+
					  "(select distinct serverid, userid from tagtotalusercreate where createDay = ? and timezone = ? and platform = 0 and serverid != 0 and channel = '0')a "+
					  "inner join "+
					  "(select distinct serverid, userid from realtime_activeuser a where "+where+")b "+
					  "on a.userid = b.userid and a.serverid = b.serverid group by a.serverid";
				pa = getMysqlReadStatement(sql);
				pa.setString(1, day2);
				pa.setString(2, timezone);
				if (dayInt != null) {
					pa.setString(3, dayInt);
				}
			} else {				
				// Join b requires a creation row on day2 and join c excludes any earlier one, so
				// only day2's new users who appear in realtime_activeuser on day are counted.
				sql = "select a.serverid,count(distinct a.userid) from realtime_activeuser a"+
							  " left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ?"+
							  " and b.createDay = ? "+
							  " left join totalusercreate c on c.userid = b.userid and c.serverid = b.serverid and c.timezone = ?"+
							  " and c.createDay < ? "+
							  " where "+where+
							  " and b.userid is not null and c.userid is null group by a.serverid";
				if ("true".equals(realtime_compute_byHour)) {
					sql = "select a.serverid,count(distinct a.userid) from realtime_activeuser a"+
							  " left join totalusercreate_server b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ?"+
							  " and b.createDay = ? "+
							  " left join totalusercreate_server c on c.userid = b.userid and c.serverid = b.serverid and c.timezone = ?"+
							  " and c.createDay < ? "+
							  " where "+where+
							  " and b.userid is not null and c.userid is null group by a.serverid";
				}
				// Bound in text order: b's timezone and day, c's timezone and cut-off day, then
				// the logday in single-timezone mode.
				pa = getMysqlReadStatement(sql);
				pa.setString(1,timezone);
				pa.setString(2,day2);	
				pa.setString(3,timezone);
				pa.setString(4,day2);
				if (dayInt != null) {
					pa.setString(5, dayInt);
				}
			}
			
			rsa = pa.executeQuery();
			ComputeUtil.computeLeftLoginUserNum(rsa, userDayLeftMap);
			
			sql = "insert into realtime_user_second_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,?,'0','0',?,?,?)";
			ps = getMysqlStatement(sql);
			// Clearing day2's per-server rows first lets a rerun replace the stored rates instead
			// of duplicating them.
			PreparedStatement pd = ps.getConnection().prepareStatement("delete from realtime_user_second_left where day = ? and timezone = ? and channelid = '0' and platformid = '0' and serverid != '0' ");
			try {
				pd.setString(1, day2);
				pd.setString(2, timezone);
				pd.executeUpdate();
			} finally {
				pd.close();
			}
			Timestamp time = new Timestamp(DateUtil.getDay(day2).getTime());
			// Each map entry becomes one row, with the id, both counts and the rate as ComputeUtil
			// left them in the bean.
			for (Map.Entry<String, UserDayLeftBean> entry : userDayLeftMap.entrySet()) {
				UserDayLeftBean userDayLeftBean = entry.getValue();
				ps.setTimestamp(1, time);
				ps.setString(2, timezone);
				ps.setString(3, userDayLeftBean.getId());
				ps.setInt(4, userDayLeftBean.getUserCreateNum());
				ps.setInt(5, userDayLeftBean.getLoginUserNum());
				ps.setFloat(6, userDayLeftBean.getDayLeft());
				ps.addBatch();
			}
			ps.executeBatch();
			
			ps.getConnection().commit();
	
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally  {
			closeAllConnection(ps,pq,pa,rs,rsa);
		}
	}
	
	public static void main(String[] args) throws Exception {
		
		// The job runs only with exactly three arguments and a day that DateUtil can parse.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeUserSecondLeft c = new RealTimeUserSecondLeft();
			c.selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
