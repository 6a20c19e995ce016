/*
 * Totals the third-party payments made on one day in one timezone by users, grouped by creation
 * day, platform, country and tracker. On the big-data source, each paying user's cashadd is summed
 * for the day, joined to the user creation table and summed again per group. The groups replace
 * that day's and timezone's rows in MySQL ad_adv_totalpaythird_tracker.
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
 * 第三方支付
 */
public class AdvTotalPayThird extends SQLBase {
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
	        // Example: user A adds 30 and 20 and user B adds 10 in the day, and both share
	        // creation day, platform, country and tracker. A's tp is 50, B's is 10, and the group
	        // row gets 60. A user matched by several distinct creation rows counts in each of
	        // those groups. A null platform becomes ''.
	        String sql = "select '" + day + "' as paydate, createday, ifnull(cast(platform as string),'') platform, country, tracker, sum(tp) as tp "
            + "from "
            + "(select userid, sum(cashadd) as tp from addcash where dt >= '" + start + "' and dt <= '" + end + "' "
            + "and eventtime >= " + starttime + " and eventtime <= " + endtime + " "
            + "and thirdpay_channel != '0' group by userid) a "
            + "inner join "
            + "(select distinct dt as createday, platform, country, tracker, userid from ad_adv_totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " + timezone + ")b "
            + "on b.userid = a.userid group by createday, platform, country, tracker";
            rs = sstmt.executeQuery(sql);

            // Plain INSERT, not IGNORE, so a duplicate key fails the batch. There are six
            // placeholders with the timezone as the third column, and tp is bound through getInt.
            sql = "insert into ad_adv_totalpaythird_tracker values (?,?," + timezone + ",?,?,?,?)";
            mstmt = getMysqlStatement(sql);
            mstmt.addBatch("delete from ad_adv_totalpaythird_tracker where logdate = " + "'" + day + "' and timezone = " + timezone);
            while(rs.next()){
            	mstmt.setString(1, rs.getString(1));
            	mstmt.setString(2, rs.getString(2));
            	mstmt.setString(3, rs.getString(3));
            	mstmt.setString(4, rs.getString(4));
            	mstmt.setString(5, rs.getString(5));
            	mstmt.setInt(6, rs.getInt(6));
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
	 * Runs only with exactly three arguments and a day for which DateUtil.getDay is not null.
	 */
	public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new AdvTotalPayThird().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
