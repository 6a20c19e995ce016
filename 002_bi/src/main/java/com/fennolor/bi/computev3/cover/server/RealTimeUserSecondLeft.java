/*
 * Computes next-day retention per server for one timezone, at channel 0 and platform 0. The first
 * query counts distinct users created on the previous day. The second counts how many of those
 * users appear in day's dayuseractive. Both results are fed through ComputeUtil into one map of
 * UserDayLeftBean, which is then written out. When ifornot_spark is "1", counts are split further
 * by tagvalue and the bean id packs server and tag value together. In the other branch the id is
 * the server alone. Old rows for the creation day are deleted in the same batch as the inserts.
 */
package com.fennolor.bi.computev3.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Next-day retention: users created on the day before day who were active on day, per server.
 * Rows are stored under the creation day.
 */
public class RealTimeUserSecondLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	// 时区参数会直接拼入SQL，必须是数值
	private static String requireNumeric(String timezone) {
		// Any non-numeric timezone makes BigDecimal throw before the string is concatenated into
		// SQL. The input is returned as given.
		new BigDecimal(timezone);
		return timezone;
	}
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
		timezone = requireNumeric(timezone);
		TimeUtil timeUtil = new TimeUtil();	
		PreparedStatement insertMysql_ps = null;
		Statement s_bigDataCon = null;
		ResultSet rs_bigDataCon_1 = null;
		ResultSet rs_bigDataCon_2 = null;
		// This is the creation day, the cohort whose retention is measured. It is used for the
		// queries, the delete and the stored day.
		String yesterdayDay = DateUtil.getFewDaysAgoString(day, -1);
			try{
				if(ifornot_spark.equals("1")){
					s_bigDataCon = getBigDataStatement(statementId);
					// Creation counts per server and tagvalue, drawn from the same filtered cohort
					// that the login query joins against.
					rs_bigDataCon_1 = s_bigDataCon.executeQuery("select serverid, tagvalue, count(distinct userid) from totalusercreate where dt = '"+ yesterdayDay +"' and timezone = "+ timezone +" and platform = 0 and serverid != 0 and channel = '0' group by serverid,tagvalue");
					// One map is shared by both ComputeUtil calls: creation counts go in first,
					// then login counts are added to the same beans.
					Map<String,UserDayLeftBean> dayLeftBeanMap = new HashMap<String, UserDayLeftBean>();
					ComputeUtil.computeLeftUserCreateNumById(rs_bigDataCon_1, dayLeftBeanMap);
					// The left join with a not-null filter acts as an inner join. It counts
					// creation-day users who show up in day's active list, grouped by their
					// active-day tagvalue.
					rs_bigDataCon_2 = s_bigDataCon.executeQuery("select a.serverid,b.tagvalue,count(distinct a.userid) from "
							+ "(select distinct serverid, userid from totalusercreate where dt = '"+yesterdayDay+"' and timezone = "+ timezone +" and platform = 0 and serverid != 0 and channel = '0') as a "
							+ "left join (select distinct serverid,userid,tagvalue from dayuseractive where dt = '"
							+ day + "' and timezone = "+ timezone +") as b on a.userid = b.userid and a.serverid = b.serverid "
									+ " where b.userid is not null group by a.serverid,b.tagvalue");
					ComputeUtil.computeLeftLoginUserNumById(rs_bigDataCon_2, dayLeftBeanMap);
					// This branch also writes tagvalue. The row's day is the creation day, while
					// the logins come from day.
					insertMysql_ps = getMysqlStatement("insert into realtime_user_second_left (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_second_left) values (?,"+timezone+",?,0,0,?,?,?,?)");
					// The delete targets yesterdayDay, matching the day the rows are inserted
					// under, not day.
					insertMysql_ps.addBatch("delete from realtime_user_second_left where day = '" 
							+ yesterdayDay + "' and timezone = "+ timezone +" and platformid = 0 and channelid = 0 and serverid != 0");
					// The stored day is the creation day, not day.
					Timestamp cohortDay = new Timestamp(DateUtil.getDay(yesterdayDay).getTime());
					// One insert per bean in the map. HashMap iteration order is unspecified, so
					// row order is arbitrary.
					for(Map.Entry<String, UserDayLeftBean> entry : dayLeftBeanMap.entrySet()){
						UserDayLeftBean udlb = entry.getValue();
						// id的格式为 serverid_tagvalue
						String id = udlb.getId();
						// The id is assumed to be serverid_tagvalue, per the comment above. It is
						// split at its first underscore only, so the tag value stays whole.
						String serverid = id.split("_", 2)[0];
						// An id with no underscore would leave no second element and throw
						// ArrayIndexOutOfBoundsException here.
						String tagvalue = id.split("_", 2)[1];
						insertMysql_ps.setTimestamp(1, cohortDay);
						insertMysql_ps.setString(2, serverid);
						insertMysql_ps.setString(3, tagvalue);
						insertMysql_ps.setInt(4, udlb.getUserCreateNum());
						insertMysql_ps.setInt(5, udlb.getLoginUserNum());
						// The stored ratio is whatever getDayLeft returns for the bean, bound as a
						// float.
						insertMysql_ps.setFloat(6, udlb.getDayLeft());
						insertMysql_ps.addBatch();
					}
					insertMysql_ps.executeBatch();
					insertMysql_ps.getConnection().commit();
				}else{
					s_bigDataCon = getBigDataStatement(statementId);
					// Without tagvalue, creations are grouped by server only.
					rs_bigDataCon_1 = s_bigDataCon.executeQuery("select serverid,count(distinct userid) from totalusercreate where dt = '"+ yesterdayDay +"' and timezone = "+ timezone +" and platform = 0 and serverid != 0 and channel = '0' group by serverid");
					Map<String,UserDayLeftBean> dayLeftBeanMap = new HashMap<String, UserDayLeftBean>();
					ComputeUtil.computeLeftUserCreateNum(rs_bigDataCon_1, dayLeftBeanMap);
					// Same not-null left join as the other branch, grouped by server only.
					rs_bigDataCon_2 = s_bigDataCon.executeQuery("select a.serverid,count(distinct a.userid) from "
							+ "(select distinct serverid,userid from totalusercreate where dt = '"+yesterdayDay+"' and timezone = "+ timezone +" and platform = 0 and serverid != 0 and channel = '0') as a "
							+ "left join (select distinct serverid,userid from dayuseractive where dt = '"
							+ day + "' and timezone = "+ timezone +") b on a.userid = b.userid and a.serverid = b.serverid"
									+ " where b.userid is not null group by a.serverid");
					ComputeUtil.computeLeftLoginUserNum(rs_bigDataCon_2, dayLeftBeanMap);
					// 把数据放入内存中,然后插入到mysql中.
					insertMysql_ps = getMysqlStatement("insert into realtime_user_second_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,"+timezone+",?,0,0,?,?,?)");
					insertMysql_ps.addBatch("delete from realtime_user_second_left where day = '" 
							+ yesterdayDay + "' and timezone = "+ timezone +" and channelid = 0 and platformid = 0 and serverid != 0");
					Timestamp cohortDay = new Timestamp(DateUtil.getDay(yesterdayDay).getTime());
					for(Map.Entry<String, UserDayLeftBean> entry : dayLeftBeanMap.entrySet()){
						UserDayLeftBean udlb = entry.getValue();
						insertMysql_ps.setTimestamp(1, cohortDay);
						// In this branch the bean id is the server id itself.
						insertMysql_ps.setString(2, udlb.getId());
						insertMysql_ps.setInt(3, udlb.getUserCreateNum());
						insertMysql_ps.setInt(4, udlb.getLoginUserNum());
						insertMysql_ps.setFloat(5, udlb.getDayLeft());
						insertMysql_ps.addBatch();
					}
					insertMysql_ps.executeBatch();
					insertMysql_ps.getConnection().commit();
				}
				LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			}finally{
				// Both result sets came from one statement, and all are closed in the finally
				// block whether or not the run succeeded.
				this.closeAllConnection(insertMysql_ps, s_bigDataCon, rs_bigDataCon_1, rs_bigDataCon_2);
			}
	}

	/**
	 * Runs only with exactly three arguments (day, statementId, timezone) and a day that
	 * DateUtil.getDay can parse.
	 */
	public static void main(String[] args) throws Exception {
		/** 检查参数个数以及是不是正常的日期 **/
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new RealTimeUserSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
