/*
 * Computes, for each channel and each hour in which users were created on the day before the given
 * day, how many of those users were seen again on the given day, and writes both counts and their
 * ratio to MySQL. Two big-data queries fill two LinkedHashMaps keyed by the pair (channel, hour
 * string). One map holds created-user counts; the other holds how many of those users appear in
 * the login, logout or heartbeat tables on the given day. The create map drives the insert: each
 * of its keys becomes one row, which looks up its login count in the other map. A delete for the
 * cohort day is batched ahead of the inserts, and all of them are committed together.
 */
package com.fennolor.bi.compute.cover.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.AbstractMap.SimpleEntry;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算实时新增用户次留留存
 * 次留留存时间：截止到当天该时间的次留值
 */
public class RealTimeUserSecondLeftByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	public void selectAndInsertMysql(String day,String statementId) throws Exception {

		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insertMysqlSt = null;
		Statement sqlS = null;
		ResultSet userLoginUserResultSet = null;
		ResultSet userCreateUserResultSet = null;

		// 次留计算的是前一天的
		String nowBef = DateUtil.getFewDaysAgoString(day, -1);
		
		
		try {
			sqlS = getBigDataStatement(statementId);

			/** 计算次留的创建角色sql */
			String nowUserCreateUserSql = "select channel,substring(logtime,1,13) as logtime,count(distinct userid) from totalusercreate "
					+ "where dt = '" + nowBef + "' and platform = 0 and serverid = 0 and channel != '0' group by channel,logtime";
			
			// substring(logtime,1,13) keeps the day and hour, so users are counted per channel and
			// hour of creation; platform 0, serverid 0 and a channel other than '0' select the
			// channel-level rows.
			userCreateUserResultSet = sqlS.executeQuery(nowUserCreateUserSql);
			// SimpleEntry equality compares both the channel and the hour, so a lookup with a
			// newly built pair holding the same values finds the entry; insertion order follows
			// the result order.
			Map<SimpleEntry<String,String>,Integer> userCreateMap = new LinkedHashMap<SimpleEntry<String,String>,Integer>(); 
			
			while (userCreateUserResultSet.next()) {
				String channel = userCreateUserResultSet.getString(1);
				String logtime = userCreateUserResultSet.getString(2);
				Integer num = userCreateUserResultSet.getInt(3);
				userCreateMap.put(new SimpleEntry<String,String>(channel,logtime), null == num ? 0 : num);
			}
			
			/** 计算前一日新增用户中当日有登录记录的 */
			String nowNotLeftCountSql_Hsk = "select a.channel,substring(a.logtime,1,13) as logtime, count(distinct a.userid) from " +
					"(select distinct channel,userid,logtime from totalusercreate " +
					"where dt = '" + nowBef + "' and platform = 0 and serverid = 0 and channel != '0') as a " +
					"left join " +
					"(select distinct channel,userid from userlogin where dt = '" + day + "' union all " +
					"select distinct channel,userid from userlogout where dt = '" + day + "' union all " +
					"select distinct channel,userid from userheartbeat where dt = '" +  day + "') b " +
					"on a.userid = b.userid and a.channel = b.channel " +
					"where b.userid is not null group by channel,logtime";
			// The three activity tables are stacked with union all and matched on both userid and
			// channel, and the "is not null" filter keeps only the creates that found a match;
			// count(distinct a.userid) keeps a user found in several tables from being counted
			// more than once.
			userLoginUserResultSet = sqlS.executeQuery(nowNotLeftCountSql_Hsk);
			/** 有角色创建并且在登录表中有登录记录的用户数 */
			Map<SimpleEntry<String,String>,Integer> loginUserMap = new LinkedHashMap<SimpleEntry<String,String>,Integer>();
			
			while (userLoginUserResultSet.next()) {
				String channelId = userLoginUserResultSet.getString(1);
				String logHour = userLoginUserResultSet.getString(2);
				Integer loginNum = userLoginUserResultSet.getInt(3);
				loginUserMap.put(new SimpleEntry<String,String>(channelId,logHour), null == loginNum ? 0 : loginNum);
			}
			
			// 将新增用户和登陆用户合到一起
			insertMysqlSt = getMysqlStatement("insert into realtime_user_second_left_by_hour "+
					"(day,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,?,?,?,?,?,?)");

			// Queued before any insert, so executeBatch runs it first and removes the cohort day's
			// channel rows; a rerun therefore replaces those rows instead of adding duplicates.
			insertMysqlSt.addBatch("delete from realtime_user_second_left_by_hour where day = '" + nowBef + "' and serverid = '0' " +
					"and platformid = '0' and channelid != '0'");
			
			// The day column holds the cohort day nowBef, one day before the run day, not the run
			// day itself.
			Timestamp cohortDay = new Timestamp(DateUtil.getDay(nowBef).getTime());
			for (Entry<SimpleEntry<String, String>, Integer> en : userCreateMap.entrySet()) {
				String logHour = en.getKey().getValue();
				String channelId = en.getKey().getKey();
				// Skips nowBef's length plus one separator character, leaving the hour digits. For
				// a 13-character key made of a 10-character day, a space and "07", substring(11)
				// gives "07" and hour becomes 7.
				Integer hour = Integer.valueOf(logHour.substring(nowBef.length() + 1));
				Integer createUserNum = en.getValue();
				// A create key with no login entry gets null here and is stored as 0; a login key
				// that is absent from the create map is never written.
				Integer loginNum = loginUserMap.get(en.getKey());
				loginNum = null == loginNum ? 0 : loginNum;
				
				insertMysqlSt.setTimestamp(1, cohortDay);
				insertMysqlSt.setInt(2, hour);
				insertMysqlSt.setString(3, "0");
				insertMysqlSt.setString(4, channelId);
				insertMysqlSt.setString(5, "0");
				insertMysqlSt.setInt(6, createUserNum);				
				insertMysqlSt.setInt(7, loginNum);				
				
				// A zero create count writes a ratio of 0 rather than dividing. Otherwise, for
				// example, 3 logins out of 8 creates gives 0.375 before
				// ComputeUtil.retainFourDecimal is applied.
				if(createUserNum == 0){
					// 防止除0异常
					insertMysqlSt.setFloat(8, 0);
				} else{
					insertMysqlSt.setFloat(8, ComputeUtil.retainFourDecimal((float) loginNum / createUserNum));
				}
				insertMysqlSt.addBatch();
			}

			// Sends the delete and all inserts in one batch, then commits on the MySQL statement's
			// connection.
			insertMysqlSt.executeBatch();
			insertMysqlSt.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// 关闭连接
			closeAllConnection(insertMysqlSt, sqlS, userCreateUserResultSet,userLoginUserResultSet);
		}
	}
	
	
	
	/**
	 * Runs only with exactly two arguments, a day accepted by DateUtil.getDay and a statement id;
	 * with anything else it returns without doing any work.
	 */
	public static void main(String[] args) throws Exception{
		if(args.length == 2){
			if(DateUtil.getDay(args[0]) != null){
				RealTimeUserSecondLeftByHour one=new RealTimeUserSecondLeftByHour();
				one.selectAndInsertMysql(args[0], args[1]);
			}
		}
	}
}
