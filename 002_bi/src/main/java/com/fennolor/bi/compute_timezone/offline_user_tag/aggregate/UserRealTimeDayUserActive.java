/*
 * Fills the tagdayuseractive Hive partition for a day and timezone in a single overwrite. It takes
 * each distinct server, platform, channel, device and user combination active that day in
 * dayuseractive, with its earliest logtime, and joins it to the user's tag values from tag
 * partitions from mOpenDate through the day.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRealTimeDayUserActive extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	

	@Override
	public void selectAndInsertMysql(String dataTime, String nasId, String timezone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", dataTime, nasId, timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		
		ResultSet result = null;
		Statement statement = null;
		try {
			statement = getBigDataStatement(nasId);
			
			// The inner join drops users with no tag row, and a user with tag rows in several
			// partitions appears once per row. Because this is an overwrite, a rerun replaces the
			// day's data.
			statement.execute("insert overwrite table tagdayuseractive partition(dt='"+dataTime+"',timezone = "+timezone+") select " +
					"B.logtime,B.serverid,B.platform,B.channel,B.deviceid,B.userid,C.tagvalue from " +
					"(select min(logtime) as logtime,serverid,platform,channel,deviceid,userid from dayuseractive " +
					"where dt = '"+dataTime+"' and timezone = "+timezone+" group by serverid,platform,channel,deviceid,userid) as B " +
					"inner join (select id,tagvalue from tag where dt >= '"+mOpenDate+"' and dt <= '"+dataTime+"') as C " +
					"on C.id = B.userid");
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(null, statement, result);
		}
	}
	

	/**
	 * 入参格式  yyyy-MM-dd clusterInfo timezone
	 */
	public static void main(String[] args) throws Exception {
		
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserRealTimeDayUserActive().selectAndInsertMysql(args[0], args[1], args[2]);
		}
			
	}
}
