/*
 * Builds five-minute online-count rows for one local day. For each server and channel it takes the
 * highest num in each slot, sums the channels per server, and writes the slot as hour:minute text
 * into realtime_onlinenum_by_quantum. Rows go in with insert ignore and no prior delete, so any
 * row whose unique key already exists is kept rather than updated.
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
 * 游戏各时段在线信息
 */
public class RealTimeOnlineNumByQuantum extends SQLBase {

	private static final Logger LOGGER=LoggerFactory.getLogger("calculate");
	private static final String TABLE="realtime_onlinenum_by_quantum";
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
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
			StringBuilder sb=new StringBuilder();
			// The quantum is eventtime minus unix_timestamp(day), minus 28800, plus timezone*3600,
			// plus 150, divided by 300 and floored. For example, 460 seconds after local midnight
			// becomes 610, which gives slot 2. A time of 23:59:59 gives 288, which the outer
			// filter drops.
			sb.append("select serverid,quantum,sum(num) from ( ")//按服求出当前时段在线人数
			.append("select serverid,channelid,max(num) as num,floor((eventtime- unix_timestamp(?)-"+28800+"+?*3600+150)/300) as quantum ")
			//eventtime - unix_timestamp('指定日期')即与指定日期相差秒数，+150取整到最近的5分钟，/300得到5分钟时段序号
			.append("from realtime_onlinenum where logday >= "+logDayFrom+" and logday <= "+logDayTo+" ")
			.append("and eventtime >= "+fromTime+" and eventtime <= "+toTime+" ")
			.append("group by serverid,channelid,quantum) as a where a.quantum < 288 ")//一天288个时段
			.append("group by serverid,quantum");
				
			sqlStatement = getMysqlReadStatement(sb.toString());
			sqlStatement.setString(1, day);
			sqlStatement.setString(2, timezone);
			
			resultSet = sqlStatement.executeQuery();
			
			
			insertStatement = getMysqlStatement("insert ignore into "+TABLE+" (day,timezone,quantum,serverid,channelid,platformid,onlinenum)"+
					" values (?,?,?,?,'0','0',?)");
			
			Timestamp nowDay = new Timestamp(DateUtil.getDay(day).getTime());
			
			while(resultSet.next()){
				String serverid=resultSet.getString(1);
				String quantum=formatQuantum(resultSet.getLong(2));
				Long online_num=resultSet.getLong(3);
				
				insertStatement.setTimestamp(1,nowDay);
				insertStatement.setString(2, timezone);
				insertStatement.setString(3, quantum);
				insertStatement.setString(4, serverid);
				insertStatement.setLong(5, online_num);
				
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
	 * Prefixes the value with the Pads entry at the same index, so each hour from 0 to 23 and each
	 * minute from 0 to 55 is used as an index.
	 */
	private static String formatPad(long a){
		return Pads[(int)a]+a;
	}
	
	//时段序号转为 时:分
	private String formatQuantum(long quantum){
		long r=quantum*5;
		return formatPad(r/60)+":"+formatPad(r%60);
	}
	
	/**
	 * Runs only with exactly three arguments and a parseable day.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length==3){
			if(DateUtil.getDay(args[0])!=null){
				RealTimeOnlineNumByQuantum test = new RealTimeOnlineNumByQuantum();
				test.selectAndInsertMysql(args[0],args[1],args[2]);
			}
		}

	}

}
