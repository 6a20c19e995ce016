/*
 * Replaces one day's rows in the MySQL table ad_adv_device_totalpaythird_tracker with that day's
 * totals of addcash payments whose thirdpay_channel is not '0'. A big-data query attributes each
 * device's payments to three tagged groupings read from mOpenDate through dt: 0 for created
 * devices, 1 for the latest ad_adv_totalmacback date, and 2 for created devices without such a
 * row. Every result row is copied into one prepared batch that first deletes the day's old rows,
 * and the batch is then committed.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 广告代计算表, 每日第三方支付累计充值
 */
public class AdvDeviceTotalPayThird extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement mysqlPstat = null;
		Statement statement = null;
		
		ResultSet rs = null;

		String dt_before = DateUtil.getFewDaysAgoString(dt, -1);
		
		try {
            String timeFilter;
            // With the multi-timezone flag or a time_zone other than "20", the day before through
            // the day after dt are scanned and eventtime keeps only dt in the given timezone;
            // otherwise only the dt partition is read.
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                String dt_after = DateUtil.getFewDaysAgoString(dt, 1);
                long stime = TimeUtil.strToTimestamp(dt + " 00:00:00", timezone);
                long etime = TimeUtil.strToTimestamp(dt + " 23:59:59", timezone);
                timeFilter = " dt >= '" + dt_before + "' and dt <= '" + dt_after + "' "
                        + "and eventtime >= " + stime + " and eventtime <= " + etime + " ";
            } else {
                timeFilter = " dt = '" + dt + "' ";
            }

			statement = getBigDataStatement(statementId);
			// Each branch sums cashadd per device for the day and then joins to the device groups.
			// The constant dt is returned as paydate, so every row carries its logdate. A null
			// platform becomes '0', which the copy loop reads as a number. Columns come out in the
			// order the insert placeholders expect.
			rs = statement.executeQuery("select 0, '" + dt + "' as paydate, createday, ifnull(cast(platform as string),'0') platform, country, tracker, appid, siteid, placement, sum(tp) as tp from ("
											+ "select deviceid, sum(cashadd) as tp from addcash where " 
											+ timeFilter
											+ " and thirdpay_channel != '0' "
											+ "group by deviceid) a "
										+ "inner join ("
										  + "select distinct dt as createday, platform, country, tracker, appid, siteid, placement, deviceid from ad_adv_totalmaccreate where dt >= '"
										  + mOpenDate + "' and dt <= '" + dt + "' and timezone = " + timezone + ")b on b.deviceid = a.deviceid "
										+ "group by createday, platform, country, tracker, appid, siteid, placement "

										+ "union "
										
										+ "select 1, '" + dt + "' as paydate, createdate, ifnull(cast(platform as string),'0') platform, country, tracker, appid, siteid, placement, sum(tp) as tp from ("
										+ "select deviceid, sum(cashadd) as tp from addcash where " 
										+ timeFilter
										+ " and thirdpay_channel != '0' "
										+ "group by deviceid) a "
										+ "inner join ("
										  + "select dt as createdate, platform, country, tracker, appid, siteid, placement, deviceid, row_number() over (partition by deviceid order by dt desc) as rn from ad_adv_totalmacback "
										  + "where dt >= '" + mOpenDate
										  + "' and dt <= '" + dt + "' and timezone = " + timezone + ")b on b.deviceid = a.deviceid "
										+ "where rn = 1 "
										+ "group by createdate, platform, country, tracker, appid, siteid, placement "
										
										+ "union "
										
										+ "select 2, '" + dt + "' as paydate, createdate, ifnull(cast(platform as string),'0') platform, country, tracker, appid, siteid, placement, sum(tp) as tp from ("
										+ "select deviceid, sum(cashadd) as tp from addcash where " 
										+ timeFilter
										+ " and thirdpay_channel != '0' "
										+ "group by deviceid) a "
										+ "inner join ("
										  + "select distinct dt as createdate, platform, country, tracker, appid, siteid, placement, deviceid from ad_adv_totalmaccreate where dt >= '"
										  + mOpenDate + "' and dt <= '" + dt + "' and timezone = " + timezone + ")b on b.deviceid = a.deviceid "
										+ "left join ("
										  + "select deviceid from ad_adv_totalmacback where dt >= '" + mOpenDate + "' and dt <= '" + dt + "' and timezone = " + timezone + ")c on c.deviceid = a.deviceid "
										+ "where c.deviceid is null "
										+ "group by createdate, platform, country, tracker, appid, siteid, placement");
			
			// timezone is spliced into the values list as a literal, so the ten placeholders are,
			// in order, reattributed, logdate, createdate, platformid, country, tracker, appid,
			// siteid, placement and totalpay.
			mysqlPstat = getMysqlStatement("insert into ad_adv_device_totalpaythird_tracker (reattributed, logdate, createdate, timezone, platformid, country, tracker, appid, siteid, placement, totalpay) values (?,?,?,"
					                       + timezone + ",?,?,?,?,?,?,?)");
			// The delete for this day and timezone is added to the batch before any insert, so a
			// rerun replaces the day's rows instead of duplicating them.
			mysqlPstat.addBatch("delete from ad_adv_device_totalpaythird_tracker where logdate = '" + dt + "' and timezone = " + timezone);
			
			// Each result row becomes one batched insert, with columns mapped one to one by
			// position onto the placeholders.
			while (rs.next()) {
				
				mysqlPstat.setInt(1, rs.getInt(1));
				mysqlPstat.setString(2, rs.getString(2));
				mysqlPstat.setString(3, rs.getString(3));
				mysqlPstat.setInt(4, rs.getInt(4));
				mysqlPstat.setString(5, rs.getString(5));
				mysqlPstat.setString(6, rs.getString(6));
				mysqlPstat.setString(7, rs.getString(7));
				mysqlPstat.setString(8, rs.getString(8));
				mysqlPstat.setString(9, rs.getString(9));
				mysqlPstat.setInt(10, rs.getInt(10));
				mysqlPstat.addBatch();
				
			}

			// Nothing is written until here; the delete and all inserts go as one batch, followed
			// by an explicit commit on the statement's connection.
			mysqlPstat.executeBatch();
			mysqlPstat.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
						
		} finally {		
			closeAllConnection(mysqlPstat, statement, rs);			
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		
		// Does nothing unless given exactly three arguments (day, statement id, timezone) and
		// DateUtil.getDay accepts the day.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
		    new AdvDeviceTotalPayThird().selectAndInsertMysql(args[0], args[1], args[2]);
        }
		
	}
	
}
