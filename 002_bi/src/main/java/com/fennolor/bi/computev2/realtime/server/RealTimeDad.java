/*
 * Counts distinct devices per 5-minute slot and serverid for one day from realtime_activeuser and
 * rewrites the counts into realtime_dad. Each device is placed in the slot of its earliest event
 * on a server, and devices listed in remove_deviceid can optionally be removed. The day's server
 * rows for the timezone are then deleted, refilled by batch insert, and committed.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDad extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_dad";

	@Override
	public void selectAndInsertMysql(String day, String callId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, callId, timezone);

		TimeUtil time = new TimeUtil();

		PreparedStatement statement2 = null, statement1 = null;
		ResultSet result = null;

		String timezoneOffset = new BigDecimal(timezone).toPlainString();
		// Floors eventtime to 5 minutes, then shifts it by (timezoneOffset-8) hours; timezone 7
		// moves 00:05 back to 23:05 of the previous date.
		String fiveMinute = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" +
				timezoneOffset + "-8)*60) minute) as fiveMinute ";
		String tempTable = "";
		String tempCondition ="";

		try {
			/*            
			 * 统计每5分钟各serverid的去重deviceid数量，配置了adid_deviceid_num时过滤黑名单deviceid，group by fiveMinute,serverid;
			 * */
			if(is_multi_timezone.equals("true")){
				String tempday1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String tempday2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				tempTable = " logday >="+tempday1+" and logday <="+tempday2+" and eventtime >="+start
						+" and eventtime <="+end+" " ;
			}else{
				 tempTable = " logday = " + day.replaceAll("-", "") + " ";
			}
			// A non-null inherited adid_deviceid_num turns on an anti-join: devices found in
			// remove_deviceid with devicetype 1 and a day on or after mOpenDate match, and the is
			// NULL test discards them.
			if(adid_deviceid_num != null){
				tempCondition = " left join remove_deviceid c on a.deviceid = c.deviceid and "
						+ "c.day >= '"+mOpenDate+"' and c.devicetype = 1 "
						+ " where c.deviceid is NULL ";
			}

			// Taking min(eventtime) per device and server counts a device once per server, in the
			// slot where it first appeared that day.
			statement1 = getMysqlReadStatement("select " + fiveMinute + ", serverid, count(distinct a.deviceid) from "
					+"(select min(eventtime) as eventtime, serverid, deviceid from realtime_activeuser where "
					+ tempTable +" group by deviceid,serverid)a "
					+ tempCondition
					+ "group by fiveMinute,serverid");

			// 执行查询语句
			result = statement1.executeQuery();
			String insertSql = "insert into realtime_dad (day,timezone,time,serverid,channelid, platformid, dad) values (?,"+timezoneOffset+",?,?,0,'0',?)";
			statement2 = getMysqlStatement(insertSql);

			//删除
			String deleteSql = "delete from "+TABLE+" where day = '"+day+"' and timezone = "+timezoneOffset
					+" and channelid = '0' and platformid = '0' and serverid != '0' ";
			// The delete runs before the batch, so a rerun replaces the day's server rows instead
			// of adding to them.
			statement2.execute(deleteSql);

			Timestamp time2 = new Timestamp(DateUtil.getDay(day).getTime());
			while (result.next()) {
				statement2.setTimestamp(1, time2);
				// Characters 11 to 15 of the slot's datetime text are its HH:mm.
				statement2.setString(2, result.getString(1).substring(11, 16));
				statement2.setInt(3, result.getInt(2));
				statement2.setInt(4, result.getInt(3));

				statement2.addBatch();
			}
			statement2.executeBatch();
			statement2.getConnection().commit();

			LOGGER.info("end, useTime={}",time.getTimeAndReset());
			
		} finally {
			this.closeAllConnection(statement1, statement2, result);
		}

	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new RealTimeDad().selectAndInsertMysql(args[0], args[1], args[2]);

	}
}
