/*
 * Writes, for one day and timezone, each user who paid that day through a third-party channel into
 * MySQL ad_adv_totalpayuserthird_tracker, with creation day, platform, country and tracker. Users
 * are matched over creation rows from mOpenDate through day. A queued delete of the day and
 * timezone precedes the inserts, so reruns replace earlier output.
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
 * 注册用户的第三方渠道付款统计
 */
public class AdvTotalPayUserThird extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String dataSourceId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, dataSourceId, timezone);
		TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mstmt = null;
        Statement sstmt = null;
        ResultSet rs = null;
        String start = DateUtil.getFewDaysAgoString(day, -1);
        String end = DateUtil.getFewDaysAgoString(day, 1);
		long starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);//当天起始时间戳
        long endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);//当天结束时间戳
        try{
            sstmt = getBigDataStatement(dataSourceId);
	        // thirdpay_channel != '0' also drops payments with a NULL channel. DISTINCT leaves one
	        // row per user and creation attributes, however many qualifying payments there were.
	        String sql = "select distinct '" + day + "' as paydate, b.DT, b.platform, country, tracker, b.userid from addcash a join ad_adv_totalusercreate b on a.userid = b.userid "
            + "where a.dt >= '" + start + "' and a.dt <= '" + end + "' " 
            + "and a.eventtime >= " + starttime + " and a.eventtime <= " + endtime + " "
            + "and a.thirdpay_channel != '0' "
            + "and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' "
            + "and b.timezone = " + timezone;
            rs = sstmt.executeQuery(sql);

            // Six placeholders with the timezone spliced in as the third column; INSERT IGNORE
            // skips unique-key clashes.
            sql = "insert ignore into ad_adv_totalpayuserthird_tracker values (?,?," + timezone + ",?,?,?,?)";
            mstmt = getMysqlStatement(sql);
            mstmt.addBatch("delete from ad_adv_totalpayuserthird_tracker where logdate = " + "'" + day + "' and timezone = " + timezone);
            while(rs.next()){
            	mstmt.setString(1, rs.getString(1));
            	mstmt.setString(2, rs.getString(2));
            	mstmt.setString(3, rs.getString(3));
            	mstmt.setString(4, rs.getString(4));
            	mstmt.setString(5, rs.getString(5));
            	mstmt.setString(6, rs.getString(6));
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
	 * Needs day, data source id and timezone, with a day for which DateUtil.getDay is not null, or
	 * it returns.
	 */
	public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new AdvTotalPayUserThird().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
