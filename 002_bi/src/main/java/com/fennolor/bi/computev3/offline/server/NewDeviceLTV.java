/*
 * Computes cumulative payment figures for device cohorts: for each start day a fixed number of
 * days before day, it counts the distinct devices created on that start day that paid between the
 * start day and day, and sums their payments, per tagvalue and server. Cohort queries are built
 * and run one group at a time. Their rows are queued as inserts into new_device_ltv, with startday
 * set to the cohort day and endday set to day, after a delete of the server-level rows ending on
 * day. The batch is executed and committed once, after every group has run.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* 新增设备LTV (分平台,区服)
* 各起始日的新增设备，自起始日至当日的累计充值设备数与充值额
*
*/
public class NewDeviceLTV extends SQLBase{
	/**
	 * Number of cohort queries joined with union all into one statement; at 1, each cohort runs as
	 * its own query.
	 */
	private static final int SeqNum = 1;
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Offsets in days back from day, one cohort each: every day from 0 to 59, then 89 to 359 in
	 * steps of 30, then 419 to 719 in steps of 60, giving 76 offsets in all.
	 */
	private static final int[] days = {0,1,2,3,4,5,6,7,8,9,
			10,11,12,13,14,15,16,17,18,19,
			20,21,22,23,24,25,26,27,28,29,
			30,31,32,33,34,35,36,37,38,39,
			40,41,42,43,44,45,46,47,48,49,
			50,51,52,53,54,55,56,57,58,59,
			89,119,149,179,209,239,269,299,329,359,419,479,539,599,659,719
	};
	@Override
	public void selectAndInsertMysql(String day, String statementId, String time_Zone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, time_Zone);
		TimeUtil takeTime = new TimeUtil();
		PreparedStatement statement = null;
		Statement queryStatement = null;
		ResultSet resultSet = null;
		
		String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
		// The end of day as an epoch value for the timezone, computed once and shared as every
		// cohort's upper eventtime bound.
		long last_millsec = TimeUtil.strToTimestamp(day + " 23:59:59", time_Zone);
		try{
			queryStatement  = this.getBigDataStatement(statementId);
			statement  = this.getMysqlStatement("insert into new_device_ltv (startday,endday,timezone,tagvalue,serverid,channelid,platformid,addcash_device,cashadd) values (?,?," + time_Zone + ",?,?,'0','0',?,?)");

			// Queued before any insert; it clears every cohort row for this endday and timezone
			// with a non-zero server, whatever its startday.
			statement.addBatch("delete from new_device_ltv where endday = '"+day+"' and timezone = " + time_Zone + " and serverid != '0'");
			
			// Group count, rounded up so a partial last group still runs: 76 offsets at SeqNum 1
			// give 76 groups, and at SeqNum 10 they would give 8, the last holding 6.
			int execTimesAll = (int)Math.ceil(days.length * 1.0 / SeqNum);
			for(int countIdx = 0; countIdx < execTimesAll; ++countIdx) {
				StringBuffer innerStrBuf = new StringBuffer();
				boolean isHaveCal = false;
				for(int cnt = 0; cnt < SeqNum; ++cnt) {
					int nowIdx = countIdx * SeqNum + cnt;
					if(nowIdx >= days.length) {
						break;
					}
					
					// Cohort start day: offset 89 gives the day 89 days before day, so that
					// cohort's payments span 90 calendar days, both ends included.
					String ldate = DateUtil.getFewDaysAgoString(day, -days[nowIdx]);
					String logtimeRange = "yyyy-MM-dd HH:mm:ss";
					// A cohort day for which DateUtil.isOpenedDate is false adds no query, and a
					// group with no such day leaves isHaveCal false and is not executed.
					if(DateUtil.isOpenedDate(ldate) ) {
						isHaveCal = true;
						String dateStr = " dt >= '" + ldate +"' and dt <= '" + day + "' ";
						if(is_multi_timezone.equals("true")) {
							String last_date = DateUtil.getFewDaysAgoString(ldate, -1);
							long first_millsec = TimeUtil.strToTimestamp(ldate + " 00:00:00", time_Zone);
							// Multi-timezone: partitions from the day before ldate through
							// tomorrow are scanned, and eventtime is cut from ldate's local
							// midnight to day's last second.
							dateStr = " dt >= '" + last_date +"' and dt <= '" +tomorrow+"' and eventtime >="  + first_millsec + " and eventtime <=" +last_millsec+" ";
						}
						// The start day is selected as a literal, so each result row carries its
						// own cohort, which becomes startday.
						String sqlStr = 
							"select '"+ldate+"',b.tagvalue,a.serverid,count(distinct a.deviceid),sum(a.cashadd) " +
							"from (select serverid,deviceid,cashadd from addcash " +
							"where "+dateStr+" ) as a  "+
							"join (select tagvalue,serverid,deviceid from totalmaccreate where dt = '" + ldate + "' and timezone = " + time_Zone + " and serverid > 0) b " +
							"on a.deviceid = b.deviceid and a.serverid = b.serverid "+
							"group by b.tagvalue,a.serverid";
						
						innerStrBuf.append((cnt == 0 ? "" : " union all ")).append(sqlStr);
					}
				}
				if(isHaveCal) {
					resultSet  =queryStatement.executeQuery(innerStrBuf.toString());
					while(resultSet.next()) {
						statement.setString(1, resultSet.getString(1));
						// endday is always the run's day, the same for every cohort.
						statement.setString(2, day);
						statement.setString(3, resultSet.getString(2));
						statement.setInt(4, resultSet.getInt(3));
						statement.setLong(5, resultSet.getLong(4));
						statement.setLong(6, resultSet.getLong(5));
						statement.addBatch();
					}
				}
			}
			
			statement.executeBatch(); 
			statement.getConnection().commit();
			LOGGER.info("end, useTime={}", takeTime.getTimeAndReset());

		}finally{
			closeAllConnection(statement, queryStatement, resultSet);
		}
	}
	
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
			NewDeviceLTV pal = new NewDeviceLTV();
			pal.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
