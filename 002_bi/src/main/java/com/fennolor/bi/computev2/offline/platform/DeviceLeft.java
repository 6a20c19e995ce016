/*
 * For one run day, counts per tag value and platform how many devices created on each of a fixed
 * set of earlier days are active on the run day, and stores those counts in device_left. Rows for
 * every offset collect in one batch that is executed and committed once at the end.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceLeft extends SQLBase
{
	// 日志输出文件
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * Day offsets: 1 through 59 consecutively, then 89 to 359 in steps of 30, then 419 to 719 in
	 * steps of 60, 75 entries in all.
	 */
	private static final int days[] = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,
		21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,
		41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,89,119,149,179,
		209,239,269,299,329,359,419,479,539,599,659,719};

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception
	{
	    LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
	    TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet valueUserRs = null;
		
		try
		{
			stmt = getBigDataStatement(statementId);
			
			pstmt = getMysqlStatement("insert into device_left(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?,?,?)");
			// Runs at once instead of being queued, so the run day's old rows are gone before the
			// first query.
			pstmt.execute("delete from device_left where logdate = '"+day+"' and timezone = " + timezone + " and serverid='0' and channelid='0' and platformid!='0'");
			String day_point = null;
			
			for(int i = 0;i<days.length;i++)
			{
				 day_point = DateUtil.getFewDaysAgoString(day, -days[i]);
				 // An offset whose creation day falls before the opened date is skipped on its own
				 // instead of ending the run.
				 if(!DateUtil.isOpenedDate(day_point)){
				 	continue;
				 }
				 
				 // Unlike the per-platform classes, this reads dayuseractive_view and also groups
				 // by tag value, so one offset can add several rows per platform.
				 valueUserRs = stmt.executeQuery(("select a.tagvalue, a.platform,count(distinct a.deviceid) from  "
				 	+ "(select distinct tagvalue,platform,deviceid from totalmaccreate where dt = '"+day_point+"' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0')a  "
				 	+ "left join (select distinct deviceid from dayuseractive_view where dt = '"+day+"' and timezone = " + timezone + ")b on a.deviceid = b.deviceid where b.deviceid is not null group by a.tagvalue, a.platform").toString());
				 
				while(valueUserRs.next()){
					pstmt.setString(1, day);
					// A non-numeric timezone throws NumberFormatException here, after the delete
					// has already run.
					pstmt.setInt(2, Integer.parseInt(timezone)); // timezone
					pstmt.setString(3, valueUserRs.getString(1)); // tagvalue
					pstmt.setString(4, "0");
					pstmt.setString(5, "0");
					pstmt.setString(6, valueUserRs.getString(2));
					// logdate holds the run day and createdate the creation day, so a row counts
					// devices created on createdate that are active on logdate.
					pstmt.setString(7, day_point);
					pstmt.setInt(8, valueUserRs.getInt(3));
					pstmt.addBatch();
				}
			}
			
			pstmt.executeBatch();
			pstmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally
		{
			closeAllConnection(pstmt, stmt, valueUserRs);
		}
	}

	/**
	 * 参数1： 日期 参数2： statement名字 参数3： 时区
	 * 
	 * @param args
	 *            参数个数不正确退出
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length != 3 || DateUtil.getDay(args[0]) == null)
			return;

		DeviceLeft deviceLeft = new DeviceLeft();
		deviceLeft.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
