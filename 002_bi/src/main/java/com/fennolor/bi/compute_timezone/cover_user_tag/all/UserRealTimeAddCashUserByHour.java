/*
 * Counts distinct paying users per local hour and tag for one day. The SQL shifts eventtime by the
 * offset with hours_add and keeps the first 13 characters, the date and hour.
 * RealTimeComputeUtil.getByHour turns the result set into UserResultObj items for the given day.
 * Each item becomes one insert, queued after a delete of the day's all-level hourly rows for this
 * offset, all committed together.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes distinct paying users per local hour and tag, and replaces the stored hourly
 * rows for that day and offset.
 */
public class UserRealTimeAddCashUserByHour extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// the offset is written into the SQL text as a number
		new BigDecimal(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<UserResultObj> lis = null;
		
		// The dt range spans the neighbouring days, and the startTime and endTime bounds cut it
		// back to the local day for this offset.
		String startDate = DateUtil.getFewDaysAgoString(day, -1);
		String endDate = DateUtil.getFewDaysAgoString(day, 1);

		long startTime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);

		try {
			stmt = this.getBigDataStatement(statementId);
			// A user paying in two different hours is counted in both, so the hourly counts can
			// add up to more than the day's distinct payers.
			String bigDataSql = "select substring(cast(hours_add(from_unixtime(a.eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String),1,13) as hour,"
					+ " t.tagvalue, count(distinct a.userid) from addcash a left join tag t on a.userid = t.id " 
			+" where a.dt >= '"+startDate+"' and a.dt <= '"+endDate+"' and a.eventtime >= "+startTime+" and a.eventtime <= "+endTime+""
					+" group by hour, t.tagvalue";
			rs = stmt.executeQuery(bigDataSql);
			// The result set must be fully consumed here, before the insert statement is prepared,
			// since later rows are built only from lis.
			lis = RealTimeComputeUtil.getByHour(rs,day);
			
			pstmt = this.getMysqlStatement("insert into realtime_addcash_user_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values (?,"+timezone+",?,'0','0','0',?,?)");
			// The delete is queued ahead of the inserts, so each run overwrites that day's
			// all-level rows for this offset.
			pstmt.addBatch("delete from realtime_addcash_user_tag_by_hour where day = '" +day+"' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid = '0' ");
			
			// Every row is stamped with midnight of day. The hour comes from each UserResultObj.
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			for(UserResultObj obj:lis){
				Integer hour = obj.getHour();
	    		String tagvalue = obj.getTagvalue();
	    		Integer value = obj.getRes();
	    		pstmt.setTimestamp(1, time);
	    		// setInt unboxes hour and value, so a null from getByHour would throw
	    		// NullPointerException.
	    		pstmt.setInt(2, hour);
	    		pstmt.setString(3, tagvalue);
	    		pstmt.setInt(4, value);
	    		pstmt.addBatch();
	        }
			pstmt.executeBatch();
			pstmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }
		finally {
			closeAllConnection(pstmt, stmt, rs);
		}
	}

	public static void main(String[] args) throws Exception{
		// Runs only with exactly day, statementId and timezone, and a parseable day.
		if(args.length==3 && DateUtil.getDay(args[0])!=null){
			new UserRealTimeAddCashUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
