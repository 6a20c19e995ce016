/*
 * Rebuilds, for one day, the hourly per-server count of paying users who had no creation row on
 * that server before that day. A read query counts distinct payers per hour and server,
 * RealTimeComputeUtil turns the rows into a map, and the day's per-server rows are deleted before
 * the map is batch-inserted with channel and platform fixed at '0' and committed. Because of that
 * delete, a rerun replaces rows instead of adding duplicates.
 */
package com.fennolor.bi.compute.realtime.server;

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
 * 新增用户注册当日付费用户数
 */
public class RealTimeNewUserAddCashUserByHour extends SQLBase {

	/**
	 * Each run rebuilds the per-server rows for one day; rows with serverid '0' or
	 * non-zero channel and platform are left alone.
	 */
	private static final Logger LOGGER=LoggerFactory.getLogger("calculate");
	private static final String TABLE="realtime_new_user_addcash_user_by_hour";
	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		
		
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		
		TimeUtil timeUtil =new TimeUtil();
		
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;

		ResultSet rs1 = null;
		
		//展示转换
		String logday=day.replaceAll("-", "");
		
		try{

					
			// A payer is counted in every hour bucket in which they recharged, so one user paying
			// in two different hours adds one to each of those rows; payers with no creation row
			// at all also pass the b.userid is null test.
			String sql =  
					"select left(a.logtime,13)as hour"+//充值时间
							", a.serverid, count(distinct a.userid)"+//新增付费用户数
							" from realtime_addcash a"+
							" left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.createday < ?"+
							" where a.logday = "+logday+
							" and b.userid is null"+
							" group by hour,a.serverid";
			
			// The one placeholder is day, for createday.
			ps1 = getMysqlReadStatement(sql);
			ps1.setString(1, day);

			rs1 = ps1.executeQuery();
			
			//结果保存在map的链表中，统计
			Map<HourAndIdBean,Integer>  resultMap = RealTimeComputeUtil.getNewUserAddcashUserMapByHour(rs1, day);
			

			ps2 = getMysqlStatement("insert into "+TABLE+" (day,hour,serverid,channelid,platformid,new_user_addcash_user)"+
					" values (?,?,?,'0','0',?)");
			

			try (PreparedStatement deleteStatement = ps2.getConnection().prepareStatement("delete from "+TABLE+" where day = ?"+
					" and channelid = '0' and platformid = '0' and serverid != '0' ")) {
				deleteStatement.setString(1, day);
				deleteStatement.executeUpdate();
			}
			
			// Every inserted row carries this same day timestamp; only the hour and server vary
			// between rows.
			Timestamp daytamp = new Timestamp(DateUtil.getDay(day).getTime());
			
			
			
			for(Map.Entry<HourAndIdBean,Integer> e:resultMap.entrySet()){
				HourAndIdBean hourAndIdBean=e.getKey();
				Integer count=e.getValue();
				
				ps2.setTimestamp(1,daytamp);
				ps2.setInt(2, hourAndIdBean.getHour());
				ps2.setString(3, hourAndIdBean.getId());
				ps2.setInt(4, count);

				ps2.addBatch();
			}
			
			ps2.executeBatch();
			// The delete was prepared on this same connection, so when auto-commit is off this
			// commit closes out both the delete and the batch together.
			ps2.getConnection().commit();
			
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());

		}finally {
			closeAllConnection(ps1, ps2,rs1);
		}
		
	
	}
	
	
	public static void main(String[] args) throws Exception {
		if(args.length==2){
			if(DateUtil.getDay(args[0])!=null){
				RealTimeNewUserAddCashUserByHour test = new RealTimeNewUserAddCashUserByHour();
				test.selectAndInsertMysql(args[0], args[1]);
			}
		}

	}

}
