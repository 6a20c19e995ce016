/*
 * Computes, per platform and occupation value (held as school), how many roles created on one day
 * are active two days later, and rewrites role_school_third_left for that creation day.
 * selectAndInsertMysql validates the timezone, derives the creation day and exits early if it
 * precedes the open date. It then turns two big-data queries into platform → school → count maps.
 * Each created (platform, school) pair becomes one batched insert, placed after a delete of
 * earlier rows, and the batch is committed; main just passes its three arguments on.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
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

public class RoleSchoolThirdLeft extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String computeUid,
			String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, computeUid, timezone);
		// The timezone becomes a numeric literal inside the SQL text, so values BigDecimal cannot
		// parse are refused before any statement opens.
		if (!isNumber(timezone)) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
		day = DateUtil.getFewDaysAgoString(day, 0);
		TimeUtil timer = new TimeUtil();
		PreparedStatement mysqlStatement = null;
    	Statement bigDataStatement = null;
    	ResultSet createResult = null, actvieResult = null;
    	// Creation day, beforeDay (2) days back from day, since -1 is used below for the day
    	// before dt; stored rows carry dt.
    	String dt = DateUtil.getFewDaysAgoString(day, -beforeDay);
    	//当前计算的日期若小于开区日，退出
    	if(!DateUtil.isOpenedDate(dt)){
			LOGGER.info("earlier than open date, exit!");
			// The try has not started, so there is nothing to close.
			return;
		}
    	try {
    		//如果是多时区

    		String selectWhereSql = "";
    		if(is_multi_timezone.equals("true")){
    			//查询前一天，这一天，后一天的数据，若其eventtime在给定的时间范围内，则为有效数据
    			String yesterday = DateUtil.getFewDaysAgoString(dt, -1);
    			String tomorrow = DateUtil.getFewDaysAgoString(dt, 1);
    			// Valid events lie between dt's local first and last second; reading the
    			// partitions either side of dt catches local-dt events filed under a neighbouring
    			// partition.
    			long timestamptime = TimeUtil.strToTimestamp(dt + " 00:00:00", timezone);
				long timestamptime1 = TimeUtil.strToTimestamp(dt+" 23:59:59",timezone);
				selectWhereSql = " dt >= '" + yesterday + "' and dt <= '" + tomorrow + "'" + 
						" and eventtime >= " + timestamptime + " and eventtime <= " + timestamptime1 + " ";
    		}else{
    			selectWhereSql = " dt = '" + dt + "' ";
    		}
    		
			
			bigDataStatement = getBigDataStatement(computeUid);
        	//统计创建的各个学校的人数
        	createResult = bigDataStatement.executeQuery("select platform, occupation, count(distinct roleid) from rolecreate where " + selectWhereSql + " group by platform, occupation");
        	Map<String, Map<Integer, Integer>> schoolCnts = new HashMap<String, Map<Integer,Integer>>();
        	int school;
        	Map<Integer, Integer> platformSchoolCnt;
        	// Builds platform → occupation → count; one row per grouped pair means each put adds a
        	// fresh key.
        	while(createResult.next()){
        		String platform = createResult.getString(1);
        		platformSchoolCnt = schoolCnts.get(platform);
        		if(platformSchoolCnt == null){
        			platformSchoolCnt = new HashMap<Integer, Integer>();
        			schoolCnts.put(platform, platformSchoolCnt);
        		}
        		school = createResult.getInt(2);
        		platformSchoolCnt.put(school, createResult.getInt(3));
        	}
        	//统计活跃的各个学校的人数
        	actvieResult = bigDataStatement.executeQuery("select c.platform, c.occupation, count(c.roleid) from " +
        			" (select distinct roleid from dayroleactive where dt = '" + day + "' and timezone = " + timezone + ") as b" +
        			" left join " + 
        			" (select distinct platform,roleid,occupation from rolecreate where  " + selectWhereSql + ") as c " + 
        			" on b.roleid = c.roleid " +
        			" where c.occupation is not null" +
        			" group by c.platform, c.occupation");
        	// The query above counts roles active on day in this timezone that were created on dt;
        	// rows without a creation match are dropped by the not-null filter.
        	Map<String, Map<Integer, Integer>> actSchoolCnts = new HashMap<String, Map<Integer,Integer>>();
        	Map<Integer, Integer> actPlatformSchoolCnt;
        	while(actvieResult.next()){
        		String platform = actvieResult.getString(1);
        		actPlatformSchoolCnt = actSchoolCnts.get(platform);
        		if (actPlatformSchoolCnt == null) {
        			actPlatformSchoolCnt = new HashMap<Integer, Integer>();
        			actSchoolCnts.put(platform, actPlatformSchoolCnt);
				}
        		school = actvieResult.getInt(2);
        		actPlatformSchoolCnt.put(school, actvieResult.getInt(3));
        	}
        	
        	int actCnt;
        	int usercreatenum;
        	// timezone is a literal in the insert text, leaving six placeholders: day, platform,
        	// school, created, active and rate.
        	mysqlStatement = getMysqlStatement("insert into role_school_third_left " +
    				"(day,timezone,platformid,school,rolecreate,roleactive,leftrate) values " +
    				"(?,"+timezone+",?,?,?,?,?)");
        	
        	//如果已经脚本执行过，先删除老数据
    		String deleteSql = "delete from role_school_third_left where day = '" + dt + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0' ";
    		// Queued before every insert, it removes dt's earlier rows for this timezone apart
    		// from platformid '0', so reruns replace rather than duplicate.
    		mysqlStatement.addBatch(deleteSql);
    		
    		Timestamp timestamp = new Timestamp(DateUtil.getDay(dt).getTime());
    		// Only schools with creations produce rows; a missing platform or school in the active
    		// map yields an active count of 0.
    		for(Map.Entry<String, Map<Integer, Integer>> entry : schoolCnts.entrySet()){
    			String platform = entry.getKey();
    			platformSchoolCnt = entry.getValue();
    			for(Map.Entry<Integer, Integer> schoolEntry : platformSchoolCnt.entrySet()){
    				school = schoolEntry.getKey();
    				usercreatenum = schoolEntry.getValue();
    				actPlatformSchoolCnt = actSchoolCnts.get(platform);
    				actCnt = (actPlatformSchoolCnt != null && actPlatformSchoolCnt.get(school) != null ? actPlatformSchoolCnt.get(school) : 0);
    				mysqlStatement.setTimestamp(1, timestamp);
    				mysqlStatement.setString(2, platform);
    				mysqlStatement.setInt(3, school);
    				mysqlStatement.setInt(4, usercreatenum);
    				mysqlStatement.setInt(5, actCnt);
    				// For example, 12 active of 50 created gives 0.24; the rate is kept to four
    				// decimals and is 0 when the created count is 0.
    				mysqlStatement.setFloat(6, usercreatenum == 0 ? 0 : ComputeUtil.retainFourDecimal((float)(actCnt * 1.0 / usercreatenum)).floatValue());
    				mysqlStatement.addBatch();
    			}
    		}
    		mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		}finally{
			// Runs whether the batch succeeds or throws.
			closeAllConnection(mysqlStatement, bigDataStatement, createResult, actvieResult);
		}
	}
	
	/**
	 * Days between creation and the activity checked; 2 here.
	 */
	private int beforeDay = 2;

	/**
	 * False for null or any text BigDecimal rejects; '8', '-3.5' and '1E1' count as numbers.
	 */
	private static boolean isNumber(String value) {
		if (value == null) {
			return false;
		}
		try {
			new BigDecimal(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	public static void main(String[] args) throws Exception {
		// Needs day, compute id and timezone; otherwise, or if day does not parse, it returns
		// without work.
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}
		new RoleSchoolThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		
	}

}
