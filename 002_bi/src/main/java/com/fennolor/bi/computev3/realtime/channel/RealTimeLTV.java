/*
 * Sums, for one day and timezone, the revenue in realtime_addcash per creation day, channel and
 * platform, and rewrites those rows in realtime_ltv. One query covers users created in the 29 days
 * before mDay, grouped by their creation day; the other covers users with no creation record
 * before mDay, filed under mDay itself. Both result sets feed one write batch, which is executed
 * and committed after a delete of the day's channel rows.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeLTV extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_ltv";
	
	public static void main(String[] args) throws Exception {
		if(args.length ==3){
			String mDay = args[0];
			Date date = DateUtil.getDay(mDay);
			if (null != date) {
				new RealTimeLTV().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
	
	@Override
	public void selectAndInsertMysql(String mDay, String statementId, String maxtimezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", mDay, statementId, maxtimezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlWriteStatement = null;
		PreparedStatement mysqlReadStatement1 = null;
		PreparedStatement mysqlReadStatement2 = null;
		
		ResultSet mysqlResultSet1 = null;
		ResultSet mysqlResultSet2 = null;
		
		// With mDay as day D, sql1 covers creation days D-29 to D-1 and sql2 adds D, a window of
		// 30 creation days.
		String oneDayAgoString = DateUtil.getFewDaysAgoString(mDay, -1);
		String twentyNineDaysAgoString = DateUtil.getFewDaysAgoString(mDay, -29);
		
		try {
			String logTimeCondition;
			//多时区，需按照时间戳划分
			if (is_multi_timezone.equals("true")) {
				int intDay = 24*60*60;
	            String logdayPrevDay = DateUtil.getFewDaysAgoString(mDay, intDay/(-86400)).replaceAll("-", "");
	            String logdayNextDay = DateUtil.getFewDaysAgoString(mDay, intDay/86400).replaceAll("-", "");
	            
	            long startTimestamp = TimeUtil.strToTimestamp(mDay + " 00:00:00", maxtimezone);
	            long endTimestamp = TimeUtil.strToTimestamp(mDay + " 23:59:59", maxtimezone);
				// Spans the previous, current and next logday partitions, then trims to mDay's
				// local 00:00:00 to 23:59:59 in eventtime.
				logTimeCondition = " a.logday >=" + logdayPrevDay + " and a.logday <=" + logdayNextDay + " and a.eventtime >="
						+ startTimestamp + " and a.eventtime <=" + endTimestamp + " ";
			} else {
				String logday = mDay.replaceAll("-", "");
				logTimeCondition = " a.logday = " + logday + " ";
			}
			
			// min(createday) gives each user one creation day per channel and platform; today's
			// cash from those users is summed per createday, channel and platform, skipping
			// platform 0 and channel '0'.
			String sql1 = "select createday, channel, b.platform, sum(cashadd) from realtime_addcash a " +
					"join (select min(createday) createday, channel, platform, userid from totalusercreate where " +
					"createday>='" + twentyNineDaysAgoString + "' and createday<='" + oneDayAgoString + "'" +
					" and timezone = " + maxtimezone + " and platform != 0 and channel != '0' group by channel, platform, userid)"
					+"b on a.userid = b.userid where "
					+ logTimeCondition  +
					"group by createday, channel, b.platform order by createday, channel";
			
			// Takes each user's first channel and platform by logtime and today's total cash, then
			// keeps only users with no totalusercreate row before mDay in this timezone.
			String sql2 = "select channelid, a.platform, sum(totalcash) from " +
					"(select substring_index(group_concat(distinct channelid order by logtime),',',1) as channelid, " +
					"substring_index(group_concat(distinct platform order by logtime),',',1) as platform," +
					"userid, sum(cashadd) as totalcash from realtime_addcash a " +
					"where " + logTimeCondition +
					"group by userid)a left join totalusercreate b on a.userid = b.userid and b.createday < '" + mDay + "'"
					+" and b.timezone = " + maxtimezone + " where b.userid is null and a.channelid != '0' and a.platform != '0'"
					+" group by channelid, a.platform";
			
			mysqlReadStatement1 = this.getMysqlReadStatement(sql1);
			mysqlResultSet1 = mysqlReadStatement1.executeQuery();
			
			mysqlReadStatement2 = this.getMysqlReadStatement(sql2);
			mysqlResultSet2 = mysqlReadStatement2.executeQuery();
			
			mysqlWriteStatement = this.getMysqlStatement(
					"insert into realtime_ltv (day,timezone, serverid,channelid,platformid,createday,total_cash) values (?," + maxtimezone + ",0,?,?,?,?)");
			// Queued before the inserts, clearing this day's rows with serverid 0 and non-zero
			// channel and platform so a rerun replaces them.
			mysqlWriteStatement.addBatch(
					"delete from realtime_ltv where day = '" + mDay
							+ "' and timezone = " + maxtimezone + " and serverid = 0 and platformid != 0 and channelid != 0");
			Timestamp createdate = new Timestamp(DateUtil.getDay(mDay).getTime());
			while (mysqlResultSet1.next()) {
				
				mysqlWriteStatement.setTimestamp(1, createdate);
				mysqlWriteStatement.setInt(2, mysqlResultSet1.getInt(2));
				mysqlWriteStatement.setInt(3, mysqlResultSet1.getInt(3));
				// createday comes back as the query's date string and is written as-is.
				mysqlWriteStatement.setString(4, mysqlResultSet1.getString(1));
				mysqlWriteStatement.setInt(5, mysqlResultSet1.getInt(4));
				
				mysqlWriteStatement.addBatch();
			}
			
			while (mysqlResultSet2.next()) {
				
				mysqlWriteStatement.setTimestamp(1, createdate);
				mysqlWriteStatement.setInt(2, mysqlResultSet2.getInt(1));
				mysqlWriteStatement.setInt(3, mysqlResultSet2.getInt(2));
				// Users from sql2 have no earlier creation record, so their cash is filed under
				// mDay as the creation day.
				mysqlWriteStatement.setString(4, mDay);
				mysqlWriteStatement.setInt(5, mysqlResultSet2.getInt(3));
				
				mysqlWriteStatement.addBatch();
			}
			
			mysqlWriteStatement.executeBatch();
			mysqlWriteStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			this.closeAllConnection(mysqlReadStatement1, mysqlReadStatement2, mysqlWriteStatement, mysqlResultSet1, mysqlResultSet2);
		}
	}

}
