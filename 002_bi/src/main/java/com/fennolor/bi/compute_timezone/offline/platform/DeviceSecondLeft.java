/*
 * Computes next-day device retention per platform for one timezone and writes the same figures to
 * two MySQL tables, device_second_left and realtime_mac_second_left. The creation day comes from
 * DateUtil.getFewDaysAgoString with an offset of -1 from startTime. One query gives each
 * platform's created-device count, a second gives how many of those devices appear in
 * dayuseractive on startTime, and ComputeUtil merges both into one map. Each table gets its own
 * batch, led by a delete of the same day and timezone, and each batch is committed separately.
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

public class DeviceSecondLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String startTime, String statementId,String timezone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", startTime, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement realtime_DayLeft = null;
		PreparedStatement realtime_mac_ten_left = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		ResultSet resultSet2 = null;
		
		// Cohort day. A day before the opened date ends the run here, with nothing written to
		// either table.
		String nDaysAgoStr = DateUtil.getFewDaysAgoString(startTime, -1);
		// sql的日期不小于开测日期
		if (!DateUtil.isOpenedDate(nDaysAgoStr)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {

			// Reduces the timezone to plain integer text for the SQL, e.g. "08" becomes "8".
			// Non-numeric input throws.
			timezone = String.valueOf(Integer.parseInt(timezone));
			stmt = getBigDataStatement(statementId);

			// Only serverid 0 and channel '0' rows on non-zero platforms count, with each device
			// counted once per platform.
			String getLeftInfoSql = "select platform,count(distinct deviceid) from totalmaccreate where dt = '" + nDaysAgoStr + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform";
			resultSet = stmt.executeQuery(getLeftInfoSql);
			HashMap<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(resultSet, map);

			// The left join filtered on b.deviceid not null acts as an inner join. For example,
			// 500 cohort devices of which 200 are active on startTime gives 200. Platforms with no
			// returning device are absent from this result.
			String sql = 
					"select a.platform,count(distinct a.deviceid) from (" +
					"select distinct platform,deviceid from totalmaccreate where dt = '" + nDaysAgoStr + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0'" +
					") as a left join (" +
					"select distinct deviceid from dayuseractive where dt = '" + startTime + "' and timezone=" + timezone + 
					") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.platform";
			resultSet2 = stmt.executeQuery(sql);
			ComputeUtil.computeLeftLoginUserNum(resultSet2, map);

			String sql_sec = "insert into device_second_left (day,timezone,platformid,devicecreatenum,logindevicenum,device_second_left) values (?,"+timezone+",?,?,?,?)";
			realtime_DayLeft = getMysqlStatement(sql_sec);
			
			// Queued before any insert, so it clears this day and timezone first when the batch
			// runs.
			realtime_DayLeft.addBatch("delete from device_second_left where day = '" + nDaysAgoStr + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
			
			// The second table takes the same values plus serverid and channelid written as the
			// literal '0'. Its parameters are numbered the same as the first insert.
			sql_sec = "insert into realtime_mac_second_left (day,timezone,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_second_left) values (?,"+timezone+",'0','0',?,?,?,?)";
			realtime_mac_ten_left = getMysqlStatement(sql_sec);
			
			// Uses the same day, timezone and zero-scope filter as the first delete, so both
			// tables are replaced for the same slice.
			realtime_mac_ten_left.addBatch("delete from realtime_mac_second_left where day = '" + nDaysAgoStr + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");
			
			// Rows carry the cohort day, not startTime.
			Timestamp day = new Timestamp(DateUtil.getDay(nDaysAgoStr).getTime());
			
			Iterator<Entry<String, UserDayLeftBean>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserDayLeftBean> e = iter.next();
				UserDayLeftBean bean = e.getValue();
				
				// Each entry is queued into both batches, so the two tables receive identical
				// rows.
				realtime_DayLeft.setTimestamp(1, day);
				realtime_DayLeft.setString(2, bean.getId());
				realtime_DayLeft.setInt(3, bean.getUserCreateNum());
				realtime_DayLeft.setInt(4, bean.getLoginUserNum());
				realtime_DayLeft.setFloat(5, bean.getDayLeft());
				realtime_DayLeft.addBatch();
				
				realtime_mac_ten_left.setTimestamp(1, day);
				realtime_mac_ten_left.setString(2, bean.getId());
				realtime_mac_ten_left.setInt(3, bean.getUserCreateNum());
				realtime_mac_ten_left.setInt(4, bean.getLoginUserNum());
				realtime_mac_ten_left.setFloat(5, bean.getDayLeft());
				realtime_mac_ten_left.addBatch();
				
			}
			
			realtime_DayLeft.executeBatch();
			realtime_DayLeft.getConnection().commit();
			// The first table is already committed before this batch runs, so a failure here
			// leaves the first table updated and this one not.
			realtime_mac_ten_left.executeBatch();
			realtime_mac_ten_left.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} catch (Exception e) {
			throw e;
		} finally {
			// Both prepared statements, the big-data statement and both result sets are closed on
			// every exit from the try.
			closeAllConnection(realtime_DayLeft, realtime_mac_ten_left, stmt, resultSet, resultSet2);
		}
	}


	/**
	 * Expects day, statementId and timezone. Any other count, or a day getDay returns null for,
	 * does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3){
			if(DateUtil.getDay(args[0]) != null)
				new DeviceSecondLeft().selectAndInsertMysql(args[0], args[1],args[2]);
		}
	}

}
