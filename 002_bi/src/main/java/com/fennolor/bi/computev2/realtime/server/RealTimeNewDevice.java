/*
 * Counts, per server and five-minute slot, the devices seen for the first time on the given day,
 * and writes them to realtime_new_device. By default it takes each device's earliest event that
 * day in realtime_activeuser. Devices with an earlier create row in totalmaccreate are dropped,
 * and optionally devices listed in remove_deviceid. In by-hour mode it instead counts
 * totalmaccreate_server rows created within the window returned by ComputeUtil.computeLogtime. It
 * then deletes the day's matching rows and batch-inserts one row per slot and server.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewDevice extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_device";

	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeNewDevice calculator = new RealTimeNewDevice();
		calculator.selectAndInsertMysql(args[0], args[1], args[2]);
	}
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// timezone is an hour offset written into the statements below as a numeric literal
		new BigDecimal(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null;
		PreparedStatement ps1 = null;
		ResultSet rs = null;
		StringBuilder sb = new StringBuilder();
		// Rounds eventtime down to a multiple of 300 seconds (1000 becomes 900) and shifts it by
		// the timezone minus 8 hours, in minutes: timezone 8 adds 0 and timezone 0 subtracts 480.
		sb.append(" date_add(from_unixtime(floor(eventtime/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute ");
		
		try{
			
			StringBuilder joinStr = new StringBuilder("");
			StringBuilder whereStr = new StringBuilder("");
			// When adid_deviceid_num is set, devices in remove_deviceid with devicetype 1 and day
			// on or after mOpenDate are excluded through this anti-join.
			if(adid_deviceid_num != null){
				joinStr.append(" left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '" +mOpenDate+"' and d.devicetype = 1 ");
				whereStr.append(" and d.deviceid is null ");
			}
			
			StringBuilder sql = new StringBuilder();//在线数据
			if(is_multi_timezone.equals("true")){
				String mvdate = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String Dt = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				sql.append(" a.logday >=" + mvdate + " and a.logday <=" + Dt + " and a.eventtime >=" + start + " and a.eventtime <=" +end + " ");
			}else{
				// A separate logday variable keeps day in its dashed form for the createday
				// comparison and the delete below.
				String logday = day.replaceAll("-","");
				sql.append(" a.logday = " + logday + " ");
			}
			
			StringBuilder selectnewSQL = new StringBuilder();
			selectnewSQL.append("select ").append(sb);
			  selectnewSQL.append(",c.serverid,count(distinct c.deviceid) from (");
			  // The inner query keeps one row per device and server at its earliest eventtime, so
			  // each new device is counted once, in the slot of its first event.
			  selectnewSQL.append("select min(a.eventtime) as eventtime,a.serverid,a.deviceid from realtime_activeuser a left join totalmaccreate b on a.deviceid = b.deviceid and a.serverid = b.serverid ");
			  selectnewSQL.append("and b.createday < '").append(day).append("' and b.timezone = "+timezone).append(joinStr).append(" where ");
			  selectnewSQL.append(sql.toString()).append(" and b.deviceid is null ").append(whereStr).append(" group by a.deviceid,a.serverid");
			  selectnewSQL.append(")c group by fiveMinute,c.serverid ");
			  
			  String delWhereStr = "";

			if("true".equals(realtime_compute_byHour)){
				// computeLogtime returns "start|end"; the pipe is escaped because split takes a
				// regular expression.
				String[] logtime = ComputeUtil.computeLogtime(day, timezone).split("\\|");
				String start = logtime[0];
				String end = logtime[1];
				
				 StringBuilder selectnewSQLByHour = new StringBuilder();
				 selectnewSQLByHour.append("select from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute, serverid, count(distinct deviceid) from totalmaccreate_server where createday = '"+day+"' and timezone = "+timezone+" and logtime >= '"+start+"' and logtime <= '"+end+"' group by fiveMinute, serverid");
				 selectnewSQL = selectnewSQLByHour;
				 
				 // Takes the hour of start; a start ending in "13:00:00" gives "13". The delete
				 // then keeps rows before 13:00 and replaces only the recomputed slots.
				 String startTime = start.split(" ")[1].split(":")[0];
				 delWhereStr = " and time >='"+startTime+":00'";
			}

		ps = getMysqlReadStatement(selectnewSQL.toString());
		rs = ps.executeQuery();
		StringBuilder insertNewSQL = new StringBuilder();
		insertNewSQL.append("insert into ").append(TABLE).append(" (day, timezone, time, serverid, channelid, platformid, new_device)").append(" values (?,").append(timezone).append(",?,?,'0','0',?)");
		ps1 = getMysqlStatement(insertNewSQL.toString());
		
		StringBuilder delSql = new StringBuilder();
		delSql.append("delete from ").append(TABLE).append(" where day = '").append(day).append("'");
		delSql.append(" and timezone = ").append(timezone).append(" and channelid = '0' and platformid = '0' and serverid != '0'");
		// Without the by-hour suffix, every server row of the day for this timezone is cleared.
		delSql.append(delWhereStr);
		ps1.execute(delSql.toString());
		Timestamp currentTime = new Timestamp(DateUtil.getDay(day).getTime());
		while(rs.next()){
			ps1.setTimestamp(1, currentTime);
			// Column 1 is a datetime string like yyyy-MM-dd HH:mm:ss, so characters 11 to 15 give
			// the "HH:mm" slot label.
			ps1.setString(2, rs.getString(1).substring(11, 16));
			ps1.setString(3, rs.getString(2));
			ps1.setInt(4, rs.getInt(3));
			ps1.addBatch();
		}
		ps1.executeBatch();
		// Commits on the insert statement's connection after the delete and the batch.
		ps1.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}
		finally {
			closeAllConnection(ps, ps1, rs);
		}
	}
}
