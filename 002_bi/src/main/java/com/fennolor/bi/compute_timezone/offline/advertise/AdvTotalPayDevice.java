/*
 * Rebuilds, for one day and timezone, the list of devices that paid that day, with their
 * activation attributes. One big-data query joins the day's addcash rows to device activation
 * tables in three tagged ways. The rows go into MySQL adv_totalpay_device, behind a queued delete
 * of that day and timezone. If the inherited attributionWindowPeriod is nonzero, newTypeSql then
 * repeats a similar load into adv_totalpay_device_type once per window value, reusing the same
 * big-data statement.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 激活设备的付款统计
 * 付款设备的deviceid走create表和back表
 */
public class AdvTotalPayDevice extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	public AdvTotalPayDevice() {
		super();
	}

	@Override
	public void selectAndInsertMysql(String day, String dataSourceId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, dataSourceId, timezone);
		TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mstmt = null;
        Statement sstmt = null;
        ResultSet rs = null;
        // start and end only bound the dt partitions of addcash. The eventtime bounds below narrow
        // that to the exact day in the given timezone, so two timezones pick different events for
        // the same day.
        String start = DateUtil.getFewDaysAgoString(day, -1);
        String end = DateUtil.getFewDaysAgoString(day, 1);
		long starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);//当天起始时间戳
        long endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);//当天结束时间戳
        try{
            sstmt = getBigDataStatement(dataSourceId);
	        // Tag 0 takes every paying device found in the create table since mOpenDate. Tag 1
	        // takes the device's latest back-table row in that span, picked by row_number with dt
	        // descending. Tag 2 keeps create-table matches that have no back-table row. UNION only
	        // removes rows identical in every column, so a device can appear under tag 0 and also
	        // under 1 or 2.
	        String sql = "select distinct 0, '" + day + "' as paydate, b.dt, b.platform, country, tracker, b.deviceid "
            + "from addcash a join ad_adv_totalmaccreate b on a.deviceid = b.deviceid "
            + "where a.dt >= '" + start + "' and a.dt <= '" + end + "' " 
            + "and a.eventtime >= " + starttime + " and a.eventtime <= " + endtime + " "
            + "and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' "
            + "and b.timezone = " + timezone + " "
            + "union "
            + "select distinct 1, '" + day + "' as paydate, b.dt, b.platform, country, tracker, b.deviceid "
            + "from addcash a join (select dt, platform, country, tracker, deviceid, row_number() over (partition by deviceid order by dt desc) as rn from ad_adv_totalmacback "
            + "where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " + timezone + ")b on a.deviceid = b.deviceid "
            + "where a.dt >= '" + start + "' and a.dt <= '" + end + "' " 
            + "and a.eventtime >= " + starttime + " and a.eventtime <= " + endtime + " "
            + "and rn = 1 "
            + "union "
            + "select distinct 2, '" + day + "' as paydate, b.dt, b.platform, country, tracker, b.deviceid "
            + "from addcash a join ad_adv_totalmaccreate b on a.deviceid = b.deviceid " 
            + "left join (select deviceid from ad_adv_totalmacback where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " + timezone + ")c on c.deviceid = a.deviceid "
            + "where a.dt >= '" + start + "' and a.dt <= '" + end + "' " 
            + "and a.eventtime >= " + starttime + " and a.eventtime <= " + endtime + " "
            + "and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' "
            + "and b.timezone = " + timezone + " "
            + "and c.deviceid is null";
            rs = sstmt.executeQuery(sql);

            // The timezone is spliced in as the third column and the '' literals fill unused
            // columns. INSERT IGNORE drops rows that hit an existing unique key instead of failing
            // the batch.
            sql = "insert ignore into adv_totalpay_device values (?,?," + timezone + ",?,?,?,?,?,'','',?,?,'','')";
            mstmt = getMysqlStatement(sql);
            // Queued ahead of every insert in the batch, so rerunning a day and timezone replaces
            // its rows instead of adding to them.
            mstmt.addBatch("delete from adv_totalpay_device where logdate = " + "'" + day + "' and timezone = " + timezone);
            while(rs.next()){
            	mstmt.setInt(1, rs.getInt(1));
            	mstmt.setString(2, rs.getString(2));
            	mstmt.setString(3, rs.getString(3));
            	mstmt.setString(4, rs.getString(4));
            	mstmt.setString(5, rs.getString(5));
            	mstmt.setString(6, rs.getString(6));
            	// Parameters 7 and 8 are fixed as an empty string and 0, and parameter 9 takes the
            	// deviceid from result column 7.
            	mstmt.setString(7, "");
            	mstmt.setInt(8, 0);
            	mstmt.setString(9, rs.getString(7));
            	mstmt.addBatch();
            }
            mstmt.executeBatch();
            mstmt.getConnection().commit();

            //按激活天数类型统计付款设备
            if (attributionWindowPeriod != 0)
            {
	            int[] windowPeriods = new int[] {30,1430};
	            // Each value is passed as windowPeriod and matched against activeday, giving one
	            // separate delete-and-load per value.
	            for (Integer windowPeriod : windowPeriods)
	            {
	            	// A new query on sstmt closes its previous result set, which has been fully
	            	// read by this point.
	            	newTypeSql(day, timezone, start, end, starttime, endtime, sstmt, windowPeriod);
	            }
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mstmt, sstmt, rs);
        }

	}

	/**
	 * Loads the devices paying on day into adv_totalpay_device_type for one activeday value. The
	 * day's distinct paying deviceids from addcash are joined to each device's most recent
	 * ad_adv_totalmaccreate_type row since mOpenDate, chosen by row_number over dt descending. The
	 * delete is limited to that activeday, so reloading one window leaves the other windows' rows
	 * untouched.
	 */
	public void newTypeSql(String day, String timezone, String start, String end, long starttime, long endtime,
			Statement sstmt, Integer windowPeriod)
			throws SQLException
	{
		String sql;
		ResultSet rs;
		sql = "select distinct 0,'" + day + "' as paydate, b.dt, b.platform, country, tracker, appid, '', '', "
		    + "b.serverid, b.deviceid, b.usertype, " + windowPeriod +" " 
		    + "from "
		    + "(select distinct  deviceid from addcash a where dt >= '" + start + "' and dt <= '" + end + "' "
		    + "and eventtime >= " + starttime + " and eventtime <= " + endtime + ") a "
		    + "inner join "
		    + "(select distinct dt, platform, country, tracker, deviceid, serverid, appid, usertype from (select dt, platform, country, tracker, deviceid, serverid, appid, usertype "
		    + ",row_number() over (partition by deviceid order by dt desc) as rn from ad_adv_totalmaccreate_type where dt >= '" + mOpenDate + "' and dt <= '" + day 
		    + "' and timezone = " + timezone + " and activeday = " + windowPeriod + ")a where rn = 1)b on a.deviceid = b.deviceid";
		rs = sstmt.executeQuery(sql);
		
		// Thirteen placeholders follow a literal 0, with the timezone spliced in as the fifth
		// column. serverid, usertype and windowPeriod are bound as ints from result columns 10, 12
		// and 13.
		sql = "insert ignore into adv_totalpay_device_type values (0,?,?,?,"
		        + timezone + ",?,?,?,?,?,?,?,?,?,?,'','')";
		PreparedStatement mstmt = getMysqlStatement(sql);
		mstmt.addBatch("delete from adv_totalpay_device_type where logdate = " + "'" + day + "' and timezone = "
		        + timezone + " and activeday= " + windowPeriod);
		while (rs.next())
		{
			mstmt.setInt(1, rs.getInt(1));
			mstmt.setString(2, rs.getString(2));
			mstmt.setString(3, rs.getString(3));
			mstmt.setString(4, rs.getString(4));
			mstmt.setString(5, rs.getString(5));
			mstmt.setString(6, rs.getString(6));
			mstmt.setString(7, rs.getString(7));
			mstmt.setString(8, rs.getString(8));
			mstmt.setString(9, rs.getString(9));
			mstmt.setInt(10, rs.getInt(10));
			mstmt.setString(11, rs.getString(11));
			mstmt.setInt(12, rs.getInt(12));
			mstmt.setInt(13, rs.getInt(13));
			mstmt.addBatch();
		}
		mstmt.executeBatch();
		mstmt.getConnection().commit();
	}
	
	/**
	 * Expects day, data source id and timezone, with a day for which DateUtil.getDay is not null;
	 * anything else returns without running.
	 */
	public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new AdvTotalPayDevice().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
