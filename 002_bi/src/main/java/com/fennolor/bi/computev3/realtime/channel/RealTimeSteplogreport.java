/*
 * Counts, for one report day and timezone, the devices that appear in realtime_steplogreport for
 * the first time, grouped by five-minute slot, first channel and first platform, and rewrites
 * those counts into realtime_user_active_num. selectAndInsertMysql builds a time filter and a
 * bucket expression, and active_stepcode picks one of two query shapes. It reads through the read
 * statement and writes through one batch that starts with a delete of the day's rows. The
 * configuration fields it reads (use_database, mOpenDate, is_multi_timezone, time_zone,
 * active_stepcode) are not declared here and come from SQLBase.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeSteplogreport extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_user_active_num";
	
	public RealTimeSteplogreport() {
	}

	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Must run before any SQL is built, since timezone is concatenated into every statement
		// below.
		requireNumeric(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);
		TimeUtil tu = new TimeUtil();
		
		PreparedStatement preInsertStatement = null;
        PreparedStatement preSelectStatement = null;
        ResultSet rs = null;
        
        String sqlDs = "";
        String sqlS = "";
        
        try {
        	// Only for this one configured database, devices listed in remove_deviceid from
        	// mOpenDate onward are joined in and then excluded by the c.deviceid is null
        	// condition.
        	if(use_database.equals("use yshktw227_parquet")) {
        		sqlDs = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '" + mOpenDate + "' ";
        		sqlS = " and c.deviceid is null ";
        	}
        	
        	String timeField = "";
        	String fiveMinute = "";
        	/**
        	 * step1:查询fiveMinute, channelid, platform, activeUserNum
			 */
        	String mtSql = "";
        	String logday = "";
        	// Range form: logday partitions from the day before to the day after are scanned (a
        	// negative offset gives the earlier day), eventtime narrows them to the local day's
        	// 00:00:00–23:59:59 in the given timezone, and buckets come from eventtime. Otherwise
        	// a single logday partition is read and buckets come from logtime.
        	if(is_multi_timezone.equals("true") || !time_zone.equals("20")) {
        		String beginDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        		long minTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        		long maxTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        		timeField = " eventtime ";
        		// floor(eventtime/300)*300 rounds down to a five-minute boundary, e.g. 1000
        		// becomes 900. The result is then shifted by (timezone − 8) hours, so timezone 9
        		// adds 60 minutes and timezone 0 subtracts 480.
        		fiveMinute = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
        		logday = " logday >=" + beginDay + " and logday <=" + endDay + " and eventtime >=" + minTimestamp + " and eventtime <=" + maxTimestamp + " ";
        	}else {
        		logday = day.replaceAll("-", "");
            	timeField = " logtime ";
            	fiveMinute = " from_unixtime(floor(unix_timestamp(a.logtime)/300)*300) as fiveMinute ";
            	logday = " logday = " + logday + " ";
        	}
        	
        	// The inner query keeps one row per device, with the earliest channel and platform
        	// (the first element of the time-ordered group_concat) and its earliest time. The left
        	// join to totalsteplogreport with createday before the day keeps only devices with no
        	// earlier record in this timezone, so the count is of new devices. Channel or platform
        	// '0' is dropped.
        	if(active_stepcode.equals("")) {
        		mtSql = "select " + fiveMinute + ", a.channelid, a.platform, count(distinct a.deviceid) from (select substring_index(group_concat(distinct channelid order by " + timeField + "),',',1) as channelid, substring_index(group_concat(distinct platform order by " + timeField + "),',',1) as platform, deviceid,min(" + timeField + ") as " + timeField + " from realtime_steplogreport where " + logday + " group by deviceid) a left join totalsteplogreport b on a.deviceid = b.deviceid and b.createday < '" + day + "' and b.timezone = " + timezone + sqlDs + " where b.deviceid is null and a.channelid != '0' and a.platform != '0' " + sqlS + " "
        							+ " group by fiveMinute, a.channelid, a.platform";
        	}else {
        		// Same query limited to two step codes: active_stepcode must hold at least two
        		// comma-separated values, and only the first two are used.
        		String[] activeStepCode = active_stepcode.split(",");
        		mtSql = "select " + fiveMinute + ", a.channelid, a.platform, count(distinct a.deviceid) from (select substring_index(group_concat(distinct channelid order by " + timeField + "),',',1) as channelid, substring_index(group_concat(distinct platform order by " + timeField + "),',',1) as platform, deviceid,min(" + timeField + ") as " + timeField + " from realtime_steplogreport where " + logday + " and stepcode in (" + activeStepCode[0] + "," + activeStepCode[1] + ") group by deviceid) a left join totalsteplogreport b on a.deviceid = b.deviceid and b.createday < '" + day + "' and b.timezone = " + timezone + sqlDs + " where b.deviceid is null and a.channelid != '0' and a.platform != '0' " + sqlS + " "
								+ " group by fiveMinute, a.channelid, a.platform";
        	}
               
        	preSelectStatement = getMysqlReadStatement(mtSql);
            rs = preSelectStatement.executeQuery();
        	
            /**
             * step2:将查询到的数据插入到mysql中
     		 */
            preInsertStatement = getMysqlStatement("insert into " + TABLE + " (day, timezone, time, serverid, channelid, platformid, activenum, livenum) values (?," + timezone + ",?,0,?,?,?,?)");
			// Queued before the inserts, so a rerun for the same day and timezone replaces its
			// rows instead of adding to them. Only serverid 0 rows with nonzero channel and
			// platform, the kind this job writes, are removed.
			preInsertStatement.addBatch("delete from " + TABLE + " where day = '"+day+"' and timezone = " + timezone + " and serverid = 0 and platformid != 0 and channelid != 0");
			Timestamp sqlTime = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				preInsertStatement.setTimestamp(1, sqlTime);
				// fiveMinute comes back starting with yyyy-MM-dd HH:mm; characters 11–15 keep only
				// the clock time, e.g. "13:25".
				preInsertStatement.setString(2, rs.getString(1).substring(11, 16));
				preInsertStatement.setInt(3, rs.getInt(2));
				preInsertStatement.setInt(4, rs.getInt(3));
				preInsertStatement.setInt(5, rs.getInt(4));
				// livenum is always written as 0 by this job.
				preInsertStatement.setInt(6, 0);
				
				preInsertStatement.addBatch();
			}
			preInsertStatement.executeBatch();
			// The commit goes through the statement's own connection after the whole batch, delete
			// included, has run.
			preInsertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
			
        }
        
        finally {
        	closeAllConnection(preSelectStatement, preInsertStatement, rs);
        }
	}
	
	/**
	 * Checks only by side effect: BigDecimal throws NumberFormatException for non-numeric text,
	 * trim() throws on null, and the parsed value is discarded.
	 */
	private static void requireNumeric(String value) {
		new BigDecimal(value.trim());
	}
	
	/**
	 * Runs only with exactly three arguments (day, statementId, timezone) and a day that
	 * DateUtil.getDay can parse; otherwise it does nothing. statementId is only logged.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && null != DateUtil.getDay(args[0]) ) {
			RealTimeSteplogreport rtsr = new RealTimeSteplogreport();
			rtsr.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
	
}
