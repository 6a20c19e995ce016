/*
 * Computes second-day retention per server and per creation hour. Users created on the day before
 * the given day are grouped by the hour of their earliest creation row, and those also found in
 * realtime_activeuser on the given day are counted in the same server and hour buckets.
 * selectAndInsertMysql runs the two queries into maps keyed by server and hour text. It then
 * deletes the earlier day's per-server rows in realtime_user_second_left_by_hour and inserts one
 * row per creation bucket with both counts and their ratio, committing at the end.
 * realtime_compute_byHour switches both queries from totalusercreate to totalusercreate_server.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeftByHour extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_user_second_left_by_hour";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement pq = null;
		PreparedStatement pa = null;
		ResultSet rs = null;
		ResultSet rsa = null;
		
		// day2 is the creation day of the tracked users, and every stored row is filed under it.
		String day2 = DateUtil.getFewDaysAgoString(day,-1);
		
		try {
			String remove_userid_from = "";
			String remove_userid_where = "";
			
			String sql ;
			String where = "";
			String dayInt = null;
			
			// where is spliced into the join condition on realtime_activeuser alias c rather than
			// into WHERE, so the activity filter is applied before "c.userid is not null" is
			// tested.
			if (is_multi_timezone.equals("true")) {
				String preDay = DateUtil.getFewDaysAgoString(day,-1);
				preDay = preDay.replaceAll("-","");
				String afterDay = DateUtil.getFewDaysAgoString(day, 1);			
				afterDay = afterDay.replaceAll("-","");
				
				long beginInt =  TimeUtil.strToTimestamp(day+" "+"00:00:00", timezone);
				long endInt = TimeUtil.strToTimestamp(day+" "+"23:59:59", timezone);
				where="  c.logday >=" + preDay +" and c.logday <="+afterDay+" and c.eventtime >="+beginInt+" and c.eventtime <="+endInt+" ";
			}else{
				dayInt = day.replaceAll("-","");
				where = " c.logday = ? "; 
			}
			// substring(logtime,1,13) keeps "yyyy-MM-dd HH", so counts are per server and per hour
			// of each user's earliest creation row on day2. The b join removes users with an
			// earlier createDay on the same server and timezone.
			sql = "select a.serverid, substring(a.logtime,1,13) as logtime, count(distinct a.userid) from " +
				  "(select min(logtime)logtime ,serverid, userid from totalusercreate where createDay = ? and timezone = ? group by userid,serverid) a"+
				  " left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ?"+
				  " and b.createDay < ?"+
				  remove_userid_from+					
				  " where b.userid is null "+
				  remove_userid_where+
				  " group by a.serverid, logtime";
			
			if ("true".equals(realtime_compute_byHour)) {
				sql = "select a.serverid, substring(a.logtime,1,13) as logtime, count(distinct a.userid) from " +
						  "(select min(logtime)logtime ,serverid, userid from totalusercreate_server where createDay = ? and timezone = ? group by userid,serverid) a"+
						  " left join totalusercreate_server b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ?"+
						  " and b.createDay < ?"+
						  remove_userid_from+					
						  " where b.userid is null "+
						  remove_userid_where+
						  " group by a.serverid, logtime";
			}
			
			pq = getMysqlReadStatement(sql);
			// Bound in text order: the creation day and timezone of the inner subquery, then the
			// timezone and cut-off day for join b.
			pq.setString(1,day2);
			pq.setString(2,timezone);
			pq.setString(3,timezone);
			pq.setString(4,day2);
			rs = pq.executeQuery();
			// SimpleEntry compares by both key and value, so a (server, hour) key built here
			// matches the one built from the second query. LinkedHashMap keeps the query's row
			// order for the inserts.
			Map<Map.Entry<String, String>, Integer> userDayLeftMap1 = new LinkedHashMap<Map.Entry<String, String>, Integer>();
			while(rs.next()) {
				String serverId = rs.getString(1);
				String time = rs.getString(2);
				Integer user = rs.getInt(3);
				userDayLeftMap1.put(new AbstractMap.SimpleEntry<String, String>(serverId,time), user);
			}
			
			// This query uses the same cohort and hour grouping as the first one, but keeps only
			// users with a matching realtime_activeuser row on day.
			sql = "select a.serverid,substring(a.logtime,1,13) as hour,count(distinct a.userid) from"+
					  "(select min(a.logtime)logtime, a.serverid, a.userid from totalusercreate a"+
					  " left join totalusercreate b"+
					  " on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ?"+
					  " and b.createDay < ?"+
				      remove_userid_from+					
					  " left join realtime_activeuser c on a.userid = c.userid and a.serverid = c.serverid"+
					  " and "+where+
					  " where a.createDay = ? and a.timezone = ? and b.userid is null "+
					  " and c.userid is not null " +
					  remove_userid_where+			
					  " group by a.userid , a.serverid)a group by a.serverid, hour";
			if("true".equals(realtime_compute_byHour)) {
				sql = "select a.serverid,substring(a.logtime,1,13) as hour,count(distinct a.userid) from"+
				  "(select min(a.logtime)logtime, a.serverid, a.userid from totalusercreate_server a"+
				  " left join totalusercreate_server b"+
				  " on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ?"+
				  " and b.createDay < ?"+
			      remove_userid_from+					
				  " left join realtime_activeuser c on a.userid = c.userid and a.serverid = c.serverid"+
				  " and "+where+
				  " where a.createDay = ? and a.timezone = ? and b.userid is null "+
				  " and c.userid is not null " +
				  remove_userid_where+			
				  " group by a.userid , a.serverid)a group by a.serverid, hour";
			}
			pa = getMysqlReadStatement(sql);
			// Placeholders follow text order: b's timezone and day, then the logday inside c's
			// join in single-timezone mode, then a's creation day and timezone.
			int index = 1;
			pa.setString(index++,timezone);
			pa.setString(index++,day2);
			if (dayInt != null) {
				pa.setString(index++,dayInt);
			}
			pa.setString(index++,day2);
			pa.setString(index++,timezone);
			rsa = pa.executeQuery();
			Map<Map.Entry<String, String>, Integer> userDayLeftMap2 = new LinkedHashMap<Map.Entry<String, String>, Integer>();
			while(rsa.next()) {
				String serverId = rsa.getString(1);
				String time = rsa.getString(2);
				Integer user = rsa.getInt(3);
				userDayLeftMap2.put(new AbstractMap.SimpleEntry<String, String>(serverId,time), user);
			}
			
			sql = "insert into realtime_user_second_left_by_hour (day,timezone,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,?,?,?,?,?,?,?)";
			ps = getMysqlStatement(sql);
			// Clearing day2's per-server rows first lets a rerun replace the stored rows instead
			// of duplicating them.
			PreparedStatement pd = ps.getConnection().prepareStatement("delete from realtime_user_second_left_by_hour where day = ? and timezone = ? and channelid = '0' and platformid = '0' and serverid != '0' ");
			try {
				pd.setString(1, day2);
				pd.setString(2, timezone);
				pd.executeUpdate();
			} finally {
				pd.close();
			}
			Timestamp time = new Timestamp(DateUtil.getDay(day2).getTime());
			// Creation buckets drive the rows. A login bucket with no matching creation bucket is
			// not written, and a creation bucket with no logins gets a login count of 0.
			for (Map.Entry<Map.Entry<String, String>, Integer> entry : userDayLeftMap1.entrySet()) {
				String timeNext = entry.getKey().getValue();
				String serverId = entry.getKey().getKey();
				// For a key of the form "yyyy-MM-dd 13", skipping the ten characters of day2 and
				// the space leaves "13". This works only when day2 and logtime share the
				// yyyy-MM-dd form.
				Integer hour = Integer.valueOf(timeNext.substring(day2.length()+1));
				Integer userCreateNum = entry.getValue();
				Integer loginNum = userDayLeftMap2.get(entry.getKey());
				Integer loginUserNum = null == loginNum?0:loginNum;
				
				ps.setTimestamp(1, time);
				ps.setString(2, timezone);
				ps.setInt(3, hour);
				ps.setString(4, serverId);
				ps.setString(5, "0");
				ps.setString(6, "0");
				ps.setInt(7, userCreateNum);
				ps.setInt(8, loginUserNum);
				// The zero check avoids a division by zero; otherwise 10 logins over 40 created
				// users gives 0.25, which is passed through ComputeUtil.retainFourDecimal before
				// it is stored.
				if (userCreateNum == 0){
					ps.setFloat(9, 0);
				} else {
					ps.setFloat(9, ComputeUtil.retainFourDecimal(((float)loginUserNum/(float)userCreateNum)));

				}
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
			RealTimeUserSecondLeftByHour c = new RealTimeUserSecondLeftByHour();
			c.selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
