/*
 * Counts devices first seen on a local day that have no totalmaccreate row created before that
 * day, groups them into five-minute slots, and rewrites the all-server rows of realtime_new_device
 * for that day and timezone. selectAndInsertMysql builds one read query whose day filter and
 * exclusions depend on inherited flags. It then deletes the old rows, batch-inserts one row per
 * slot and commits. When realtimeDataInsertOffline is set it also stores a day total in new_device
 * through insertOfflineTable. That total is summed from the slots read or, in hourly mode, from
 * the stored table.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时表
 * 新增设备数
 */
public class RealTimeNewDevice extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_device";
	
	public RealTimeNewDevice() {}
	
	/**
     * 
     * @param day = "2015-01-10"
     * @param statementId
     * @throws Exception 
     */
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    	// Normalizes day to yyyy-MM-dd through DateUtil.getDay, so every later string comparison
    	// and dash-stripping sees that form.
    	day = new SimpleDateFormat("yyyy-MM-dd").format(DateUtil.getDay(day));
    	// Building a BigDecimal throws NumberFormatException for a non-numeric timezone, which
    	// stops the run before the value is spliced into SQL text.
    	new BigDecimal(timezone); // timezone is a numeric hour offset
    	TimeUtil tu = new TimeUtil();
        PreparedStatement pstmt = null; //write
        PreparedStatement rstmt = null;		//read
        ResultSet rs = null;
		// Rounds eventtime down to a 300-second boundary and shifts it by (timezone-8) hours; with
		// timezone 9, an eventtime of 1000 becomes bucket 900 moved forward 60 minutes.
		String fiveMinuteItem = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone
				+ "-8)*60) minute) as fiveMinute ";
        try {
        	String fromRemoveDeviceIdSql = "";
        	String filterRemoveDeviceIdSql = "";
        	// When adid_deviceid_num is set, a left join on remove_deviceid plus an is-null filter
        	// drops devices listed there with devicetype 1 on or after mOpenDate.
        	if(adid_deviceid_num != null ){
    			fromRemoveDeviceIdSql = " left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '"+mOpenDate+"' and d.devicetype = 1 ";
    			filterRemoveDeviceIdSql = " and d.deviceid is null ";
        	}
        	String filterDaySql;
        	// Multi-timezone mode scans logday values between the DateUtil -1 and +1 offsets,
        	// compared as dash-free numbers such as 20150110. It keeps only eventtimes within the
        	// local day's first and last second. Otherwise a single logday is read.
        	if(is_multi_timezone.equals("true")){
        		String sameDayBegin = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        		String sameDayEnd = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        		long beginTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
        		long endTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
        		filterDaySql = " a.logday >="+sameDayBegin+" and a.logday <="+sameDayEnd+" and a.eventtime >="+beginTimestamp+" and a.eventtime <="+endTimestamp+" ";
        	} else {
        		String formattedDay = day.replaceAll("-", "");
        		filterDaySql = " a.logday = " + formattedDay + " ";
        	}
        	
        	
			//活跃设备中去掉当天前创建的设备，得到新增设备数；按小时计算时直接使用totalmaccreate
			String selectSql = "select " + fiveMinuteItem
					+ ",count(distinct c.deviceid) from (select min(a.eventtime) as eventtime, a.deviceid "
					+ "from realtime_activeuser a left join totalmaccreate b on a.deviceid = b.deviceid and b.createday < '" + day + "' and b.timezone = " + timezone
					+ fromRemoveDeviceIdSql + " where "
					+ filterDaySql + filterRemoveDeviceIdSql + " and b.deviceid is null group by a.deviceid)c group by " + "fiveMinute";
			String trimRealTimeSql = "";
			// Hourly mode swaps in a read of totalmaccreate rows created on day inside the
			// begin|end window from ComputeUtil.computeLogtime. It also limits the later delete to
			// slots from the window's hour on, so a begin of '2015-01-10 14:00:00' gives hour 14
			// and rows before '14:00' are kept.
			if("true".equals(realtime_compute_byHour)){
				String computeDuration = ComputeUtil.computeLogtime(day, timezone);
				String beginTime = computeDuration.split("\\|")[0];
				String endTime = computeDuration.split("\\|")[1];
				selectSql = "select from_unixtime(floor(unix_timestamp(logtime)/300)*300) as "
						+ "fiveMinute, " + "count(distinct deviceid) from totalmaccreate where createday = '" + day 
						+ "' and timezone = " + timezone + " and logtime >= '" + beginTime +"' and logtime <= '" + endTime + "' group by fiveMinute";
				String hour = beginTime.split(" ")[1].split(":")[0];
				trimRealTimeSql = " and time >='"+hour+":00'";
			}
			rstmt = getMysqlReadStatement(selectSql);
			rs = rstmt.executeQuery();

            String insertSql = "insert into " + TABLE
    				+ " (day, timezone, time, serverid, channelid, platformid, new_device)"
    				+ " values (?," + timezone + ",?,?,?,?,?)";
            pstmt = getMysqlStatement(insertSql);
            
            // Removes only the all-server rows (ids '0') for day and timezone, either all of them
            // or, in hourly mode, those at or after the window hour, so a rerun replaces rows
            // rather than duplicating them.
            String deleteSql = "delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'" + trimRealTimeSql;
            pstmt.execute(deleteSql);
            
            Timestamp dayTmp = new Timestamp(DateUtil.getDay(day).getTime());
            Integer offFlineTableSum = 0;
            while(rs.next()) {
            	Integer value = rs.getInt(2);
            	// Characters 11 to 16 of a slot such as '2015-01-10 13:05:00' give '13:05'.
            	String time = rs.getString(1).substring(11,16);
            	pstmt.setTimestamp(1, dayTmp);
            	pstmt.setString(2, time);
            	pstmt.setString(3, "0");
            	pstmt.setString(4, "0");
            	pstmt.setString(5, "0");
            	pstmt.setInt(6, value);
            	pstmt.addBatch();
            	// Running total of the slots read here, used as the offline day total unless
            	// hourly mode overrides it.
            	if(realtimeDataInsertOffline){
            		offFlineTableSum += value;
            	}
            }
            pstmt.executeBatch();
            pstmt.getConnection().commit();
            
            if(realtimeDataInsertOffline){
            	// Hourly mode only read one window, so the day total is taken from the stored rows.
            	if("true".equals(realtime_compute_byHour)){
            		offFlineTableSum = sumRealTimeTable(pstmt, day, timezone);
            	}
            	insertOfflineTable(day,timezone,offFlineTableSum);
            }
            
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(rstmt, pstmt, rs);
        }
    }
    
	/**
	 * Sums new_device over the day's all-server rows on the write connection. ifnull turns an
	 * empty match into 0, and an ungrouped aggregate returns exactly one row, so next() needs no
	 * check.
	 */
	private Integer sumRealTimeTable(PreparedStatement pstmt, String day, String timezone) throws Exception {
		try (Statement stmt = pstmt.getConnection().createStatement();
				ResultSet sumRs = stmt.executeQuery("select ifnull(sum(new_device),0) from " + TABLE + " where day = '" + day
						+ "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'")) {
			sumRs.next();
			return sumRs.getInt(1);
		}
	}

	/**
	 * Replaces the day total in new_device for the all-server ids and timezone with sum, writing
	 * an empty tagvalue, then commits.
	 */
	public void insertOfflineTable(String day, String timezone, Integer sum) throws Exception {
		day = new SimpleDateFormat("yyyy-MM-dd").format(DateUtil.getDay(day));
		new BigDecimal(timezone); // timezone is a numeric hour offset
		PreparedStatement pstmt = null; // write;
		try {

			String insertSql = "insert into new_device"
					+ " (day,timezone,tagvalue,serverid,channelid,platformid,new_device)"
					+ " values (?,"+timezone+",?,?,?,?,?)";
			pstmt = getMysqlStatement(insertSql);
			pstmt.addBatch("delete from new_device where day = '"+day+"' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone);

			Timestamp dayTemp = new Timestamp(DateUtil.getDay(day).getTime());

			pstmt.setTimestamp(1, dayTemp);
			pstmt.setString(2, "");
			pstmt.setString(3, "0");
			pstmt.setString(4, "0");
			pstmt.setString(5, "0");
			pstmt.setInt(6, sum);
			pstmt.addBatch();

			pstmt.executeBatch();
			pstmt.getConnection().commit();
		} finally {
			closeAllConnection(pstmt);
		}
	}

    /**
     * @param args
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception {
    	// Needs exactly day, statementId and timezone, with a day that DateUtil can parse;
    	// otherwise it returns without doing anything, and statementId is only logged.
    	if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
        RealTimeNewDevice rtnd = new RealTimeNewDevice();
        rtnd.selectAndInsertMysql(args[0],args[1],args[2]);
    }

}
