/*
 * Counts, per server and hour of the given day, devices with a record in realtime_addcash and no
 * create row in totalmaccreate before that day, and stores them in
 * realtime_new_device_addcash_device_by_hour. The query groups by an hour label and server.
 * RealTimeComputeUtil turns the result into a map keyed by HourAndIdBean. The method then deletes
 * the day's server rows for this timezone and batch-inserts the map before committing.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewDeviceAddCashDeviceByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_new_device_addcash_device_by_hour";

	/**
	 * Returns without work unless there are three arguments and the first parses as a day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeNewDeviceAddCashDeviceByHour calculator = new RealTimeNewDeviceAddCashDeviceByHour();
		calculator.selectAndInsertMysql(args[0], args[1], args[2]);
	}

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// timezone is an hour offset written into the statements below as a numeric literal
		new BigDecimal(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null;
		PreparedStatement ps1 = null;
		ResultSet rs = null;
		StringBuilder hourStr = new StringBuilder();
		StringBuilder sql = new StringBuilder();

		try {
			if (is_multi_timezone.equals("true")) {
				String mvdate = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String Dt = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// The label is the first 13 characters of the event time shifted by the timezone
				// minus 8 hours, giving yyyy-MM-dd HH; timezone 7 shifts by -60 minutes.
				hourStr.append(" left(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezone + "-8)*60) minute),13) as hour ");
				sql.append(
						" a.logday >=" + mvdate + " and a.logday <=" + Dt + " and a.eventtime >=" + start + " and a.eventtime <=" + end + " ");
			} else {
				String logday = day.replaceAll("-", "");
				// In single-timezone mode the hour comes straight from logtime with no shift.
				hourStr.append(" left(a.logtime,13) as hour ");
				sql.append(" a.logday = " + logday + " ");
			}

			StringBuilder selectSql = new StringBuilder();
			selectSql.append("select ").append(hourStr);
			// Joining create rows earlier than day and keeping b.deviceid is null leaves only
			// devices with no earlier create row on that server.
			selectSql.append(", a.serverid, count(distinct a.deviceid) from realtime_addcash a left join totalmaccreate b on a.deviceid = b.deviceid");
			selectSql.append(" and a.serverid = b.serverid and b.createday < '").append(day).append("' and b.timezone = "+timezone).append(" where ");
			selectSql.append(sql);
			// The fragment ends with a space, so "and" can follow it directly.
			selectSql.append("and b.deviceid is null group by hour,a.serverid");
									
			ps = getMysqlReadStatement(selectSql.toString());
			rs = ps.executeQuery();
			// The map holds one count per hour and server. It is built from the grouped rows by
			// RealTimeComputeUtil, with day passed along.
			Map<HourAndIdBean, Integer> newAddcashInfoMap = RealTimeComputeUtil.getNewUserAddcashUserMapByHour(rs,
					day);
			
			StringBuilder insertNewSql = new StringBuilder();
			insertNewSql.append("insert into ").append(TABLE).append(" (day,timezone,hour,serverid,channelid,platformid,new_device_addcash_device)").append(" values (?,").append(timezone).append(",?,?,'0','0',?)");
			ps1 = getMysqlStatement(insertNewSql.toString());
			
			StringBuilder delSql = new StringBuilder();
			delSql.append(
					"delete from " + TABLE + " where day = '" + day + "' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0' ");
			ps1.execute(delSql.toString());
			Timestamp currentTime = new Timestamp(DateUtil.getDay(day).getTime());
			
			Iterator<Map.Entry<HourAndIdBean, Integer>> addcashNewUserInfo = newAddcashInfoMap.entrySet().iterator();

			while (addcashNewUserInfo.hasNext()) {
				Map.Entry<HourAndIdBean, Integer> entry = addcashNewUserInfo.next();
				HourAndIdBean hourAndId = entry.getKey();
				Integer value = entry.getValue();
				ps1.setTimestamp(1, currentTime);
				// The placeholders take, in order, the day timestamp, the hour number, the server
				// id and the device count.
				ps1.setInt(2, hourAndId.getHour());
				ps1.setString(3,hourAndId.getId());
				ps1.setInt(4, value);
				ps1.addBatch();
			}
			
			ps1.executeBatch();
			ps1.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps, ps1, rs);
		}
	}
}
