/*
 * Counts distinct users per 5-minute slot and serverid for one day from realtime_activeuser and
 * rewrites the counts into realtime_dau. The inner query keeps each user's earliest event per
 * server, optionally minus users listed in remove_userid. The outer query buckets those first
 * events into slots. The day's server rows for the timezone are then deleted, refilled by batch
 * insert, and committed.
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

public class RealTimeDau extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_dau";

	@Override
	public void selectAndInsertMysql(String day, String callId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, callId, timezone);
		
		TimeUtil time = new TimeUtil();

		PreparedStatement statement2 = null, statement1 = null;
		ResultSet result = null;

		/*            
		 * 统计每5分钟各serverid的去重userid数量，配置了remove_userid时过滤黑名单userid，group by fiveMinute,serverid;
		 * */
		String timezoneOffset = new BigDecimal(timezone).toPlainString();
		// Floors eventtime to 5 minutes (1000 becomes 900), then shifts it by (timezoneOffset-8)
		// hours before formatting.
		String fiveMinute = " date_add(from_unixtime(floor(eventtime/300)*300),interval (("
				+ timezoneOffset + "-8)*60) minute) as fiveMinute ";
		String tempTable = "";
		String tempCondition ="";
		String userFilter = "";
		try {
			if(is_multi_timezone.equals("true")){
				String tempday1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String tempday2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				tempTable = " logday >="+tempday1+" and logday <="+tempday2+" and eventtime >="+start
						+" and eventtime <="+end+" " ;
			}else{
				tempTable = " logday = " + day.replaceAll("-", "") + " ";
			}
			// Only the exact string "true" enables the blacklist: the left join attaches
			// remove_userid rows with usertype 1 and a day on or after mOpenDate, and userFilter
			// keeps only users with no such match.
			if(remove_userid != null && remove_userid.equals("true")){
				tempCondition = " left join remove_userid c on a.userid = c.userid and "
						+ "c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
				userFilter = " and c.userid is null ";
			} 
			// The join is placed before where, so the time filter and the blacklist test share one
			// where clause; each user is then counted once per server, in the slot of its first
			// event.
			statement1 = getMysqlReadStatement("select " + fiveMinute
					+ ", serverid, count(distinct c.userid) from "
					+ "(select min(eventtime) as eventtime, a.serverid, a.userid from "
					+ "realtime_activeuser a "
					+ tempCondition
					+ "where " + tempTable 
					+ userFilter
					+ "group by a.userid, a.serverid)c "
					+ "group by fiveMinute,serverid");

			// 执行查询语句
			result = statement1.executeQuery();
			String insertSql = "insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,dau) values" +
					" (?,"+timezoneOffset+",?,?,0,'0',?)";
			statement2 = getMysqlStatement(insertSql);
			//删除
			String deleteSql = "delete from "+TABLE+" where day = '"+day+"' and timezone = "+timezoneOffset
					+" and channelid = '0' and platformid = '0' and serverid != '0' ";
			// Deleting before the inserts lets a rerun replace the day's server rows rather than
			// duplicate them.
			statement2.execute(deleteSql);
			
			Timestamp time2 = new Timestamp(DateUtil.getDay(day).getTime());
			while (result.next()) {
				statement2.setTimestamp(1, time2);
				// Characters 11 to 15 of the datetime text are the slot's HH:mm.
				statement2.setString(2, result.getString(1).substring(11, 16));
				statement2.setInt(3, result.getInt(2));
				statement2.setInt(4, result.getInt(3));

				statement2.addBatch();
			}

			statement2.executeBatch();
			statement2.getConnection().commit();

			LOGGER.info("end, useTime={}",time.getTimeAndReset());
			
		} finally {
			this.closeAllConnection(statement1, statement2, result);
		}

	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new RealTimeDau().selectAndInsertMysql(args[0], args[1], args[2]);

	}
}
