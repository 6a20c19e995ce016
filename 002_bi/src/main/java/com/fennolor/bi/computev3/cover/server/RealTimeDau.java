/*
 * Counts distinct users per server and five-minute slot, placing each user at their earliest
 * logtime of the day in dayuseractive, then replaces the per-server rows of realtime_dau for that
 * day and timezone. When remove_userid is "true", users with a usertype 1 entry in
 * remove_userid_kudu since mOpenDate are excluded. When ifornot_spark is "1", rows are also split
 * by dayuseractive's own tagvalue. The delete and inserts share one batch and one commit.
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
 * Counts users per server by the five-minute slot of each user's first login of the day.
 */
public class RealTimeDau extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		checkTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement mysqlPs = null;
		Statement bigdataStmt = null;
		ResultSet rs = null;
		try {
			String removeTable = "";
			String removeFilter = "";
			if(remove_userid != null && remove_userid.equals("true")){
				// The join sits inside the inner subquery, and the filter starts with "and" to
				// extend that subquery's where clause. A matched user is dropped.
				removeTable = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
				removeFilter = " and c.userid is null ";
			}
			bigdataStmt = getBigDataStatement(statementId);
			StringBuffer sql = new StringBuffer();
			if(ifornot_spark.equals("1")){
				// Grouping by server, user and tagvalue means a user seen under two tags is
				// counted in both. Flooring to 300 seconds puts 10:07:42 in the 10:05 slot.
				rs = bigdataStmt.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, serverid, tagvalue, count(distinct a.userid) from " +
						  "(select min(a.logtime) as logtime, a.serverid, a.tagvalue, a.userid from dayuseractive a" + removeTable +" where a.dt = '" + day + "' and a.timezone = " + timezone + removeFilter + " group by a.serverid, a.userid, a.tagvalue) a group by fiveMinute, serverid, tagvalue");
				// Timezone is literal. The placeholders are day, slot, server, tag and count.
				sql.append("insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?,");
				sql.append(timezone + ",?,?,0,0,?,?)");
				mysqlPs = getMysqlStatement(sql.toString());
				
				//删除区服表的数据
				StringBuffer deleteSql = new StringBuffer();
				deleteSql.append("delete from realtime_dau where day = '");
				// Only rows with serverid != 0 are removed, so serverid 0 rows are kept.
				deleteSql.append(day + "' and timezone = " + timezone + " and serverid != ");
				deleteSql.append("0 and platformid = 0 and channelid = 0");
				mysqlPs.addBatch(deleteSql.toString());
				
				Timestamp dayTs = new Timestamp(DateUtil.getDay(day).getTime());
				while(rs.next()){
					mysqlPs.setTimestamp(1, dayTs);
					// Characters 11-16 of the slot text are "HH:mm", such as "10:05".
					mysqlPs.setString(2, rs.getString(1).substring(11, 16));
					mysqlPs.setInt(3, rs.getInt(2));
					// Column 3 is the tag and column 4 the count here, the reverse of the device
					// version.
					mysqlPs.setString(4, rs.getString(3));
					mysqlPs.setInt(5, rs.getInt(4));
					mysqlPs.addBatch();
				}
				mysqlPs.executeBatch();
				mysqlPs.getConnection().commit();
				
			}else{
				// Same slotting without tags, so each user appears once per server.
				rs = bigdataStmt.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, serverid, count(distinct a.userid) from " +
						  "(select min(a.logtime) as logtime, a.serverid, a.userid from dayuseractive a " + removeTable +" where a.dt = '" + day + "' and a.timezone = " + timezone + removeFilter + " group by a.serverid, a.userid) a group by fiveMinute, serverid");
				
				sql.append("insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,dau) values (?,");
				sql.append(timezone + ",?,?,0,0,?)");
				mysqlPs = getMysqlStatement(sql.toString());
				
				//删除区服表的数据
				StringBuffer deleteSql = new StringBuffer();
				deleteSql.append("delete from realtime_dau where day = '");
				// Same delete as the tag branch.
				deleteSql.append(day + "' and timezone = " + timezone + " and serverid != ");
				deleteSql.append("0 and platformid = 0 and channelid = 0");
				mysqlPs.addBatch(deleteSql.toString());
				
				Timestamp dayTs = new Timestamp(DateUtil.getDay(day).getTime());
				while(rs.next()){
					mysqlPs.setTimestamp(1, dayTs);
					mysqlPs.setString(2, rs.getString(1).substring(11, 16));
					mysqlPs.setInt(3, rs.getInt(2));
					mysqlPs.setInt(4, rs.getInt(3));
					mysqlPs.addBatch();
				}
				mysqlPs.executeBatch();
				mysqlPs.getConnection().commit();
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally {
			closeAllConnection(mysqlPs, bigdataStmt, rs);
		}
	}
	
	/**
	 * A null timezone passes. Any other text must parse as a BigDecimal, or the job stops before
	 * any statement opens.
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
		// Requires day, statement id and timezone, with a day that DateUtil.getDay can parse.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new RealTimeDau().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
