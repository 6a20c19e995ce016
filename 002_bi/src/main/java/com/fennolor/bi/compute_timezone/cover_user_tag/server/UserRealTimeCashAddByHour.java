/*
 * Sums cash added per local hour, server and tag for one day and offset, then rewrites the
 * matching server-level hourly rows in MySQL. The big-data rows are converted by
 * RealTimeComputeUtil.getByHourById into UserResultObj items. Each item is bound into one batched
 * insert, queued after the delete, and the connection is committed at the end.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.server;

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
 * Computes cash added per local hour, server and tag, and replaces the stored hourly rows for
 * the day and offset.
 */
public class UserRealTimeCashAddByHour extends SQLBase{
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

		String startDate = DateUtil.getFewDaysAgoString(day, -1);
		String endDate = DateUtil.getFewDaysAgoString(day, 1);

		long startTime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);

		try {
			stmt = this.getBigDataStatement(statementId);
			// The hour key is eventtime shifted by the offset with hours_add, cut to its first 13
			// characters (date plus hour). Each row holds that hour's own sum, not a running
			// total, and a missing tag row yields a null tagvalue.
			String bigDataSql = "select substring(cast(hours_add(from_unixtime(a.eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String),1,13) as hour,  a.serverid, t.tagvalue, sum(a.cashadd) from addcash a left join tag t on a.userid = t.id"
					+" where a.dt >= '"+startDate+"' and a.dt <= '"+endDate+"' and a.eventtime >= "+startTime+" and a.eventtime <= "+endTime+""
					+"  group by hour, a.serverid, t.tagvalue";
			rs = stmt.executeQuery(bigDataSql);
			// Only the hour, id, tag value and result of each returned item are used for the
			// insert.
			lis = RealTimeComputeUtil.getByHourById(rs, day);

			pstmt = this.getMysqlStatement("insert into realtime_cashadd_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,cashadd) values (?,"+timezone+",?,?,'0','0',?,?)");
			// Limited to channelid and platformid '0' and serverid other than '0', so rows for
			// server '0' on the same day survive.
			pstmt.addBatch("delete from realtime_cashadd_tag_by_hour where day = '" +day+"' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0' ");

			// One day value is shared by all inserted rows.
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			for(UserResultObj obj:lis){
				Integer hour = obj.getHour();
	    		String id = obj.getId();
	    		String tagvalue = obj.getTagvalue();
	    		Integer value = obj.getRes();
	    		pstmt.setTimestamp(1, time);
	    		pstmt.setInt(2, hour);
	    		pstmt.setString(3, id);
	    		pstmt.setString(4, tagvalue);
	    		pstmt.setInt(5, value);
	    		pstmt.addBatch();
	        }
			// A failure here skips the commit; finally still releases the statements and result
			// set.
			pstmt.executeBatch();
			pstmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}
		finally {
			closeAllConnection(pstmt, stmt, rs);
		}
	}

	public static void main(String[] args) throws Exception{
		if(args.length==3 && DateUtil.getDay(args[0])!=null){
			// Exactly three arguments are required, and the first must be readable by
			// DateUtil.getDay.
			new UserRealTimeCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
