/*
 * Writes, for one day and timezone, the users who paid that day with their acquisition attributes
 * into MySQL, in one of two layouts picked by the inherited tracker field. With "true" it joins
 * addcash to ad_adv_totalusercreate over every creation day since mOpenDate and fills
 * ad_adv_totalpayuser_tracker. Otherwise it reads the single day partition of
 * bi_ad_adv_totalusercreate, with network, campaign, ad group and creative names, and fills
 * ad_adv_totalpayuser. Both paths queue a delete of the day and timezone before the inserts.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 付款用户的信息，非tracker模式下会过滤渠道名称中的表情符
 */
public class AdvTotalPayUser extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	public AdvTotalPayUser() {
		super();
	}

	@Override
	public void selectAndInsertMysql(String day, String dataSourceId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, dataSourceId, timezone);
		TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mstmt = null;
        Statement sstmt = null;
        ResultSet rs = null;
        // start and end only bound the addcash dt partitions; eventtime limits the rows to the
        // day's local-time span in the given timezone.
        String start = DateUtil.getFewDaysAgoString(day, -1);
        String end = DateUtil.getFewDaysAgoString(day, 1);
		long starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);//当天起始时间戳
        long endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);//当天结束时间戳
        String sql;
        try{
        	if (tracker.equals("true"))
        	{
	            sstmt = getBigDataStatement(dataSourceId);
		        // DISTINCT keeps one row per user and creation attributes, however many payments
		        // the user made that day.
		        sql = "select distinct '" + day + "' as paydate, b.dt, b.platform, country, tracker, b.userid from addcash a join ad_adv_totalusercreate b on a.userid = b.userid "
	            + "where a.dt >= '" + start + "' and a.dt <= '" + end + "' " 
	            + "and a.eventtime >= " + starttime + " and a.eventtime <= " + endtime + " "
	            + "and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' "
	            + "and b.timezone = " + timezone;
	            rs = sstmt.executeQuery(sql);	
	            // Eight placeholders with the timezone as the third column. Parameters 6 and 7 are
	            // fixed to '' and 0, and INSERT IGNORE skips rows that clash with a unique key.
	            sql = "insert ignore into ad_adv_totalpayuser_tracker values (?,?," + timezone + ",?,?,?,?,?,?,'','','','')";
	            mstmt = getMysqlStatement(sql);
	            mstmt.addBatch("delete from ad_adv_totalpayuser_tracker where logdate = " + "'" + day + "' and timezone = " + timezone);
	            while(rs.next()){
	            	mstmt.setString(1, rs.getString(1));
	            	mstmt.setString(2, rs.getString(2));
	            	mstmt.setString(3, rs.getString(3));
	            	mstmt.setString(4, rs.getString(4));
	            	mstmt.setString(5, rs.getString(5));
	            	mstmt.setString(6, "");
	            	mstmt.setInt(7, 0);
	            	mstmt.setString(8, rs.getString(6));
	            	mstmt.addBatch();
	            }
	            mstmt.executeBatch();
	            mstmt.getConnection().commit();	            
        	} else {
	            sstmt = getBigDataStatement(dataSourceId);
		        // Unlike the tracker branch, b.dt must equal day, so only creation rows in that
		        // day's partition are matched, and the creation date is read from createday rather
		        // than dt.
		        sql = "select distinct '" + day + "' as paydate, b.createday, b.platform, country, networkname, campaignname, adgroup, creativename, b.userid from addcash a join bi_ad_adv_totalusercreate b on a.userid = b.userid "
			            + "where a.dt >= '" + start + "' and a.dt <= '" + end + "' " 
			            + "and a.eventtime >= " + starttime + " and a.eventtime <= " + endtime + " "
			            + "and b.dt = " + "'" + day + "' "
			            + "and b.timezone = " + timezone;
	            rs = sstmt.executeQuery(sql);	
	            sql = "insert ignore into ad_adv_totalpayuser values (?,?," + timezone + ",?,?,?,?,?,?,?)";
	            mstmt = getMysqlStatement(sql);
	            mstmt.addBatch("delete from ad_adv_totalpayuser where logdate = " + "'" + day + "' and timezone = " + timezone);
	            while(rs.next()){
	            	mstmt.setString(1, rs.getString(1));
	            	mstmt.setString(2, rs.getString(2));
	            	mstmt.setString(3, rs.getString(3));
	            	mstmt.setString(4, rs.getString(4));
	            	// The four name columns pass through StringUtil.filterEmoji before binding;
	            	// platform, country and userid are stored as read.
	            	mstmt.setString(5, StringUtil.filterEmoji(rs.getString(5), null));
	            	mstmt.setString(6, StringUtil.filterEmoji(rs.getString(6), null));
	            	mstmt.setString(7, StringUtil.filterEmoji(rs.getString(7), null));
	            	mstmt.setString(8, StringUtil.filterEmoji(rs.getString(8), null));
	            	mstmt.setString(9, rs.getString(9));
	            	mstmt.addBatch();
	            }
	            mstmt.executeBatch();
	            mstmt.getConnection().commit();
        	}
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mstmt, sstmt, rs);
        }
	}
	
	/**
	 * Returns without running unless given day, data source id and timezone, with a day for which
	 * DateUtil.getDay is not null.
	 */
	public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new AdvTotalPayUser().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
