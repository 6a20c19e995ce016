/*
 * Computes, per platform, how many devices created on one earlier day came back on the run day,
 * and stores the result in device_fourteen_left for one timezone. The creation day comes from
 * DateUtil.getFewDaysAgoString with an offset of -13 from startTime. Two queries on the big-data
 * statement fill one map keyed through ComputeUtil: the first sets each platform's created-device
 * count, the second its count of those devices found in dayuseractive on startTime. The map is
 * then written as one MySQL batch that begins with a delete for the same day and timezone, so a
 * rerun of a day replaces its rows.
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

public class DeviceFourteenLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String startTime, String statementId,String timezone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", startTime, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement realtime_DayLeft = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		ResultSet resultSet2 = null;
		
		// Cohort day for the whole run. When it is before the opened date the method returns
		// before any query, so early run days write nothing.
		String nDaysAgoStr = DateUtil.getFewDaysAgoString(startTime, -13);
		// sql的日期不小于开测日期
		if (!DateUtil.isOpenedDate(nDaysAgoStr)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {

			// Reparses the timezone so only integer text is pasted into the SQL, e.g. "08" becomes
			// "8". Non-integer input throws NumberFormatException before any statement is opened.
			timezone = String.valueOf(Integer.parseInt(timezone));
			stmt = getBigDataStatement(statementId);

			// Platform 0 is excluded and only serverid 0 and channel '0' rows are kept. Counting
			// distinct deviceid means a device listed twice counts once.
			String getLeftInfoSql = "select platform,count(distinct deviceid) from totalmaccreate where dt = '" + nDaysAgoStr + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform";
			resultSet = stmt.executeQuery(getLeftInfoSql);
			HashMap<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(resultSet, map);

			// The left join plus the not-null filter keeps only cohort devices seen on startTime.
			// For example, 1000 cohort devices on a platform of which 250 appear in dayuseractive
			// give that platform a row with 250. Platforms with no returning devices get no row
			// here.
			String sql = 
					"select a.platform,count(distinct a.deviceid) from (" +
					"select distinct platform,deviceid from totalmaccreate where dt = '" + nDaysAgoStr + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0'" +
					") as a left join (" +
					"select distinct deviceid from dayuseractive where dt = '" + startTime + "' and timezone=" + timezone + 
					") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.platform";
			resultSet2 = stmt.executeQuery(sql);
			ComputeUtil.computeLeftLoginUserNum(resultSet2, map);

			String sql_sec = "insert into device_fourteen_left (day,timezone,platformid,devicecreatenum,logindevicenum,device_fourteen_left) values (?,"+timezone+",?,?,?,?)";
			realtime_DayLeft = getMysqlStatement(sql_sec);
			
			// Queued ahead of the inserts, so executeBatch runs it first.
			realtime_DayLeft.addBatch("delete from device_fourteen_left where day = '" + nDaysAgoStr + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
			
			// Every row is stamped with the cohort day, not with startTime.
			Timestamp day = new Timestamp(DateUtil.getDay(nDaysAgoStr).getTime());
			
			Iterator<Entry<String, UserDayLeftBean>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserDayLeftBean> e = iter.next();
				UserDayLeftBean bean = e.getValue();
				
				// Parameters 1 to 5 are bound per entry. The timezone is already a literal in the
				// SQL text.
				realtime_DayLeft.setTimestamp(1, day);
				realtime_DayLeft.setString(2, bean.getId());
				realtime_DayLeft.setInt(3, bean.getUserCreateNum());
				realtime_DayLeft.setInt(4, bean.getLoginUserNum());
				realtime_DayLeft.setFloat(5, bean.getDayLeft());
				realtime_DayLeft.addBatch();
			}
			
			realtime_DayLeft.executeBatch();
			// The delete and all inserts are committed by this one call on the statement's
			// connection.
			realtime_DayLeft.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on both the success and the failure path. The early return above is outside the
			// try, so nothing is closed there.
			closeAllConnection(realtime_DayLeft, stmt, resultSet, resultSet2);
		}
	}


	/**
	 * Expects day, statementId and timezone in that order. Any other argument count, or a day for
	 * which getDay returns null, makes it return without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3){
			if(DateUtil.getDay(args[0]) != null)
				new DeviceFourteenLeft().selectAndInsertMysql(args[0], args[1],args[2]);
		}
	}

}
