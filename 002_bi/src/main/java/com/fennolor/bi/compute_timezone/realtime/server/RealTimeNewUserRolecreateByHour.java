/*
 * Counts, per local hour and server, users whose first role creation in realtime_rolecreate lands
 * on the given day and who have no earlier totalusercreate row for that server and timezone.
 * Unlike the sibling jobs, it writes straight from the result set. It deletes the day's per-server
 * rows in realtime_newuser_rolecreate_byhour, then batches one insert per result row and commits.
 */
package com.fennolor.bi.compute_timezone.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 用户创角(当日新用户)
 */
public class RealTimeNewUserRolecreateByHour extends SQLBase {

	private static final Logger LOGGER=LoggerFactory.getLogger("calculate");
	private static final String TABLE="realtime_newuser_rolecreate_byhour";
	@Override
	public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
		
		
		LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId,timezone);
		
		TimeUtil timeUtil =new TimeUtil();
		
		PreparedStatement insertStatement = null;
		PreparedStatement sqlStatement = null;

		ResultSet resultSet = null;
		
		String beforeDay=DateUtil.getFewDaysAgoString(day,-1);
		String afterDay=DateUtil.getFewDaysAgoString(day,1);
		
		//展示转换
		String logDayFrom=beforeDay.replaceAll("-", "");
		String logDayTo=afterDay.replaceAll("-","");
		
		long fromTime=TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
		long toTime=TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
		
		try{
			// substring(logtime,12,2) takes the two hour digits of 'yyyy-MM-dd HH:mm:ss'; for
			// example, a first creation at local 07:45:10 yields '07'. The inner min per user
			// means a user who creates several roles is counted once, in the hour of the first
			// one.
			String sql =
					"select substring(c.logtime,12,2) as hour,c.serverid,count(distinct c.userid)"+//新增用户创角数
							" from ("+//需要所有用户首次创角时间，所以内嵌套一层求最小创角时间
							"select min(date_add(FROM_UNIXTIME(a.eventtime),interval ((?-8)*60) minute))logtime,a.serverid,a.userid"+//每个用户首次创角时间
							" from realtime_rolecreate a"+
							" left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.createday <?"+
							" and b.timezone = ?"+
							" where a.logday >= "+logDayFrom+" and a.logday <= "+logDayTo+
							" and a.eventtime >= "+fromTime+" and a.eventtime <= "+toTime+
							" and b.userid is null"+
							" group by a.serverid,a.userid)c"+
							" group by hour,c.serverid";

			sqlStatement = getMysqlReadStatement(sql);
			sqlStatement.setString(1, timezone);
			sqlStatement.setString(2, day);
			sqlStatement.setString(3, timezone);
			
			resultSet = sqlStatement.executeQuery();
			
			insertStatement = getMysqlStatement("insert into "+TABLE+" (day,hour,timezone,serverid,channelid,platformid,newuser_rolecreate)"+
					" values (?,?,?,?,?,?,?)");
			
			// The delete runs on the insert statement's connection before the batch, so the
			// closing commit covers both and a rerun replaces the day's rows.
			try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ?"+
					" and serverid != '0' and channelid = '0' and platformid = '0'")) {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}
			
			Timestamp nowDay = new Timestamp(DateUtil.getDay(day).getTime());
			
			// A null hour is skipped rather than passed to parseInt; otherwise a value such as
			// '07' parses to 7.
			while(resultSet.next()){
				String hour=resultSet.getString(1);
				if(hour==null){
					continue;
				}
				insertStatement.setTimestamp(1,nowDay);
				insertStatement.setInt(2, Integer.parseInt(hour));
				insertStatement.setString(3, timezone);
				insertStatement.setString(4,resultSet.getString(2));
				// Channel and platform are bound as '0' here, the same constants the delete above
				// matches.
				insertStatement.setString(5, "0");
				insertStatement.setString(6,"0");
				insertStatement.setInt(7,resultSet.getInt(3));
				
				insertStatement.addBatch();
			}
			
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());

		}finally {
			closeAllConnection(sqlStatement, insertStatement, resultSet);
		}
		
	
	}
	
	
	/**
	 * Does nothing unless it gets exactly three arguments and a parseable day.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length==3){
			if(DateUtil.getDay(args[0])!=null){
				RealTimeNewUserRolecreateByHour test = new RealTimeNewUserRolecreateByHour();
				test.selectAndInsertMysql(args[0],args[1],args[2]);
			}
		}

	}

}
