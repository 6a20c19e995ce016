/*
 * Counts, per serverid, the users active on one day who have no earlier creation record in
 * totalusercreate for the same timezone, and rewrites the counts into realtime_distinct_new_user.
 * Each user is credited to the first server it was seen on that day, and blacklisted users can
 * optionally be removed. The day's server rows for the timezone are deleted before the batch
 * insert.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDistinctNewUser extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_distinct_new_user";

	@Override
	public void selectAndInsertMysql(String day, String callId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, callId, timezone);
		
		TimeUtil time = new TimeUtil();

		PreparedStatement statement2 = null, statement1 = null;
		ResultSet result = null;

/*
 * 统计每天各serverid新增去重userid数量：userid在totalusercreate表中已存在则不属于新增用户，应该过滤；
 * 配置了remove_userid时同时过滤黑名单userid;
 * */

		String sql = "";
		String openDateCondition = "";
		String timeValue = "";
		String timeConditon = "";
		String timezoneOffset = new BigDecimal(timezone).toPlainString();
		try {
			// Only the string "true" enables the remove_userid join; its matches are dropped by
			// the 'c.userid is null' test appended through sql.
			if(remove_userid != null && remove_userid.equals("true")){
				openDateCondition = " left join remove_userid c on a.userid = c.userid and "
						+ "c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
				sql = " and c.userid is null ";
			} 
			if(is_multi_timezone.equals("true")){
				String tempday1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String tempday2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				timeConditon = " logday >="+tempday1+" and logday <="+tempday2+" and eventtime >="+start
						+" and eventtime <="+end+" " ;
				// timeValue decides which column orders each user's servers: eventtime in this
				// mode, logtime otherwise.
				timeValue = " eventtime " ;
			}else{
				timeConditon = " logday = " + day.replaceAll("-", "") + " ";
				timeValue = " logtime " ;
			}
			// 创建statement类对象，用来执行SQL语句！

			statement1 = getMysqlReadStatement("select a.serverid, count(distinct a.userid) from "
					+ "(select substring_index(group_concat(distinct serverid order by "+timeValue+"),',',1) as serverid, userid from realtime_activeuser where "
					+ timeConditon + " and serverid != '-1' group by userid)a "
					+ "left join totalusercreate b on a.userid = b.userid and b.createday < '"+day+"' "
					+ "and b.timezone = "+timezoneOffset+" and b.serverid != -1 " 
					+ openDateCondition
					+ "where b.userid is null "
					+  sql
					+"group by a.serverid");

			// 执行查询语句
			result = statement1.executeQuery();
			statement2 = getMysqlStatement("insert into "+TABLE+" (day,timezone,serverid,channelid,platformid,new_user) " +
					"values (?,"+timezoneOffset+",?,'0','0',?)");
			//删除
			String deleteSql = "delete from "+TABLE+" where day = '"+day+"' and timezone = "+timezoneOffset
					+" and channelid = '0' and platformid = '0' and serverid != '0' ";
			// Deleting first lets a rerun replace the day's per-server counts rather than
			// duplicate them.
			statement2.execute(deleteSql);
			
			Timestamp time2 = new Timestamp(DateUtil.getDay(day).getTime()); 
			while (result.next()){ 
				statement2.setTimestamp(1, time2);
				statement2.setString(2, result.getString(1));
				statement2.setInt(3, result.getInt(2));
				
				statement2.addBatch();
			} 
			
			statement2.executeBatch();

			LOGGER.info("end, useTime={}",time.getTimeAndReset());
			
		} finally {
			this.closeAllConnection(statement1, statement2, result);
		}
		
	}

	public static void main(String[] args) throws Exception {
		// Returns silently unless given exactly three arguments (day, id, timezone) with a day
		// that DateUtil can parse.
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}
		new RealTimeDistinctNewUser().selectAndInsertMysql(args[0], args[1],args[2]);

	}
}
