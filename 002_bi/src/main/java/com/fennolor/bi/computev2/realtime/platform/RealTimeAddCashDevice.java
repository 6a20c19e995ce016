/*
 * Counts, per platform and per five-minute slot of one local day, the devices whose first cash add
 * (the minimum eventtime in realtime_addcash) falls in that slot. The counts go to
 * realtime_addcash_device after that day's earlier rows are deleted. insertOfflineTable rolls the
 * day up: it sums the slot counts of realtime_addcash_user and of this class's table per platform
 * and writes one row per platform into addcash_user. Each device is counted only in its first
 * slot, so the sum over slots equals the day's distinct device count for that platform.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashDevice extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_device";
	
	@Override
	public void selectAndInsertMysql( String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// Throws NumberFormatException for a non-numeric timezone, since it is concatenated into
		// both the time expression and the SQL.
		timezone = requireNumericTimezone(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);

        PreparedStatement insertStmt = null;
        PreparedStatement prestat = null;
        ResultSet resultSet = null;
        
        // 5分钟对齐
        String timeSql =  " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
        long starttime,endtime;
        try {
        	String whereString;
			// A local day can overlap neighbouring logday partitions, so the multi-timezone filter
			// spans D-1..D+1 and bounds eventtime to the local day. The single-zone filter matches
			// one logday.
			if(is_multi_timezone.equals("true")) {
				String lastDay =  DateUtil.getFewDaysAgoString(day, -1).replaceAll( "-", "");
				String nextDay =  DateUtil.getFewDaysAgoString(day, 1).replaceAll( "-", "");
				starttime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				endtime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				whereString = " logday >="+lastDay+" and logday <="+nextDay+" and eventtime >="+starttime+" and eventtime <="+endtime+" ";

			}else {
				// Uses a separate variable, so day keeps its dashes for the delete and for
				// DateUtil.getDay below.
				String logDay = day.replaceAll( "-", "");
				whereString = " logday = "+logDay+" ";
			}
			
            // The inner query keeps the earliest eventtime per device and platform, which puts
            // each device into exactly one slot. The outer query then counts devices per slot and
            // platform.
            StringBuilder selectMysqlSql = new StringBuilder()
                    .append("select ")
                    .append(timeSql)
                    .append(", platform, count(distinct c.deviceid) ")
                    .append("from (select min(eventtime) as eventtime, ")
                    .append("platform, deviceid from realtime_addcash where ")
                    .append(whereString )
                    .append(" group by deviceid, platform")
                    .append(")c group by fiveMinute,platform");
            prestat = getMysqlReadStatement(selectMysqlSql.toString());
            resultSet = prestat.executeQuery();

            StringBuilder insertMysqlSql = new StringBuilder()
                    .append("insert into ").append(TABLE)
                    .append(" (day ,timezone, time, serverid, channelid, platformid, addcash_device) ")
                    .append("values (?,").append(timezone).append(",?,'0','0',?,?)");
            insertStmt = getMysqlStatement(insertMysqlSql.toString());
            // Removes the day's per-platform rows (platformid not '0', serverid and channelid '0')
            // for this timezone so a rerun replaces them.
            insertStmt.execute("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");

            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while(resultSet.next()) {
            	insertStmt.setTimestamp(1, ts);
            	// The bucketed value is a 'yyyy-MM-dd HH:mm:ss' text, so characters 11 to 15 give
            	// the slot label, e.g. a value ending ' 13:05:00' stores '13:05'.
            	insertStmt.setString(2, resultSet.getString(1).substring(11,16));
            	insertStmt.setString(3, resultSet.getString(2));
            	insertStmt.setInt(4, resultSet.getInt(3));
            	insertStmt.addBatch();
            }
            insertStmt.executeBatch();
            insertStmt.getConnection().commit();
        } finally{
            closeAllConnection(prestat, insertStmt,resultSet);
        }
        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
	}
	/*
	 * 插入实时统计到离线表中
	 */
	public void insertOfflineTable(String day, String timezone) throws Exception {
		// Rolls the day's realtime tables into addcash_user as one row per platformid, with
		// startday and endday both set to day.
		timezone = requireNumericTimezone(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);
		PreparedStatement insertStmt = null;
        PreparedStatement prestat = null;
        PreparedStatement prestat2 = null;
        ResultSet resultSet = null;
        ResultSet resultSet2 = null;
        try {
        	Map<String, ThreeStringAndTowIntegerBean> threeStringAndTowIntegerBeanMap = new HashMap<>();
        	// Sums the per-slot counts for each platform. Because users and devices are each
        	// counted only in their first slot, every sum is that platform's distinct total for
        	// the day.
        	prestat = getMysqlReadStatement("select platformid, sum(addcash_user) from " +
					"realtime_addcash_user where day = '" + day + "' and timezone = " + timezone + " and serverid = 0 and channelid ='0' and platformid != 0 group by platformid");
			resultSet = prestat.executeQuery();
			prestat2 =  getMysqlReadStatement("select platformid, sum(addcash_device) from " +
					"realtime_addcash_device where day = '" + day + "' and timezone = " + timezone + " and serverid = 0 and channelid ='0' and platformid != 0 group by platformid");
			resultSet2 = prestat2.executeQuery();
			// The key read here is platformid and num1 gets the user sum. The next loop puts the
			// device sum into num2 of the same bean, and computeIfAbsent still gives a platform
			// found in only one table a bean.
			while(resultSet.next()) {
				String channelID = resultSet.getString(1);
				int createNum = resultSet.getInt(2);
				ThreeStringAndTowIntegerBean threeStringAndTowIntegerBean = threeStringAndTowIntegerBeanMap.computeIfAbsent(channelID,value->new ThreeStringAndTowIntegerBean());
				threeStringAndTowIntegerBean.setNum1(createNum);
			}
			while(resultSet2.next()) {
				String channelID = resultSet2.getString(1);
				int loginNum = resultSet2.getInt(2);
				
				ThreeStringAndTowIntegerBean threeStringAndTowIntegerBean = threeStringAndTowIntegerBeanMap.computeIfAbsent(channelID,value->new ThreeStringAndTowIntegerBean());
				threeStringAndTowIntegerBean.setNum2(loginNum);
			}
			
			StringBuilder insertMysqlSql = new StringBuilder()
					.append("insert into addcash_user ")
					.append("(startday,endday,timezone,tagvalue,platformid,addcash_user,addcash_device) ")
					.append("values (?,?,").append(timezone).append(",?,?,?,?)");
			insertStmt = getMysqlStatement(insertMysqlSql.toString());
			// Deletes every non-zero platform row ending on day for this timezone, so the reinsert
			// below replaces the rollup.
			insertStmt.execute("delete from addcash_user where endday = '" + day + "' and platformid != '0' "
					+ "and timezone="+timezone);
			
			Set<Map.Entry<String, ThreeStringAndTowIntegerBean>> entrySet = threeStringAndTowIntegerBeanMap.entrySet();
			for (Map.Entry<String, ThreeStringAndTowIntegerBean> entry : entrySet) {
				insertStmt.setString(1, day);
				insertStmt.setString(2, day);
				insertStmt.setString(3, "");
				insertStmt.setString(4, entry.getKey());
				insertStmt.setInt(5, entry.getValue().getNum1());
				insertStmt.setInt(6, entry.getValue().getNum2());
				insertStmt.addBatch();
			}
			insertStmt.executeBatch();
			insertStmt.getConnection().commit();
        }finally {
        	closeAllConnection(insertStmt, prestat,prestat2,resultSet,resultSet2);
        }
	}
	/**
	 * Returns the timezone unchanged; the BigDecimal constructor only checks it. "8" or "5.5"
	 * pass, and "8a" throws NumberFormatException.
	 */
	private static String requireNumericTimezone(String timezone) {
		new BigDecimal(timezone);
		return timezone;
	}
	/**
	 * Runs only selectAndInsertMysql, and only with exactly three arguments and a day for which
	 * DateUtil.getDay is non-null; insertOfflineTable is not invoked from here.
	 */
	public static void main(String[] args) throws Exception{
		//执行时传入参数，day/statementId/timeZone
		if(args.length == 3 && DateUtil.getDay(args[0]) != null ) {
			RealTimeAddCashDevice realTimeAddCashDevice = new RealTimeAddCashDevice();
			realTimeAddCashDevice.selectAndInsertMysql( args[0], args[1], args[2]);
		} 
	}
}
