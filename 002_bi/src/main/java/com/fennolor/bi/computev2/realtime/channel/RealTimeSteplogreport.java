/*
 * Counts devices seen for the first time on one day, per channel and per five-minute bucket of
 * their earliest realtime_steplogreport event. The counts go into realtime_user_active_num with
 * livenum 0. A device counts when it has no totalsteplogreport row with an earlier createday in
 * the same time zone. If adid_deviceid_num is set, it must also have no matching remove_deviceid
 * row. The day's channel-level rows are deleted before the batch insert and commit.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeSteplogreport extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_user_active_num";
	
	@Override
	public void selectAndInsertMysql(String calDay,String statementId,String timeZone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", calDay, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement psInsert = null;
		PreparedStatement psSelect = null;
		ResultSet rs = null;
		
		// Truncates eventtime to a 300-second boundary (1000 becomes 900) and shifts it by
		// (timeZone − 8) hours. This ? is always bound first.
		String timeStr = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((?-8)*60) minute) as fiveMinute ";
		
		String realtimeRemoveDeviceClause = "";
		String realtimeRemoveDeviceWhereClause = "";
		
		try{
			// When adid_deviceid_num is non-null, devices in remove_deviceid from mOpenDate on
			// with devicetype 1 are excluded by the left join plus the c.deviceid is null test.
			if(null != adid_deviceid_num){
				realtimeRemoveDeviceClause = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '"+mOpenDate+"' and c.devicetype = 1 ";
				realtimeRemoveDeviceWhereClause = " and c.deviceid is null ";
			}
			
			String sql = "";
			
			String logan2Day = "";
			String logDay = null;
			// Only the non-multi-timezone case with time_zone "20" filters a single logday through
			// a ?. Every other case bounds logday by the neighbouring days and eventtime by
			// calDay's start and end in timeZone, using literals.
			if(!is_multi_timezone.equals("true") && time_zone.equals("20")){
				String loganDay = calDay.replaceAll("-", "");
				logan2Day = " logday = ? ";
				logDay = loganDay;
			}else{
				String loganDay = DateUtil.getFewDaysAgoString(calDay,-1).replaceAll("-", "");
				String loganDay2 = DateUtil.getFewDaysAgoString(calDay,1).replaceAll("-", "");
				long timestamp1 =  TimeUtil.strToTimestamp(calDay+" 00:00:00", timeZone);
				long timestamp2 =  TimeUtil.strToTimestamp(calDay+" 23:59:59", timeZone);
				logan2Day = " logday >="+loganDay+" and logday <="+loganDay2+" and eventtime >="+timestamp1+" and eventtime <="+timestamp2+" ";
			}
			sql = "select "+timeStr+", a.channelid, count(distinct a.deviceid) from"
					+" (select substring_index(group_concat(distinct channelid order by eventtime),',',1) as channelid,deviceid,min(eventtime) as eventtime from realtime_steplogreport";
			sql +=" where "+logan2Day+" group by deviceid) a left join totalsteplogreport b on a.deviceid = b.deviceid and b.createday < ? and b.timezone = ?"+realtimeRemoveDeviceClause+" where b.deviceid is null "+realtimeRemoveDeviceWhereClause+" ";
			sql +=" group by fiveMinute, a.channelid";
						
			psSelect = getMysqlReadStatement(sql);
			// Parameters bind in text order: timeZone in the select list, then the optional
			// logday, then calDay and timeZone in the join.
			int idx = 1;
			psSelect.setString(idx++, timeZone);
			if (logDay != null) {
				psSelect.setString(idx++, logDay);
			}
			psSelect.setString(idx++, calDay);
			psSelect.setString(idx, timeZone);
			rs = psSelect.executeQuery();
			
			psInsert = getMysqlStatement("insert into "+TABLE+" (day, timezone, time, serverid, channelid, platformid, activenum, livenum) values (?,?,?,'0',?,'0',?,?)");
			PreparedStatement psDelete = psInsert.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ? and serverid = '0' and platformid = '0' and channelid != '0' ");
			try {
				psDelete.setString(1, calDay);
				psDelete.setString(2, timeZone);
				psDelete.execute();
			} finally {
				psDelete.close();
			}
			Timestamp day = new Timestamp(DateUtil.getDay(calDay).getTime());
			while(rs.next()){
				psInsert.setTimestamp(1, day);
				psInsert.setString(2, timeZone);
				// Characters 11–15 of the bucket's 'yyyy-MM-dd HH:mm:ss' text are HH:mm.
				psInsert.setString(3, rs.getString(1).substring(11,16));
				// The channel column is read and bound as an int.
				psInsert.setInt(4,rs.getInt(2));
				psInsert.setInt(5,rs.getInt(3));
				psInsert.setInt(6, 0);
				psInsert.addBatch();	
			}
			
			psInsert.executeBatch();
			psInsert.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		}finally{
			closeAllConnection(psSelect, psInsert, rs);
		}
	}
	
	public static void main(String[] args) throws Exception{
		// Needs exactly three arguments and a day that DateUtil.getDay accepts; otherwise it
		// returns without doing anything.
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}

		new RealTimeSteplogreport().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
