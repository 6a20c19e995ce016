/*
 * Rebuilds, for one day and timezone, the devices that paid that day through a third-party
 * channel, with their activation attributes. The big-data query matches the day's addcash rows
 * whose thirdpay_channel is not '0' to device activation tables in three tagged ways. The results
 * replace that day's and timezone's rows in MySQL adv_totalpay_device_third.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 激活设备的第三方渠道付款统计
 * 付款设备的deviceid走create表和back表
 */
public class AdvTotalPayDeviceThird extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String dataSourceId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, dataSourceId, timezone);
		TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mstmt = null;
        Statement sstmt = null;
        ResultSet rs = null;
        // start and end only bound the dt partitions. The eventtime bounds, from the day's local
        // midnight to 23:59:59 in the given timezone, select the exact day.
        String start = DateUtil.getFewDaysAgoString(day, -1);
        String end = DateUtil.getFewDaysAgoString(day, 1);
		long starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);//当天起始时间戳
        long endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);//当天结束时间戳
        try{
            sstmt = getBigDataStatement(dataSourceId);
	        // Tag 0 covers paying devices in the create table since mOpenDate. Tag 1 covers the
	        // device's latest back-table row in that span, by row_number over dt descending. Tag 2
	        // covers create-table matches absent from the back table. The thirdpay_channel != '0'
	        // test also rejects rows whose channel is NULL, since a comparison with NULL is never
	        // true in SQL.
	        String sql = "select distinct 0, '" + day + "' as paydate, b.dt, b.platform, country, tracker, b.deviceid "
            + "from addcash a join ad_adv_totalmaccreate b on a.deviceid = b.deviceid "
            + "where a.dt >= '" + start + "' and a.dt <= '" + end + "' " 
            + "and a.eventtime >= " + starttime + " and a.eventtime <= " + endtime + " "
            + "and a.thirdpay_channel != '0' "
            + "and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' "
            + "and b.timezone = " + timezone + " "
            + "union "
            + "select distinct 1, '" + day + "' as paydate, b.dt, b.platform, country, tracker, b.deviceid "
            + "from addcash a join (select dt, platform, country, tracker, deviceid, row_number() over (partition by deviceid order by dt desc) as rn from ad_adv_totalmacback "
            + "where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " + timezone + ")b on a.deviceid = b.deviceid "
            + "where a.dt >= '" + start + "' and a.dt <= '" + end + "' " 
            + "and a.eventtime >= " + starttime + " and a.eventtime <= " + endtime + " "
            + "and a.thirdpay_channel != '0' "
            + "and rn = 1 "
            + "union "
            + "select distinct 2, '" + day + "' as paydate, b.dt, b.platform, country, tracker, b.deviceid "
            + "from addcash a join ad_adv_totalmaccreate b on a.deviceid = b.deviceid " 
            + "left join (select deviceid from ad_adv_totalmacback where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " + timezone + ")c on c.deviceid = a.deviceid "
            + "where a.dt >= '" + start + "' and a.dt <= '" + end + "' " 
            + "and a.eventtime >= " + starttime + " and a.eventtime <= " + endtime + " "
            + "and a.thirdpay_channel != '0' "
            + "and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' "
            + "and b.timezone = " + timezone + " "
            + "and c.deviceid is null";
            rs = sstmt.executeQuery(sql);

            // Eight placeholders, with the timezone spliced in as the fourth column after the tag,
            // paydate and dt. INSERT IGNORE skips rows that clash with an existing unique key.
            sql = "insert ignore into adv_totalpay_device_third values (?,?,?," + timezone + ",?,?,?,?,?)";
            mstmt = getMysqlStatement(sql);
            // Queued before the inserts, so a rerun for the same day and timezone replaces its
            // rows.
            mstmt.addBatch("delete from adv_totalpay_device_third where logdate = " + "'" + day + "' and timezone = " + timezone);
            while(rs.next()){
            	mstmt.setInt(1, rs.getInt(1));
            	mstmt.setString(2, rs.getString(2));
            	mstmt.setString(3, rs.getString(3));
            	mstmt.setString(4, rs.getString(4));
            	mstmt.setString(5, rs.getString(5));
            	mstmt.setString(6, rs.getString(6));
            	// Column 7 is stored empty, and the deviceid goes to parameter 8.
            	mstmt.setString(7, "");
            	mstmt.setString(8, rs.getString(7));
            	mstmt.addBatch();
            }
            mstmt.executeBatch();
            mstmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mstmt, sstmt, rs);
        }
	}
	
	/**
	 * Needs exactly day, data source id and timezone, with a day for which DateUtil.getDay is not
	 * null, or it returns silently.
	 */
	public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new AdvTotalPayDeviceThird().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
