/*
 * Counts new devices per tag for one day at the all-level filters and writes one row per tag to
 * MySQL. The delete and inserts share one batch, so the delete runs first and a rerun replaces
 * that day's rows for the time zone.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * New devices per tag on the given day, at the all-platform, all-server, all-channel level
 * (platform 0, server 0 and channel '0').
 */
public class NewDevice extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement psmt  = null;
		Statement st = null;
		ResultSet rs = null;
		
		try {
			st = getBigDataStatement(statementId);
			/**
			 * 获取day下各标签的新增设备数
			 */
			rs = st.executeQuery("select tagvalue, count(distinct deviceid) from tagtotalmaccreate where dt = '" + day+ "' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0' group by tagvalue");
			
			// The time zone and the three all-level ids are literals in the SQL text, which leaves
			// three placeholders: day, tagvalue and count.
			psmt = getMysqlStatement("insert into new_device_tag (day,timezone,platformid,channelid,serverid,tagvalue,new_device) values (?,"+timezone+",'0','0','0',?,?)");
			
			// Queued before the inserts, this delete clears the day's earlier rows when the batch
			// executes.
			psmt.addBatch("delete from new_device_tag where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid = '0' and timezone = "+timezone+"");
			
			Timestamp t = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				// A null tag value is stored as "Unknown".
				String tagid  = rs.getString(1)==null?"Unknown":rs.getString(1);
			
				psmt.setTimestamp(1,t);
				psmt.setString(2, tagid);
				psmt.setInt(3, rs.getInt(2));
				
				psmt.addBatch();
			}
			// If the query or the batch throws, commit is skipped, and the finally block still
			// closes the statement and result set.
			psmt.executeBatch();
			psmt.getConnection().commit();
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(psmt,st,rs);
		}
	}
	
	
	public static void main(String[] args) throws Exception {
		// The job runs only with exactly three arguments and a first argument that DateUtil.getDay
		// parses to a non-null date.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new NewDevice().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
