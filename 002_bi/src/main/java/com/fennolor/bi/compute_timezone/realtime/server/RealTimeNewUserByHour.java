/*
 * Counts, per local hour and server, users whose first activity in realtime_activeuser falls on
 * the given day and who have no earlier totalusercreate row for that server and timezone. An inner
 * query takes each user's earliest shifted login time, and the outer query buckets those times by
 * hour. The results pass through RealTimeComputeUtil into a map, which replaces the day's
 * per-server rows in realtime_new_user_by_hour.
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
 * 新增用户按小时数
 */
public class RealTimeNewUserByHour extends SQLBase {

	private static final Logger LOGGER=LoggerFactory.getLogger("calculate");
	private static final String TABLE="realtime_new_user_by_hour";
	@Override
	public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
		
		
		LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId,timezone);
		
		TimeUtil timeUtil =new TimeUtil();
		
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;

		ResultSet rs1 = null;
		
		String beforeDay=DateUtil.getFewDaysAgoString(day,-1);
		String afterDay=DateUtil.getFewDaysAgoString(day,1);
		
		//展示转换
		String logDayFrom=beforeDay.replaceAll("-", "");
		String logDayTo=afterDay.replaceAll("-","");
		
		// These are inclusive local-day bounds on eventtime. The wider logday range is scanned so
		// that rows near either edge of the local day are still found.
		long fromTime=TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
		long toTime=TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
		
		try{
			// Grouping by user before grouping by hour counts each user once, in the hour of their
			// earliest login that day. A user seen at 09:10 and again at 15:40 adds only to hour
			// 09. The three placeholders bind in this order: offset, createday cutoff, join
			// timezone.
			StringBuilder sb=new StringBuilder();
			sb.append("select left(c.logtime,13) as hour,c.serverid,count(distinct c.userid)")//新增用户数
			.append(" from ( ")//需要所有用户首次登录时间，所以内嵌套一层求最小登录时间	1		
			.append("select min(date_add(FROM_UNIXTIME(a.eventtime),interval ((?-8)*60) minute))logtime,a.serverid,a.userid")//每个用户首次登陆时间
			.append(" from realtime_activeuser a  ")//活跃用户日志表
			.append("left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.createday < ? and b.timezone = ? ")//过滤拥有历史的用户	    2			
			.append("where a.logday >= "+logDayFrom+" and a.logday <= "+logDayTo+" and a.eventtime >= "+fromTime+" and a.eventtime <= "+toTime+" ")//登陆时间大于等于fromTime且小于等于toTime	3			
			.append("and b.userid is null ")//过滤1和2有登录日志并且没有被创建过
			.append("group by a.userid,a.serverid)c ")	
			.append("group by hour,c.serverid ");
			
			ps1 = getMysqlReadStatement(sb.toString());
			ps1.setString(1, timezone);
			ps1.setString(2, day);
			ps1.setString(3, timezone);

			rs1 = ps1.executeQuery();
			
			//结果保存在map的链表中
			Map<HourAndIdBean,Integer>  resultMap = RealTimeComputeUtil.getNewUserMapByHour(rs1, day);
			

			ps2 = getMysqlStatement("insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,new_user)"+
					" values (?,?,?,?,'0','0',?)");
			

			// Deletes only rows with a serverid other than '0' and with channel and platform '0',
			// which matches exactly what the batch below writes.
			try (PreparedStatement deleteStatement = ps2.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ?"+
					" and channelid = '0' and platformid = '0' and serverid != '0' ")) {
				deleteStatement.setString(1, day);
				deleteStatement.setString(2, timezone);
				deleteStatement.executeUpdate();
			}
			
			Timestamp daytamp = new Timestamp(DateUtil.getDay(day).getTime());
			
			
			
			// Writes one row per map entry; the key supplies the hour and the serverid.
			for(Map.Entry<HourAndIdBean,Integer> e:resultMap.entrySet()){
				HourAndIdBean hourAndIdBean=e.getKey();
				Integer count=e.getValue();
				
				ps2.setTimestamp(1,daytamp);
				ps2.setString(2, timezone);
				ps2.setInt(3, hourAndIdBean.getHour());
				ps2.setString(4, hourAndIdBean.getId());
				ps2.setInt(5, count);

				ps2.addBatch();
			}
			
			ps2.executeBatch();
			ps2.getConnection().commit();
			
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());

		}finally {
			closeAllConnection(ps1, ps2,rs1);
		}
		
	
	}
	
	
	/**
	 * Needs exactly three arguments and a parseable day; otherwise it exits silently.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length==3){
			if(DateUtil.getDay(args[0])!=null){
				RealTimeNewUserByHour test = new RealTimeNewUserByHour();
				test.selectAndInsertMysql(args[0],args[1],args[2]);
			}
		}

	}

}
