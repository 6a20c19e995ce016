/*
 * Counts, for one day and timezone, how many newly created devices paid and how much they paid,
 * per tagvalue and server, and rewrites those rows in new_device_addcash_device. The method builds
 * the addcash date filter and runs one grouped join query on the big-data statement. It then
 * queues a delete and one insert per result row on the MySQL statement, executes the batch and
 * commits. Devices come from totalmaccreate rows for the day and timezone, and payments are
 * matched to them on both deviceid and serverid.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 今日新增设备充值设备(分平台、区服):
 * 当日有新建设备记录且当日注册，并且当日有对应的充值记录
 * 
 *
 */
public class NewDeviceAddCashDevice extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String time_Zone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, time_Zone);
		// time_Zone is spliced unquoted into the query, the insert and the delete as a number, so
		// only optionally signed digits with an optional decimal part pass, such as "8", "-5" or
		// "5.5"; null or "UTC+8" throws before any statement is opened.
		if(time_Zone == null || !time_Zone.matches("[+-]?\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("timezone must be numeric: " + time_Zone);
		}
		TimeUtil takeTime = new TimeUtil();
		PreparedStatement statement = null;
		Statement queryStatement = null;
		ResultSet resultSet = null;
		try {
			String dayStr = " ac.dt = '" + day + "' ";
			// In multi-timezone mode the dt partitions from the day before to the day after are
			// scanned, and eventtime does the exact cut; for day D, a payment stored in partition
			// D-1 still counts if its eventtime lies between D 00:00:00 and D 23:59:59 as
			// converted by TimeUtil.strToTimestamp for time_Zone.
			if(is_multi_timezone.equals("true")) {
				String last_day = DateUtil.getFewDaysAgoString(day, -1);
				String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", time_Zone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", time_Zone);
				dayStr = " ac.dt >= '" + last_day +"' and ac.dt <= '" +tomorrow+"' and ac.eventtime >= "  + startTime + " and ac.eventtime <= " + endTime +" ";
			}
			queryStatement = this.getBigDataStatement(statementId);
			String allCommandStr = 
					"select uc.tagvalue,ac.serverid,count(distinct ac.deviceid), sum(ac.cashadd) "
					+ "from addcash ac , "
					+ "(select tagvalue,serverid,deviceid from totalmaccreate "
					+ "where dt = '"+day+"' and timezone =" + time_Zone + " and serverid != 0"
					+ ") uc "
					+ "where uc.deviceid = ac.deviceid and uc.serverid = ac.serverid and "
					+ dayStr
					+ "group by uc.tagvalue, ac.serverid";
			resultSet = queryStatement.executeQuery(allCommandStr);

			statement = this.getMysqlStatement("insert into new_device_addcash_device (day,timezone,tagvalue,serverid,new_device_addcash_device, new_device_cashadd) values (?," + time_Zone + ",?,?,?,?)");
			// The delete is queued first, ahead of every insert, and covers the same day and
			// timezone; it touches only server-level rows, those with channel and platform '0' and
			// a non-zero server.
			statement.addBatch("delete from new_device_addcash_device where day = '"+day+"' and timezone = " + time_Zone + " and channelid = '0' and platformid = '0' and serverid != '0' ");
			// Every inserted row carries midnight of day as its timestamp, derived once here.
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());	
			// Columns map by position: tagvalue, serverid, distinct device count and cash sum; an
			// empty result leaves only the delete in the batch.
			while(resultSet.next()) {
				statement.setTimestamp(1, time);
				statement.setString(2, resultSet.getString(1));
				statement.setInt(3, resultSet.getInt(2));
				statement.setInt(4, resultSet.getInt(3));
				statement.setLong(5, resultSet.getLong(4));
				statement.addBatch();
			}
				
			statement.executeBatch(); 
			statement.getConnection().commit();
			LOGGER.info("end, useTime={}", takeTime.getTimeAndReset());
		} finally {
			closeAllConnection(statement, queryStatement, resultSet);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments whose first parses as a day; otherwise it returns
		// without doing anything.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
			NewDeviceAddCashDevice nnar= new NewDeviceAddCashDevice();
			nnar.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
