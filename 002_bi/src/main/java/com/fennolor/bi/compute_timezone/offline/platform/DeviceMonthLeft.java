/*
 * Measures, per platform, how many devices created on one earlier day were active again on the run
 * day, and saves the figures to device_month_left for one timezone. The creation day is taken from
 * DateUtil.getFewDaysAgoString with an offset of -29 from startTime. A created-count query and a
 * returning-count query both go through ComputeUtil into one map. That map is then flushed as a
 * MySQL batch that first deletes the same day and timezone, so reruns overwrite rather than
 * duplicate.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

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
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMonthLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String startTime, String statementId,String timezone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", startTime, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement realtime_DayLeft = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		ResultSet resultSet2 = null;
		
		// Cohort day used by every query and by the delete. If it precedes the opened date the
		// method logs and returns before opening any statement.
		String nDaysAgoStr = DateUtil.getFewDaysAgoString(startTime, -29);
		// sql的日期不小于开测日期
		if (!DateUtil.isOpenedDate(nDaysAgoStr)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {

			// Keeps only integer text for the timezone that is concatenated into the SQL, e.g.
			// "08" becomes "8". Bad input fails with NumberFormatException.
			timezone = String.valueOf(Integer.parseInt(timezone));
			stmt = getBigDataStatement(statementId);

			// Distinct devices per platform created on the cohort day, ignoring platform 0 and any
			// row whose serverid or channel is not zero.
			String getLeftInfoSql = "select platform,count(distinct deviceid) from totalmaccreate where dt = '" + nDaysAgoStr + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform";
			resultSet = stmt.executeQuery(getLeftInfoSql);
			HashMap<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(resultSet, map);

			// Counts cohort devices that also appear in dayuseractive on startTime. For example,
			// 400 created and 120 seen gives 120 for that platform. A platform with none seen
			// returns no row.
			String sql = 
					"select a.platform,count(distinct a.deviceid) from (" +
					"select distinct platform,deviceid from totalmaccreate where dt = '" + nDaysAgoStr + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0'" +
					") as a left join (" +
					"select distinct deviceid from dayuseractive where dt = '" + startTime + "' and timezone=" + timezone + 
					") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.platform";
			resultSet2 = stmt.executeQuery(sql);
			ComputeUtil.computeLeftLoginUserNum(resultSet2, map);

			String sql_sec = "insert into device_month_left (day,timezone,platformid,devicecreatenum,logindevicenum,device_month_left) values (?,"+timezone+",?,?,?,?)";
			realtime_DayLeft = getMysqlStatement(sql_sec);
			
			// Queued first, so the old rows for this day and timezone are removed before the new
			// ones are inserted in the same executeBatch.
			realtime_DayLeft.addBatch("delete from device_month_left where day = '" + nDaysAgoStr + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
			
			// The stored day is the cohort day, not the run day.
			Timestamp day = new Timestamp(DateUtil.getDay(nDaysAgoStr).getTime());
			
			Iterator<Entry<String, UserDayLeftBean>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserDayLeftBean> e = iter.next();
				UserDayLeftBean bean = e.getValue();
				
				// One insert is queued per map entry, with the timezone already fixed in the SQL
				// text.
				realtime_DayLeft.setTimestamp(1, day);
				realtime_DayLeft.setString(2, bean.getId());
				realtime_DayLeft.setInt(3, bean.getUserCreateNum());
				realtime_DayLeft.setInt(4, bean.getLoginUserNum());
				realtime_DayLeft.setFloat(5, bean.getDayLeft());
				realtime_DayLeft.addBatch();
			}
			
			realtime_DayLeft.executeBatch();
			// A single commit on the statement's connection covers the delete and the inserts.
			realtime_DayLeft.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes the statements and result sets whether the try finished or threw.
			closeAllConnection(realtime_DayLeft, stmt, resultSet, resultSet2);
		}
	}


	/**
	 * Arguments are day, statementId and timezone. A wrong argument count, or a day that getDay
	 * cannot turn into a date, means nothing runs.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3){
			if(DateUtil.getDay(args[0]) != null)
				new DeviceMonthLeft().selectAndInsertMysql(args[0], args[1],args[2]);
		}
	}

}
