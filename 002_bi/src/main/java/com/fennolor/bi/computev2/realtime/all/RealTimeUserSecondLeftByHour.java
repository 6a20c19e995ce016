/*
 * Computes next-day retention split by the hour in which each user was first created on the day
 * before, and writes one realtime_user_second_left_by_hour row per creation hour for that cohort
 * day. Two grouped reads fill ordered maps keyed by the yyyy-MM-dd HH prefix of the creation
 * logtime: one holds new users per hour, the other the cohort members found in realtime_activeuser
 * on the given day. The insert loop walks the creation map and looks up the active map with the
 * same key, so both queries must produce identical hour strings.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeftByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("manager");

	private static final String TABLE = "realtime_user_second_left_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement intsertStatement = null;
		PreparedStatement statement1 = null;
		PreparedStatement statement2 = null;

		ResultSet resultSet1 = null;
		ResultSet resultSet2 = null;

		String secondLeftDay =DateUtil.getFewDaysAgoString(day,-1); 
		try {
			String LeftJoinPlayer = "";
			String LeftJoinPlayerFilter = "";
			String logdayFilter =  "";
			// Here logdayFilter uses alias c, which is the realtime_activeuser join in the second
			// query; the multi-timezone branch widens logday and clips eventtime to the local day.
			if (is_multi_timezone.equals("true")) {
				String yesterDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String tomorrowDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
				logdayFilter = " c.logday >=" + yesterDay + " and c.logday <=" + tomorrowDay + " and c.eventtime >="
						+ startTime + " and c.eventtime <=" + endTime + " ";
			} else {
				String strDay = day.replaceAll("-", "");
				logdayFilter = " c.logday = " + strDay + " ";
			}
			//1.上一天(分小时)新增用户数
			//获取上一天(分小时)新增，是上一天新增，之前没有新增。
			statement1 = getMysqlReadStatement(
					"select substring(a.logtime,1,13) as logtime,count(distinct a.userid) "
							+ "from (select min(logtime)logtime, userid from totalusercreate where createDay = ? and timezone = " + timeZone
							+ " group by userid) a "
							+ "left join totalusercreate b on a.userid = b.userid and b.timezone = " + timeZone + " and b.createDay < ?" 
							+ LeftJoinPlayer
							+ " where b.userid is null "
							+ LeftJoinPlayerFilter
							+ " group by logtime");
			// Taking each user's earliest logtime on the cohort day puts a user in one hour only,
			// and substring(logtime,1,13) cuts the value to yyyy-MM-dd HH; both placeholders are
			// the cohort day.
			statement1.setString(1, secondLeftDay);
			statement1.setString(2, secondLeftDay);
			resultSet1 = statement1.executeQuery();
			// LinkedHashMap keeps the hours in the order the query returned them, and this order
			// sets the insert order.
			Map<String, Integer> totalUserCreateByHour = new LinkedHashMap<String, Integer>();
			while (resultSet1.next()) {
				String hour = resultSet1.getString(1);
				totalUserCreateByHour.put(hour, resultSet1.getInt(2));
			}
			//2.今天(分小时)活跃
				
			statement2 = getMysqlReadStatement(
					new StringBuilder("select substring(a.logtime,1,13) as hour,count(distinct a.userid) ")
							.append("from (select min(a.logtime)logtime,a.userid from totalusercreate a ")
							.append("left join totalusercreate b on a.userid = b.userid ")
							.append("and b.timezone = " + timeZone + " and b.createDay < ? ")
							.append(" left join realtime_activeuser c on a.userid = c.userid and " + logdayFilter)
							.append(LeftJoinPlayer)
							.append("where a.createDay = ? and a.timezone = " + timeZone)
							.append( LeftJoinPlayerFilter + " and b.userid is null " )
							.append("and c.userid is not null ")
							.append("group by a.userid)a group by hour").toString()
			);
			// The first placeholder is the earlier-creation cutoff in the b join and the second is
			// the createDay in the where clause; the inner grouping by user, with c not null,
			// keeps each retained user once, at the first creation hour.
			statement2.setString(1, secondLeftDay);
			statement2.setString(2, secondLeftDay);
			resultSet2 = statement2.executeQuery();
			Map<String, Integer> activeNumByHour = new LinkedHashMap<String, Integer>();
			while (resultSet2.next()) {
				String hour = resultSet2.getString(1);
				Integer usernum = resultSet2.getInt(2);
				activeNumByHour.put(hour, usernum);
			}
			
			intsertStatement = getMysqlStatement("insert into realtime_user_second_left_by_hour (day,timezone,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,"+timeZone+",?,?,?,?,?,?,?)");
			// Clears every all-dimension row for the cohort day and timezone, so hours missing
			// from this run do not linger from an earlier run.
			intsertStatement.execute("delete from " + TABLE + " where day = '" + secondLeftDay + "' and timezone = " + timeZone
			+ " and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp time = new Timestamp(DateUtil.getDay(secondLeftDay).getTime());
			for(Map.Entry<String, Integer> entry : totalUserCreateByHour.entrySet()){
				// 新增时间截取到小时的字符串，如 yyyy-MM-dd HH
				String keyHour = entry.getKey();
				// Skips the day and its separator: a 13-character key ending in 07 with a
				// 10-character day gives substring(11) = "07", which parses to 7.
				Integer hour = Integer.valueOf(keyHour.substring(secondLeftDay.length()+1));
				//参与计算的小时新增用户数量
				Integer usercreatenum = entry.getValue();
				//参与计算的小时新增用户中留存用户数量
				Integer loginusernum = activeNumByHour.get(keyHour);
				// An hour with new users but none active today has no entry in activeNumByHour and
				// is written with 0 retained; an hour with no new users gets no row.
				if(null == loginusernum){
					loginusernum = 0;
				}
				intsertStatement.setTimestamp(1, time);
				intsertStatement.setInt(2, hour);
				intsertStatement.setString(3, "0");
				intsertStatement.setString(4, "0");
				intsertStatement.setString(5, "0");
				intsertStatement.setInt(6, usercreatenum);
				intsertStatement.setInt(7, loginusernum);
				// Guards a zero denominator; otherwise 40 retained out of 160 created gives 0.25
				// after retainFourDecimal.
				if(usercreatenum == 0){
					intsertStatement.setFloat(8, 0);
				}else{
					intsertStatement.setFloat(8, ComputeUtil.retainFourDecimal((float)loginusernum/usercreatenum));
				}
				intsertStatement.addBatch();
			}
			intsertStatement.executeBatch();
			intsertStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(intsertStatement, statement1, statement2, resultSet1, resultSet2);
		}
	}


	/**
	 * Runs only with exactly three arguments and a day that DateUtil.getDay turns into a non-null
	 * date.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeUserSecondLeftByHour retentionDailyOffline = new RealTimeUserSecondLeftByHour();
			retentionDailyOffline.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
