/*
 * Computes, per platform, how many users registered on one date in a given timezone and how many
 * of those were active 120 days on, then rewrites those figures in user_120day_left.
 * selectAndInsertMysql runs two counting queries on the big-data store and merges both results
 * into one map through ComputeUtil. It then sends one batch that deletes the cohort's per-platform
 * rows and inserts one row per map entry, and commits. main runs it with arguments from the
 * command line.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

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

/** 注册120天之后的用户留存 */
public class User120DayLeft extends SQLBase {
	/**
	 * Looked up by the name "calculate", so every job using that name shares one logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
    	PreparedStatement preparedStatement = null;
    	Statement bigdataStatement = null;
    	ResultSet resultSet1 = null;
    	ResultSet resultSet2 = null;
    	
    	// Trims and parses the value as a decimal, throwing NumberFormatException on other text
    	// before any connection opens; " 8 " becomes "8".
    	timezone = new BigDecimal(timezone.trim()).toPlainString();
    	day = DateUtil.getFewDaysAgoString(day, 0);
    	// Offset -119 makes the registration day and day span 120 days, counting both ends.
    	String dayBegin120 = DateUtil.getFewDaysAgoString(day, -119);
    	// A cohort that is too early returns here, without opening a connection or writing
    	// anything.
    	if(!DateUtil.isOpenedDate(dayBegin120)) {
    		LOGGER.info("earlier than open date, exit!");
    		return;
    	}
    	
		try {
    		bigdataStatement = getBigDataStatement(statementId);	//从大数据库获取数据
    		
			// 1.计算新增用户数
    		String selectSql1 = "select platform,count(distinct userid) from totalusercreate where dt = '"+dayBegin120
			+"' and timezone = "+timezone+" and platform != 0 and serverid = 0 and channel = '0' group by platform";
			
    		// Counts new users per platform; platform 0 is skipped and only serverid 0, channel
    		// '0' rows count, matching the rows the delete targets.
    		resultSet1 = bigdataStatement.executeQuery(selectSql1);
			Map<String, UserDayLeftBean> map = new HashMap<>();
			ComputeUtil.computeLeftUserCreateNum(resultSet1, map);
			
			// 2.计算登录用户数
    		String selectSql2 = "select a.platform, count(distinct a.userid) from (select distinct platform,userid "
    				+ "from totalusercreate where dt = '"+dayBegin120+"' "
	    			+ "and timezone = "+timezone+" and platform!=0 and serverid=0 and channel='0') as a " 
	    			+ " left join (select distinct userid from dayuseractive where dt = '"
	    			+day+"' and timezone = "+timezone+") b on a.userid = b.userid where b.userid is not null group by a.platform ";
			
    		// The left join plus "b.userid is not null" keeps only cohort users active on day, so
    		// a platform with none returns no row.
    		resultSet2 = bigdataStatement.executeQuery(selectSql2);
			ComputeUtil.computeLeftLoginUserNum(resultSet2, map);
    	
			//插入mysql数据库
			preparedStatement = getMysqlStatement("insert into user_120day_left (day,timezone,platformid,usercreatenum,loginusernum,leftnum)"
					+" values (?,"+timezone+",?,?,?,?)"); 
			//删除当天的数据
			String deleteSql = "delete from user_120day_left where day = '"+dayBegin120+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0'" 
				    + " and platformid != '0'";
			// Queued ahead of the inserts so it runs first, which makes a rerun replace the
			// cohort's rows; with an empty map only the delete runs.
			preparedStatement.addBatch(deleteSql);	   
			
			// Rows are dated by the registration day, not the login day.
			Timestamp timestamp = new Timestamp(DateUtil.getDay(dayBegin120).getTime());
			for(Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
				UserDayLeftBean bean = entry.getValue();
				preparedStatement.setTimestamp(1, timestamp);
				preparedStatement.setString(2, bean.getId());
				preparedStatement.setInt(3, bean.getUserCreateNum());
				preparedStatement.setInt(4, bean.getLoginUserNum());
				preparedStatement.setFloat(5, bean.getDayLeft());
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    	} finally {
    		// Also reached on failure, when some of these may still be null.
    		closeAllConnection(preparedStatement, bigdataStatement, resultSet1, resultSet2);   		
    	}
	}

	public static void main(String[] args) throws Exception {
		if(args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		User120DayLeft j = new User120DayLeft();
		j.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
