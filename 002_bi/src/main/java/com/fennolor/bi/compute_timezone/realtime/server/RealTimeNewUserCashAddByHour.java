/*
 * Sums cashadd per local hour and server over realtime_addcash records from users with no
 * totalusercreate row for that server and timezone dated before the day, so only payments by users
 * new that day count. The sums pass through RealTimeComputeUtil into a map. The day's per-server
 * rows in realtime_new_user_cashadd_by_hour are deleted, and the map is batch-inserted and
 * committed.
 */
package com.fennolor.bi.compute_timezone.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 新增用户注册当日付费金额数
 */
public class RealTimeNewUserCashAddByHour extends SQLBase {

	private static final Logger LOGGER=LoggerFactory.getLogger("calculate");
	private static final String TABLE="realtime_new_user_cashadd_by_hour";
	@Override
	public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
		
		
		LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId,timezone);
		
		TimeUtil timeUtil =new TimeUtil();
		
		PreparedStatement sqlStatement = null;
		PreparedStatement insertStatement = null;

		ResultSet resultSet = null;
		
		String beforeDay=DateUtil.getFewDaysAgoString(day,-1);
		String afterDay=DateUtil.getFewDaysAgoString(day,1);
		
		//展示转换
		String logDayFrom=beforeDay.replaceAll("-", "");
		String logDayTo=afterDay.replaceAll("-","");
		
		long fromTime=TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
		long toTime=TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
		
		try{

					
			// Unlike the user counts, this adds every payment, so one user paying twice in an hour
			// contributes both amounts. The join lists timezone before createday, which is why the
			// bindings run offset, timezone, day.
			String sql = 
					"select left(date_add(FROM_UNIXTIME(a.eventtime),interval ((?-8)*60) minute),13) as hour"+//充值时间戳转时间，异时区计算
							", a.serverid, sum(cashadd)"+//充值金额
							" from realtime_addcash a"+
							" left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.timezone = ? and b.createday < ?"+
							" where a.logday >= "+logDayFrom+" and a.logday <= "+logDayTo+
							" and a.eventtime >= "+fromTime+" and a.eventtime <= "+toTime+
							" and b.userid is null"+
							" group by hour, a.serverid ";
							
			sqlStatement = getMysqlReadStatement(sql);
			sqlStatement.setString(1, timezone);
			sqlStatement.setString(2, timezone);
			sqlStatement.setString(3, day);
			
			resultSet = sqlStatement.executeQuery();
			
			//结果保存在map的链表中，统计
			Map<HourAndIdBean,Integer>  resultMap = RealTimeComputeUtil.getNewUserCashAddMapByHour(resultSet, day);
			

			insertStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,new_user_cashadd)"+
					" values (?,?,?,?,'0','0',?)");
			

			// Removes earlier per-server results for this day and timezone before the batch, so
			// reruns do not duplicate rows. It runs on the insert connection, so the closing
			// commit applies to it as well.
			try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ?"+
					" and channelid = '0' and platformid = '0' and serverid != '0' ")) {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}
			
			// Every row of the batch gets this same day Timestamp; the timezone goes into its own
			// column.
			Timestamp nowDay = new Timestamp(DateUtil.getDay(day).getTime());
			
			
			
			for(Map.Entry<HourAndIdBean,Integer> e:resultMap.entrySet()){
				HourAndIdBean hourAndIdBean=e.getKey();
				Integer newUserCashAdd=e.getValue();
				
				insertStatement.setTimestamp(1, nowDay);
				insertStatement.setString(2, timezone);
				insertStatement.setInt(3, hourAndIdBean.getHour());
				insertStatement.setString(4, hourAndIdBean.getId());
				// The map holds Integer values and setInt stores them, so the amounts reach the
				// table as whole numbers.
				insertStatement.setInt(5, newUserCashAdd);

				insertStatement.addBatch();
			}
			
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());

		}finally {
			closeAllConnection(sqlStatement, insertStatement,resultSet);
		}
		
	
	}
	
	
	/**
	 * Runs only with exactly three arguments and a day that getDay can parse.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length==3){
			if(DateUtil.getDay(args[0])!=null){
				RealTimeNewUserCashAddByHour test = new RealTimeNewUserCashAddByHour();
				test.selectAndInsertMysql(args[0],args[1],args[2]);
			}
		}

	}

}
