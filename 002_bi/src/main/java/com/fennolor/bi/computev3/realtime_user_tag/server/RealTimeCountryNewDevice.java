/*
 * Counts, for one day and timezone, the distinct tagged devices active on each server that have no
 * earlier creation record, and upserts those counts per server and tag into
 * realtime_new_device_tag. main checks the arguments, then selectAndInsertMysql checks the
 * timezone, builds one read query from the inherited settings, copies each result row into a
 * batched insert and commits once. Every row for a server carries the same time, the server's
 * latest five-minute slot of activity for the day.
 */
package com.fennolor.bi.computev3.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewDevice extends SQLBase {
	/**
	 * Named "calculate" rather than after the class, the same name every job in this package logs
	 * under.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_device_tag";
	/**
	 * Rejects a timezone that BigDecimal cannot parse, such as "8h", before it is spliced into the
	 * SQL text; a null timezone returns without any check.
	 */
	private static void requireNumber(String value) {
		if (value == null) {
			return;
		}
		try {
			new BigDecimal(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("timezone must be numeric: " + value, e);
		}
	}
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		requireNumber(timezone);

		TimeUtil timeUtil=new TimeUtil();
		PreparedStatement preparedStatement=null;
		PreparedStatement statement=null;
		ResultSet rs=null;
		try {
			String join="";
			String where="";
			// When the inherited adid_deviceid_num setting is present, devices listed in
			// remove_deviceid with devicetype 1 on or after mOpenDate are dropped: the left join
			// plus the is-null test keeps only devices with no such row.
			if(adid_deviceid_num!=null){
				join=" left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '"+mOpenDate+"' and d.devicetype = 1 ";
				where=" and d.deviceid is null ";
			}
			String time_column,time_where;
			if(is_multi_timezone.equals("true")) {
				// The logday range runs from the day before to the day after, since a local day in
				// another timezone can straddle two stored logdays; the eventtime bounds then
				// narrow it to the requested day.
				String leftLogday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String rightLogday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

				// Rounds the server's latest eventtime down to a 300-second slot (eventtime 1000
				// becomes 900) and shifts it by (timezone-8) hours; timezone 0 gives an interval
				// of -480 minutes.
				time_column=" date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute ";
				time_where=" a.logday >="+leftLogday+" and a.logday <="+rightLogday+" and a.eventtime >="+startTime+" and a.eventtime <="+endTime+" ";
			}else {
				String logday = day.replaceAll("-", "");
				time_column=" from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
				time_where=" a.logday = "+logday+" ";
			}
			// The inner part counts distinct tagged devices per server and tag that have no
			// totalmaccreate row from mOpenDate up to the day before, in this timezone; the outer
			// join attaches each server's fiveMinute value.
			String sql="select b.fiveMinute, a.serverid, a.tagvalue, a.nums from (select b.tagvalue, a.serverid,count(distinct a.deviceid) as nums from realtime_activeuser a force index(activeuser_logday_index) inner join realtime_deviceid_tag b on a.deviceid = b.deviceid left join totalmaccreate c on a.deviceid = c.deviceid and a.serverid = c.serverid and c.createday >='"+mOpenDate+"' and c.createday <'"+day+"' and c.timezone = "+timezone+join+" where "+time_where+where+" and c.deviceid is null group by a.serverid, b.tagvalue)a inner join (select serverid, "+time_column+" from realtime_activeuser a force index(activeuser_logday_index) where "+time_where+" group by serverid)b on a.serverid = b.serverid";
			statement=getMysqlReadStatement(sql);
			rs=statement.executeQuery();
			// The timezone is written into the SQL text; when a row collides with an existing key,
			// only new_device is replaced.
			preparedStatement=getMysqlStatement("insert into realtime_new_device_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,new_device) values (?,"+timezone+",?,?,'0','0',?,?)ON DUPLICATE KEY UPDATE new_device=VALUES(new_device)");
			Timestamp logDay = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
				preparedStatement.setTimestamp(1,logDay) ;
				// Keeps characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" value, which is the HH:mm
				// of the slot.
				preparedStatement.setString(2,rs.getString(1).substring(11,16));
				preparedStatement.setString(3 ,rs.getString(2));
				// Devices whose tag value is null are stored under "Unknown".
				preparedStatement.setString(4 ,rs.getString(3)==null?"Unknown" :rs.getString(3));
				preparedStatement.setInt(5, rs.getInt(4));
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(statement, preparedStatement, rs);
		}

	}
	//arg[0] 日期
	//arg[1] statementId
	//arg[2] timezone
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			return;
		}
		String day = args[0];
		// An unparsable day ends the run silently, with no query issued.
		if (DateUtil.getDay(day) == null) {
			return;
		}

		new RealTimeCountryNewDevice().selectAndInsertMysql(day, args[1], args[2]);
		
	}
}
