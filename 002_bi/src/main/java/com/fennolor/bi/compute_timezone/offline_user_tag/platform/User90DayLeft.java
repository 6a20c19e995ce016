/*
 * For one time zone, counts the users in tagtotalusercreate on a cohort date per non-zero platform
 * and tag. A second query counts how many users in totalusercreate on that date appear in
 * tagdayuseractive on the run day. ComputeUtil merges both results into one map, whose beans are
 * batched into user_90day_left_tag after a delete for the same cohort date and time zone, then
 * committed.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 /**
  * Retention of users created 90 days back, counting the creation day as day 1, per platform and
  * tag.
  */
 public class User90DayLeft extends SQLBase {
	 private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	 
		
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement psmt = null;
		Statement st = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		
		
		// An offset of -89 makes the creation day the first of 90 days; with day 2021-05-01 the
		// cohort is 2021-02-01.
		String beforeday90 = DateUtil.getFewDaysAgoString(day,-89);
		
		// A cohort date earlier than the open date ends the run before any statement opens, so
		// rows already stored for it are kept.
		if(!DateUtil.isOpenedDate(beforeday90)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			// Both queries share this Statement, and a second executeQuery closes the first
			// ResultSet, so rs1 has to be consumed by ComputeUtil before rs2 is queried.
			st = getBigDataStatement(statementId);
			/**
			 * 获取beforeday90下，各平台，标签的新增用户数
			 */
			rs1 = st.executeQuery("select platform, tagvalue, count(distinct userid) from tagtotalusercreate where dt = '" + beforeday90 + "' and timezone = "+timezone+" and platform != 0 and serverid = 0 and channel = '0' group by platform,tagvalue");
		
	    
			Map<String, UserDayLeftBean> map  = new HashMap<String,UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNumById(rs1, map);
			
			/**
			 * 获取beforeday90下，各个平台，标签下当天存活的用户数,与tagdayuseractive表关联,取存活玩家数
			 */
			
			rs2 = st.executeQuery("select a.platform,b.tagvalue,count(distinct a.userid) from "
					+ "(select distinct platform, userid from totalusercreate where dt = '" +beforeday90+ "' and timezone = "+timezone+" and platform != 0 and serverid = 0 and channel = '0') as a "
					+ "inner join "
					+ "(select distinct userid,tagvalue from tagdayuseractive where dt = '"+ day + "' and timezone = "+timezone+") as b "
					+ "on a.userid = b.userid group by a.platform, b.tagvalue");
			// The tag is read from tagdayuseractive on day, not from the creation table, so a user
			// whose tag changed counts under the new tag, and a user with several tag values on
			// day counts under each.
			ComputeUtil.computeLeftLoginUserNumById(rs2, map);
			/**
			 * 存入user_90day_left_tag表
			 */
			psmt = getMysqlStatement("insert into user_90day_left_tag (day,timezone,platformid,channelid,serverid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?,"+timezone+",?,'0','0',?,?,?,?)");
			
			// Queued ahead of every insert and limited to non-zero platforms, so a rerun for the
			// same cohort date and time zone replaces this job's rows; timezone must be numeric
			// because it is unquoted in the SQL.
			psmt.addBatch("delete from user_90day_left_tag where day = '" + beforeday90 + "' and platformid != '0' and channelid = '0' and serverid = '0' and timezone = "+timezone+"");
			
			Timestamp t = new Timestamp(DateUtil.getDay(beforeday90).getTime());
			for(Map.Entry<String, UserDayLeftBean> entry : map.entrySet() ){
				UserDayLeftBean bean = entry.getValue();
				String keyId = bean.getId();
				// The following split needs an underscore in the id; if there is none, element 1
				// is missing and the run throws before anything reaches MySQL.
				String platformId = keyId.split("_", 2)[0];
				// The id is split at the first "_" only, so the tag value keeps any underscore.
				String tagid = keyId.split("_", 2)[1];
					
				psmt.setTimestamp(1, t);
				psmt.setString(2, platformId);
				psmt.setString(3, tagid);
				psmt.setInt(4, bean.getUserCreateNum());
				psmt.setInt(5, bean.getLoginUserNum());
				psmt.setFloat(6, bean.getDayLeft());
				
				psmt.addBatch();
			}
			psmt.executeBatch();
			psmt.getConnection().commit();
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(psmt,st,rs1,rs2);
		}
	}

	public static void main(String[] args) throws Exception {
		// Silently skips the run unless given exactly day, statementId and timezone, with a day
		// that parses.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new User90DayLeft().selectAndInsertMysql(args[0],args[1],args[2]);
    	}
    }
}
