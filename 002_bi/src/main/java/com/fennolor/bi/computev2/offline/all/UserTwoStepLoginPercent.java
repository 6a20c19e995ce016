/*
 * Measures, per tag value, how players created on one day keep logging in across two weeks. The
 * cohort is the whole-game rows of totalusercreate for addDay, thirteen days before the run day.
 * The first loop counts, per user and tag, how many of the first seven days each was active.
 * ComputeUtil turns that into a map, and the second loop increments its entries for each active
 * day in the next seven days. A second ComputeUtil call groups the counts into per-tag totals,
 * which are written for addDay with their ratio and committed once.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserLoginBean;
import com.fennolor.bi.model.UserLoginPercentBean;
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
 * 用户两个阶段登录率 
 * table: user_two_step_login_percent
*/
public class UserTwoStepLoginPercent extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Thirteen days back gives two seven-day spans ending on the run day: i from 13 to 7, then 6
	 * to 0.
	 */
	private int beforeDay = 13;

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pst = null;
        Statement st = null;
        ResultSet rs = null;
        //分日期的话 使用这个值 dt = '${addDay}' 
        String addDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
        Map<UserLoginPercentBean, Integer> map = new HashMap<UserLoginPercentBean, Integer>();
        try {    
            st = getBigDataStatement(statementId);
            // For run day D, dt runs from D-13 (addDay itself) to D-7, which is seven days; a user
            // active on three of them ends with a count of 3.
            for(int i = beforeDay; i >= 7; i--){
            	String dt = DateUtil.getFewDaysAgoString(day, -i);
            	String sql =  "select distinct a.userid,a.tagvalue from "+
            			"(select distinct userid,tagvalue from totalusercreate where dt = '"+addDay+"' and timezone = "+timezone+
            			" and platform = 0 and serverid = 0 and channel = '0') as a " +
            			"left join (select distinct userid from dayuseractive where dt = '"+dt+"' and timezone = "+timezone+") b " +
            			"on a.userid = b.userid where b.userid is not null";
	            rs = st.executeQuery(sql);

	            while (rs.next()) {
	            	UserLoginPercentBean uls = new UserLoginPercentBean("0", rs.getString(1), rs.getString(2));
	            	Integer num = map.get(uls);
	            	// Starts at 1 on the first active day found and adds 1 for each later one.
	            	map.put(uls, null == num ? 1 : num + 1);
	            }
	            rs.close();
            }
            
            Map<UserLoginPercentBean, Integer> computeMap = ComputeUtil.computeUserLoginThreeTimesBySCP(map);

        	// Here dt runs from D-6 to D. Only entries already in computeMap with a count of zero
        	// or more are incremented; users missing from it are never added.
        	for(int i = 6; i >= 0; i--){
        		String dt = DateUtil.getFewDaysAgoString(day, -i);
        		
        		String sql =  "select distinct a.userid,a.tagvalue from "+
        				"(select distinct userid,tagvalue from totalusercreate where dt = '"+addDay+"' and timezone = "+timezone+
        				" and platform = 0 and serverid = 0 and channel = '0') as a " +
        				"left join (select distinct userid from dayuseractive where dt = '"+dt+"' and timezone = "+timezone+") b " +
        				"on a.userid = b.userid where b.userid is not null";
        		
        		rs = st.executeQuery(sql);
        	
        		while (rs.next()) {
        			UserLoginPercentBean uls = new UserLoginPercentBean("0", rs.getString(1), rs.getString(2));
        			Integer num = computeMap.get(uls);
        			if(null != num && num >= 0){
        				computeMap.put(uls, num + 1);
        			}
        		}
        		rs.close();
        	}

        	Map<String, UserLoginBean> computeResult = ComputeUtil.computeUserTwoStepLoginPercent(computeMap);
        	
            // The timezone is written into the SQL text. The seven remaining placeholders are day,
            // tag, three zero dimensions, two counts and the ratio.
            String insertSql = "insert into user_two_step_login_percent (day,timezone,tagvalue,serverid,channelid,platformid,first_week_three_login_num,second_week_one_login_num,login_percent) values (?,"+timezone+",?,?,?,?,?,?,?)";
            pst = getMysqlStatement(insertSql);
            
            String deleteSql = "delete from user_two_step_login_percent where day = '"+addDay+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'";
            pst.execute(deleteSql);
            Timestamp beforeDay = new Timestamp(DateUtil.getDay(addDay).getTime());
            for(Map.Entry<String, UserLoginBean> entry : computeResult.entrySet()){
            	UserLoginBean bean = entry.getValue();
            	Integer firstNum = bean.getFirstLoginTimes();
            	Integer secondNum = bean.getSecondLoginTimes();
            	pst.setTimestamp(1, beforeDay);
            	pst.setString(2, bean.getTagvalue());
            	pst.setString(3, "0");
            	pst.setString(4, "0");
            	pst.setString(5, "0");
                pst.setInt(6, firstNum);
            	pst.setInt(7, secondNum);
            	// With no second-week logins the ratio is stored as 0. Otherwise the float cast
            	// avoids integer division: 10 of 40 gives 0.25 rather than 0.
            	if(secondNum == 0){
            		pst.setFloat(8, 0);
            	}else{
            		pst.setFloat(8, (float)secondNum/firstNum);
            	}

                pst.addBatch();
            }
            
            pst.executeBatch();
            pst.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pst, st);
        }
	}
	
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			UserTwoStepLoginPercent dayModel = new UserTwoStepLoginPercent();
			dayModel.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
