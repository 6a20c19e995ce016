/*
 * Counts distinct devices per server and five-minute slot, placing each device at its earliest
 * logtime of the day, then replaces the per-server rows of realtime_dad for that day and timezone.
 * A non-null adid_deviceid_num excludes devices listed in remove_deviceid_kudu since mOpenDate.
 * When ifornot_spark is "1", rows also carry a tag: from devicetag if ifornot_country is "true",
 * else the constant 'nation'. The delete and inserts run in one batch under one commit.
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
 * Counts devices per server by the five-minute slot of each device's first login of the day, for
 * channelid 0 and platformid 0.
 */
public class RealTimeDad extends SQLBase{
	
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
			if(adid_deviceid_num != null){
				// The left join plus the "is null" filter keeps only devices with no devicetype 1
				// entry on or after mOpenDate.
				removeTable = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '" + mOpenDate + "' and c.devicetype = 1 ";
				// Starts with "where" because it follows the outer subquery alias a, which has no
				// where clause of its own.
				removeFilter = " where c.deviceid is null ";
			}
			bigdataStmt = getBigDataStatement(statementId);
			StringBuffer sql = new StringBuffer();
			if(ifornot_spark.equals("1")){
				String tagColumn;
				String tagTabel;
				if(ifornot_country.equals("true")){
					tagColumn = " b.tagvalue as tag ";
					// The inner join drops devices with no devicetag row between mOpenDate and
					// day. A device with several tags is counted once under each tag.
					tagTabel = " inner join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b on a.deviceid = b.id ";
				}else{
					tagColumn = " 'nation' as tag ";
					tagTabel = "";
				}
				// Taking min(logtime) per tag, server and device gives the first login. Flooring
				// to 300 seconds assigns the slot, so 10:07:42 falls in 10:05:00.
				rs = bigdataStmt.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, serverid, count(distinct a.deviceid), tag from " +
											  "(select min(logtime) as logtime, " + tagColumn + ", serverid, deviceid from dayuseractive a " + tagTabel +
											  " where dt = '" + day + "' and timezone = " + timezone + "  group by tag, serverid, deviceid) a" + 
											  removeTable + removeFilter + " group by fiveMinute, serverid, tag");
				
				// Timezone is literal. The placeholders are day, slot, server, tag and count.
				sql.append("insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,tagvalue, dad) values (?,");
				sql.append(timezone + ",?,?,0,0,?,?)");
				mysqlPs = getMysqlStatement(sql.toString());
				
				//删除区服表的数据
				StringBuffer deleteSql = new StringBuffer();
				deleteSql.append("delete from realtime_dad where day = '");
				// serverid != 0 limits the delete to per-server rows; serverid 0 rows stay.
				deleteSql.append(day + "' and timezone = " + timezone + " and serverid != ");
				deleteSql.append("0 and platformid = 0 and channelid = 0");
				mysqlPs.addBatch(deleteSql.toString());
				
				Timestamp dayTs = new Timestamp(DateUtil.getDay(day).getTime());
				while(rs.next()){
					mysqlPs.setTimestamp(1, dayTs);
					// Characters 11-16 of "yyyy-MM-dd HH:mm:ss" give "HH:mm", such as "10:05".
					mysqlPs.setString(2, rs.getString(1).substring(11, 16));
					mysqlPs.setInt(3, rs.getInt(2));
					// The result has the count in column 3 and the tag in column 4, so they are
					// bound in swapped order.
					mysqlPs.setString(4, rs.getString(4));
					mysqlPs.setInt(5, rs.getInt(3));
					mysqlPs.addBatch();
				}
				mysqlPs.executeBatch();
				mysqlPs.getConnection().commit();
			}else{
				// Same slotting without a tag column, grouping only by server and device.
				rs = bigdataStmt.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, serverid, count(distinct a.deviceid) from " +
						  "(select min(logtime) as logtime, serverid, deviceid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + "  group by serverid, deviceid) a" + 
						  removeTable + removeFilter + " group by fiveMinute, serverid");
				
				sql.append("insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,dad) values (?,");
				sql.append(timezone + ",?,?,0,0,?)");
				mysqlPs = getMysqlStatement(sql.toString());
				
				//删除区服表的数据
				StringBuffer deleteSql = new StringBuffer();
				deleteSql.append("delete from realtime_dad where day = '");
				deleteSql.append(day + "' and timezone = " + timezone + " and serverid != ");
				deleteSql.append("0 and platformid = 0 and channelid = 0");
				mysqlPs.addBatch(deleteSql.toString());
				
				Timestamp dayTs = new Timestamp(DateUtil.getDay(day).getTime());
				while(rs.next()){
					mysqlPs.setTimestamp(1, dayTs);
					mysqlPs.setString(2, rs.getString(1).substring(11, 16));
					mysqlPs.setInt(3, rs.getInt(2));
					// Column 3 is the distinct device count.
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
	 * Rejects non-numeric text before any statement is opened. A null timezone is let through.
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
		// Does nothing unless it gets three arguments and a day DateUtil.getDay can parse.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new RealTimeDad().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
	
}
