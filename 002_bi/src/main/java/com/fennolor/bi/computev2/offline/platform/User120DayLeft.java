/*
 * Computes, per platform, how many users created on one day are active 119 days later, i.e. on the
 * 120th day counting the creation day, and rewrites user_120day_left for the creation day.
 * selectAndInsertMysql derives the creation day, stops before the open date, and runs a creation
 * count and an active count on the big-data statement. ComputeUtil folds both counts into one bean
 * map keyed by string. Each bean becomes one batched insert behind a delete of earlier rows, and
 * the batch is then committed.
 */
package com.fennolor.bi.computev2.offline.platform;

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

public class User120DayLeft extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String computeUid,
			String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, computeUid, timezone);
		if (!isNumber(timezone)) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
		day = DateUtil.getFewDaysAgoString(day, 0);
		TimeUtil timer = new TimeUtil();
		PreparedStatement mysqlStatement = null;
    	Statement bigDataStatement = null;
    	ResultSet createResult = null, actvieResult = null;
    	// dt is 119 days back from day, so day 1 is dt and day 120 is day; rows are stored under
    	// dt.
    	String dt = DateUtil.getFewDaysAgoString(day, -119);
    	//当前计算的日期若小于开区日，退出
    	if(!DateUtil.isOpenedDate(dt)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
    	try {
    		
			bigDataStatement = getBigDataStatement(computeUid);
        	//统计创建
			createResult = bigDataStatement.executeQuery("select platform,count(distinct userid) from totalusercreate where dt = '" + dt + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform");
			Map<String, UserDayLeftBean> userMap = new HashMap<String, UserDayLeftBean>();
			// Fills userMap from the creation counts; the active counts below are merged into the
			// same map.
			ComputeUtil.computeLeftUserCreateNum(createResult, userMap);
			
			// Counts distinct users from dt's creation set who appear in dayuseractive on day; the
			// not-null filter drops creators with no activity.
			actvieResult = bigDataStatement.executeQuery("select a.platform, count(distinct a.userid) from (select distinct platform,userid from totalusercreate where dt = '" + 
					dt + "' and timezone = " + timezone + " and platform!=0 and serverid=0 and channel='0') as a "+
					" left join "+
					"(select distinct userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone +") b on a.userid = b.userid "+
					"where b.userid is not null group by a.platform ");
			ComputeUtil.computeLeftLoginUserNum(actvieResult, userMap);
			
        	
        	mysqlStatement = getMysqlStatement("insert into user_120day_left " +
    				"(day,timezone,platformid,usercreatenum,loginusernum,leftnum) values " +
    				"(?,"+timezone+",?,?,?,?)");
        	
        	//如果已经脚本执行过，先删除老数据
    		String deleteSql = "delete from user_120day_left where day = '" + dt + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'";
    		// Queued ahead of the inserts, so a rerun for dt replaces earlier rows except those
    		// with platformid '0'.
    		mysqlStatement.addBatch(deleteSql);
    		
    		Timestamp timestamp = new Timestamp(DateUtil.getDay(dt).getTime());
    		for(Map.Entry<String, UserDayLeftBean> entry : userMap.entrySet()){
				UserDayLeftBean value = entry.getValue();

				mysqlStatement.setTimestamp(1, timestamp);
				mysqlStatement.setString(2, value.getId());//platformid
				mysqlStatement.setInt(3, value.getUserCreateNum());
				mysqlStatement.setInt(4, value.getLoginUserNum());//login active
				// The leftnum column receives the bean's getDayLeft value, as set by the two
				// ComputeUtil calls.
				mysqlStatement.setFloat(5,  value.getDayLeft());
				mysqlStatement.addBatch();
			}
    		
    		
    		mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		}finally{
			closeAllConnection(mysqlStatement, bigDataStatement, createResult, actvieResult);
		}
	}
	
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
		// A wrong argument count or an unparsable day ends the run without any work.
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){//前置条件判断
			return;
		}
		new User120DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);		
	}

}
