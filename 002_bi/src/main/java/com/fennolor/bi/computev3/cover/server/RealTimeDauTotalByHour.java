/*
 * Replaces the per-server rows of realtime_dau_total_by_hour for one day and timezone, with one
 * count for each hour from 0 to 23. One big-data statement runs the 24 queries in turn. Their rows
 * feed one MySQL batch in which each hour's delete comes before that hour's inserts. A single
 * executeBatch and a single commit at the end write all hours.
 */
package com.fennolor.bi.computev3.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes cumulative distinct users per server up to the end of each hour of the day, from one
 * query per hour.
 */
public class RealTimeDauTotalByHour extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Zero-padding prefixes indexed by hour. Hours 0 to 9 get "0", so hour 7 builds "07:59:59",
	 * while hour 15 gets "" and builds "15:59:59". The loop reads only indexes 0 to 23.
	 */
	private static final String[] hours = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Rejects a non-numeric timezone before any connection is opened, because the value is
		// later pasted into SQL text. A null timezone is let through.
		checkTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement mysqlPs = null;
		Statement bigdataStmt = null;
		ResultSet rs = null;
		int minHour = 0;
		int maxHour = 23;
		try {
			String removeTable = "";
			String removeFilter = "";
			// When enabled, the left join plus "c.userid is null" drops users listed in
			// remove_userid_kudu with usertype 1 and dt on or after mOpenDate.
			if(remove_userid != null && remove_userid.equals("true")){
				removeTable = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
				removeFilter = " and c.userid is null ";
			}
			bigdataStmt = getBigDataStatement(statementId);
			
			Timestamp dayTs = new Timestamp(DateUtil.getDay(day).getTime());
			StringBuffer sql = new StringBuffer();
			sql.append("insert into realtime_dau_total_by_hour (day,timezone,hour,serverid,channelid,platformid,dau) values (?,");
			sql.append(timezone + ",?,?,0,0,?)");
			
			mysqlPs = getMysqlStatement(sql.toString());
			
			for (int i = minHour; i <= maxHour; i++) {
				String maxTime = day + " " + hours[i] + i + ":59:59";
				// The condition logtime <= maxTime makes each count cumulative from the start of
				// the day, so hour 23 covers the whole day.
				rs = bigdataStmt.executeQuery("select a.serverid, count(distinct a.userid) from dayuseractive a " + removeTable +" where a.dt = '" + day + "' and a.timezone = " + timezone 
						+ removeFilter + " and a.logtime <= '" + maxTime + "' group by a.serverid");
				
				StringBuffer deleteSql = new StringBuffer();
				deleteSql.append("delete from realtime_dau_total_by_hour where day = '");
				deleteSql.append(day + "' and timezone = " + timezone + " and hour = " + i + " and serverid != ");
				deleteSql.append("0 and platformid = 0 and channelid = 0");
				// Queued before this hour's inserts, so the old server rows for the hour are
				// removed first; rows with serverid 0 are not touched.
				mysqlPs.addBatch(deleteSql.toString());
				
				while(rs.next()){
					mysqlPs.setTimestamp(1, dayTs);
					mysqlPs.setInt(2, i);
					mysqlPs.setInt(3, rs.getInt(1));
					mysqlPs.setInt(4, rs.getInt(2));
					mysqlPs.addBatch();
				}
				rs.close();
			}
			mysqlPs.executeBatch();
			mysqlPs.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally {
			closeAllConnection(mysqlPs, bigdataStmt);
		}
	}
	
	/**
	 * Accepts anything BigDecimal parses, such as "8", "-5" or "5.5". Any other text throws
	 * IllegalArgumentException carrying the parse error. The value itself is left unchanged.
	 */
	private static void checkTimezone(String timezone) {
		if (timezone == null) {
			return;
		}
		try {
			new BigDecimal(timezone);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid timezone: " + timezone, e);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Does nothing unless there are exactly three arguments and the first one parses as a day.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new RealTimeDauTotalByHour().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
