package com.fennolor.bi.compute_timezone.offline_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retention of devices created 359 days before the run day, per server and tag, for every
 * server except 0, platform 0 and channel '0'.
 */
public class Device360DayLeft extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement psmt = null;
		Statement st = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		
		// An offset of -359 gives the cohort date; with day 2021-01-10 the cohort is 2020-01-17, and
		// rows are stored under 2020-01-17.
		String beforeday359 = DateUtil.getFewDaysAgoString(day,-359);
		// If the cohort date is before the open date, the method returns without touching either
		// database.
		if(!DateUtil.isOpenedDate(beforeday359)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			// Both queries share this statement, and running the second closes rs1, so rs1 is read
			// into the map first.
			st = getBigDataStatement(statementId);
			/**
			 * 获取beforeday359下,各服务器，标签的新增设备数
			 */
			rs1 = st.executeQuery("select serverid, tagvalue, count(distinct deviceid) from tagtotalmaccreate where dt = '" + beforeday359+ "' and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0' group by serverid,tagvalue");
		
	    
			Map<String, UserDayLeftBean> map  = new HashMap<String,UserDayLeftBean>();
			// Creation counts go into the map first; the login counts below are merged into the
			// same beans by server and tag.
			ComputeUtil.computeLeftUserCreateNumById(rs1, map);
			
			/**
			 * 获取beforeday359下当天存活的设备数(登录设备数)
			 */
			
			rs2 = st.executeQuery("select a.serverid,a.tagvalue,count(distinct a.deviceid) from "
					+ "(select distinct serverid, deviceid, tagvalue from tagtotalmaccreate where dt = '" + beforeday359+ "' and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0') as a "
					+ "inner join "
					+ "(select distinct serverid, deviceid from dayuseractive where dt = '"+ day + "' and timezone = "+timezone+") as b "
					+ "on a.deviceid = b.deviceid and a.serverid = b.serverid group by a.serverid ,a.tagvalue");
			// The inner join returns only groups with a device active on the run day on the same
			// server.
			ComputeUtil.computeLeftLoginUserNumById(rs2, map);
			
			// timezone is spliced into the SQL text and platformid and channelid are fixed at '0',
			// leaving six parameters.
			psmt = getMysqlStatement("insert into device_360day_left_tag (day,timezone,platformid,channelid,serverid,tagvalue,devicecreatenum,logindevicenum,device_left_rate) values (?,"+timezone+",'0','0',?,?,?,?,?)");
			
			// The delete is the first batch entry, so old rows for the cohort date are cleared
			// before the new inserts and a rerun does not duplicate them.
			psmt.addBatch("delete from device_360day_left_tag where day = '" + beforeday359 + "' and platformid ='0' and serverid != '0' and channelid ='0' and timezone = "+timezone+"");
			// Rows carry the cohort date, not the run day, so one timestamp serves the whole loop.
			Timestamp t = new Timestamp(DateUtil.getDay(beforeday359).getTime());
			for(Map.Entry<String, UserDayLeftBean> entry : map.entrySet() ){
				UserDayLeftBean bean = entry.getValue();
				String keyId = bean.getId();
				// The id is split at the first "_" only, so the tag value keeps any underscore.
				String serverId = keyId.split("_", 2)[0];
				// An id without "_" makes this index throw ArrayIndexOutOfBoundsException.
				String tagid = keyId.split("_", 2)[1];
					
				// Parameter order: day, serverid, tagvalue, devicecreatenum, logindevicenum,
				// device_left_rate.
				psmt.setTimestamp(1, t);
				psmt.setString(2, serverId);
				psmt.setString(3, tagid);
				psmt.setInt(4, bean.getUserCreateNum());
				psmt.setInt(5, bean.getLoginUserNum());
				psmt.setFloat(6, bean.getDayLeft());
				
				psmt.addBatch();
			}
			// With an empty map the batch holds only the delete, so the cohort's old rows are
			// still removed.
			psmt.executeBatch();
			// The delete and the inserts are committed together after the whole batch runs.
			psmt.getConnection().commit();
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(psmt,st,rs1,rs2);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Any other argument count, or a day for which DateUtil.getDay returns null, makes main do
		// nothing.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new Device360DayLeft().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
	
}
