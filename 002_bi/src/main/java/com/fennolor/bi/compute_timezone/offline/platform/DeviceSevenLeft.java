/*
 * Computes seven-day device retention per platform for one timezone and stores it twice, in
 * device_seven_left and realtime_mac_seven_left. The creation day is obtained from
 * DateUtil.getFewDaysAgoString with an offset of -6 from startTime. A created-count query and a
 * returning-count query on the big-data statement are merged by ComputeUtil into one map. The map
 * is then written to two separate MySQL batches, each opened by a delete of that day and timezone
 * and committed on its own.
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

public class DeviceSevenLeft extends SQLBase {
	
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
		
		// Cohort day shared by all queries and deletes. A day before the opened date makes the
		// method return before any statement is opened.
		String nDaysAgoStr = DateUtil.getFewDaysAgoString(startTime, -6);
		// sql的日期不小于开测日期
		if (!DateUtil.isOpenedDate(nDaysAgoStr)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {

			// Normalises the timezone to integer text, e.g. "08" becomes "8". Anything unparsable
			// throws NumberFormatException.
			timezone = String.valueOf(Integer.parseInt(timezone));
			stmt = getBigDataStatement(statementId);

			// Distinct devices per non-zero platform created on the cohort day, restricted to
			// serverid 0 and channel '0'.
			String getLeftInfoSql = "select platform,count(distinct deviceid) from totalmaccreate where dt = '" + nDaysAgoStr + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform";
			resultSet = stmt.executeQuery(getLeftInfoSql);
			HashMap<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(resultSet, map);

			// Keeps only cohort devices also present in dayuseractive on startTime. For example,
			// 800 created and 160 returning yields 160 for that platform. A platform with no
			// returning device produces no row.
			String sql = 
					"select a.platform,count(distinct a.deviceid) from (" +
					"select distinct platform,deviceid from totalmaccreate where dt = '" + nDaysAgoStr + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0'" +
					") as a left join (" +
					"select distinct deviceid from dayuseractive where dt = '" + startTime + "' and timezone=" + timezone + 
					") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.platform";
			resultSet2 = stmt.executeQuery(sql);
			ComputeUtil.computeLeftLoginUserNum(resultSet2, map);

			String sql_sec = "insert into device_seven_left (day,timezone,platformid,devicecreatenum,logindevicenum,device_seven_left) values (?,"+timezone+",?,?,?,?)";
			realtime_DayLeft = getMysqlStatement(sql_sec);
			
			// Placed before the inserts in the batch, so existing rows for this slice are removed
			// first.
			realtime_DayLeft.addBatch("delete from device_seven_left where day = '" + nDaysAgoStr + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
			
			// Same values as the first insert, with serverid and channelid fixed to the literal
			// '0'. The parameter positions match the first insert.
			sql_sec = "insert into realtime_mac_seven_left (day,timezone,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_seven_left) values (?,"+timezone+",'0','0',?,?,?,?)";
			realtime_mac_ten_left = getMysqlStatement(sql_sec);
			
			// Mirrors the first delete, so both tables are cleared for the same day, timezone and
			// scope.
			realtime_mac_ten_left.addBatch("delete from realtime_mac_seven_left where day = '" + nDaysAgoStr + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");
			
			// Rows are stamped with the cohort day.
			Timestamp day = new Timestamp(DateUtil.getDay(nDaysAgoStr).getTime());
			
			Iterator<Entry<String, UserDayLeftBean>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserDayLeftBean> e = iter.next();
				UserDayLeftBean bean = e.getValue();
				
				// Every entry is added to both batches with identical values.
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
			// Runs only after the first table is committed, so an error here leaves the two tables
			// out of step.
			realtime_mac_ten_left.executeBatch();
			realtime_mac_ten_left.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes all five resources on both the normal and the exception path.
			closeAllConnection(realtime_DayLeft, realtime_mac_ten_left, stmt, resultSet, resultSet2);
		}
	}


	/**
	 * Needs exactly day, statementId and timezone. Otherwise, or when getDay yields null for the
	 * day, nothing happens.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3){
			if(DateUtil.getDay(args[0]) != null)
				new DeviceSevenLeft().selectAndInsertMysql(args[0], args[1],args[2]);
		}
	}

}
