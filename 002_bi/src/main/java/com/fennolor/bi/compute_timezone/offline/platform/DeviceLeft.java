/*
 * Builds a retention table for one run day. For each offset in days, it counts per platform the
 * devices created that many days earlier that were active in dayuseractive on the run day. Each
 * count becomes a device_left row keyed by run day, timezone, platform and creation day, with
 * serverid and channelid fixed to "0". All rows go into one MySQL batch led by a delete of the run
 * day's platform rows for the timezone, and the batch is committed once at the end.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Offsets in days back from the run day: each day from 1 to 59, then every 30 from 89 to 359,
	 * then every 60 from 419 to 719, 75 in all.
	 */
	private static final int[] days = { 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,89,119,149,179,209,239,269,299,329,359,419,479,539,599,659,719 };
	
	@Override
	public void selectAndInsertMysql(String startTime, String statementId,String timezone)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", startTime, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement realtime_user_left = null;
		Statement stmt = null;
		ResultSet resultSet2 = null;
		try {
			// Normalises the timezone to integer text, e.g. "08" becomes "8". Non-integer input
			// throws here.
			timezone = String.valueOf(Integer.parseInt(timezone));
			stmt = getBigDataStatement(statementId);;
			String sql_sec = "insert into device_left(logdate,timezone,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?,?)";
			realtime_user_left = getMysqlStatement(sql_sec);
			
			// A single delete covers every creation date for this logdate, so it is queued once,
			// before the loop, rather than once per offset.
			realtime_user_left.addBatch("delete from device_left where logdate = '" + startTime + "' and timezone = " + timezone + " and serverid='0' and channelid='0' and platformid!='0'");
			
			for(int i = 0 ;i<days.length;i++){
				
					String nDaysAgoStr = DateUtil.getFewDaysAgoString(startTime, -days[i]);
					// An offset whose creation day is before the opened date is skipped, and the
					// loop goes on with the next offset instead of exiting.
					if (DateUtil.isOpenedDate(nDaysAgoStr)) {
						StringBuilder sb = new StringBuilder();
						sb.append("select a.platform,count(distinct a.deviceid) from ");
						sb.append("(select distinct platform,deviceid from totalmaccreate where dt = '" + nDaysAgoStr + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0')a ");
						sb.append("left join (select distinct deviceid from dayuseractive where dt = '" + startTime + "' and timezone = " + timezone + ")b on a.deviceid = b.deviceid ");
						sb.append("where b.deviceid is not null group by a.platform");
						// Each offset runs its own query on the same Statement. A platform with no
						// returning devices yields no row, so no zero count is written for it.
						resultSet2 = stmt.executeQuery(sb.toString());
						while (resultSet2.next()) {
							String serverId = "0";
							String channelId = "0";
							String platformId = resultSet2.getString(1);
							int dl = resultSet2.getInt(2);
							// logdate is bound as the raw startTime string, while createdate is
							// the computed string. The timezone is bound as an int, e.g. "8"
							// becomes 8.
							realtime_user_left.setString(1, startTime);
							realtime_user_left.setInt(2, Integer.parseInt(timezone));
							realtime_user_left.setString(3, serverId);
							realtime_user_left.setString(4, channelId);
							realtime_user_left.setString(5, platformId);
							realtime_user_left.setString(6, nDaysAgoStr);
							realtime_user_left.setInt(7, dl);
							realtime_user_left.addBatch();
						}
					}
				}
			
			// All offsets are sent in one batch. An exception anywhere before this point skips the
			// commit.
			realtime_user_left.executeBatch();
			realtime_user_left.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} catch (Exception e) {
			throw e;
		} finally {
			closeAllConnection(realtime_user_left, stmt, resultSet2);
		}
	}
	

	/**
	 * Needs exactly three arguments: day, statementId, timezone. Otherwise, or when getDay returns
	 * null for the day, it exits silently.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3){
			if(DateUtil.getDay(args[0]) != null)
				new DeviceLeft().selectAndInsertMysql(args[0], args[1],args[2]);
		}
	}

}
