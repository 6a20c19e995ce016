/*
 * Computes per-server retention for users first created on the day that getFewDaysAgoString
 * derives from day with offset -1, and writes it under that creation day. A first query counts
 * first-time creations per server, and ComputeUtil.computeLeftUserCreateNum fills a map of
 * UserDayLeftBean keyed by server. A second query counts those users active on the run's logday,
 * and computeLeftLoginUserNum adds that count to the same map, after the creation counts. The
 * creation day's per-server rows are then deleted, and the map is written as one batch and
 * committed.
 */
package com.fennolor.bi.compute.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 2日留存
 */
public class RealTimeUserSecondLeft extends SQLBase {

	private static final Logger LOGGER=LoggerFactory.getLogger("calculate");
	private static final String TABLE="realtime_user_second_left";

	@Override
	public void selectAndInsertMysql(String day,String statementId) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		
		TimeUtil timeUtil =new TimeUtil();
		
		PreparedStatement insertStatement = null;
		PreparedStatement secondStatement = null;
		PreparedStatement sqlStatement = null;

		ResultSet secondResultSet = null;
		ResultSet sqlResultSet = null;
		
		// beforeDay is the creation day of the measured cohort; it is also the day used by the
		// delete and stored in the inserted rows, not the run's day.
		String beforeDay=DateUtil.getFewDaysAgoString(day,-1);
		
		//展示转换
		String logday=day.replaceAll("-", "");
		
		try{
			//计算创角当日用户
			String secondSql= "select t.serverid,count(distinct t.userid)"+
					" from totalusercreate t"+
					" left join totalusercreate b on t.userid = b.userid  and t.serverid = b.serverid and b.createDay < ?"+
					" where t.createDay = ?"+
					" and b.userid is null"+
					" group by t.serverid";
			
			secondStatement = getMysqlReadStatement(secondSql);
			
			// Bindings: beforeDay for the earlier-creation join, then beforeDay for the creation
			// filter.
			secondStatement.setString(1,beforeDay);
			secondStatement.setString(2,beforeDay);

			secondResultSet = secondStatement.executeQuery();
			
			Map<String,UserDayLeftBean> oneDayLeftBeanMap = new HashMap<String,UserDayLeftBean>();
			
			ComputeUtil.computeLeftUserCreateNum(secondResultSet, oneDayLeftBeanMap);
			
			//计算创角当日用户的次日留存
			String sql=  
					"select a.serverid"+
							",count(distinct a.userid)"+
							" from realtime_activeuser a"+
							" left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.createDay = ?"+
							" left join totalusercreate c on c.userid = b.userid and c.serverid = b.serverid and c.createDay < ?"+
							" where a.logday = ?"+
							" and b.userid is not null and c.userid is null"+
							" group by a.serverid";
			
			sqlStatement = getMysqlReadStatement(sql);
			
			// Here the logday is bound as a parameter, unlike the other classes that inline it.
			sqlStatement.setString(1,beforeDay);
			sqlStatement.setString(2,beforeDay);
			sqlStatement.setString(3, logday);

			sqlResultSet = sqlStatement.executeQuery();

			ComputeUtil.computeLeftLoginUserNum(sqlResultSet, oneDayLeftBeanMap);
			
			insertStatement = getMysqlStatement("insert into "+TABLE+" (day,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left)"+
					" values (?,?,'0','0',?,?,?)");
			
			try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from "+TABLE+" where day = ?"+
					" and channelid = '0' and platformid = '0' and serverid != '0' ")) {
				deleteStatement.setString(1, beforeDay);
				deleteStatement.executeUpdate();
			}
			
			Timestamp nowDay = new Timestamp(DateUtil.getDay(beforeDay).getTime());
			
			for(Map.Entry<String,UserDayLeftBean> e:oneDayLeftBeanMap.entrySet()){
				UserDayLeftBean oneDayLeftBean=e.getValue();
				
				insertStatement.setTimestamp(1, nowDay);
				insertStatement.setString(2, oneDayLeftBean.getId());
				insertStatement.setInt(3, oneDayLeftBean.getUserCreateNum());
				insertStatement.setInt(4, oneDayLeftBean.getLoginUserNum());
				// The retention value comes from the bean's getDayLeft, which is built from the
				// two counts the helpers stored.
				insertStatement.setFloat(5, oneDayLeftBean.getDayLeft());
				
				insertStatement.addBatch();
			}
			
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());

		}finally {
			closeAllConnection(insertStatement,secondStatement,sqlStatement, secondResultSet, sqlResultSet);
		}
		
	}
	
	
	public static void main(String[] args) throws Exception {
		if(args.length==2){
			if(DateUtil.getDay(args[0])!=null){
				RealTimeUserSecondLeft test = new RealTimeUserSecondLeft();
				test.selectAndInsertMysql(args[0], args[1]);
			}
		}

	}

}
