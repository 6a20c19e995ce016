/*
 * Computes a device retention rate for one timezone offset: of the devices created on the cohort
 * date at offset -119 from the given day, the share that appear in dayuseractive on that day. Two
 * counts are read over one big-data Statement, and the counts and their ratio go to
 * device_120day_left, keyed by the cohort date, after any old row is deleted. Only the slice with
 * platform, server and channel all 0 is read and written.
 */
package com.fennolor.bi.compute_timezone.offline.all;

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
 * 设备留存率
 * */
public class Device120DayLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String hiveDbName, String sOffset) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, hiveDbName, sOffset);
		TimeUtil time = new TimeUtil();
		sOffset = new BigDecimal(sOffset.trim()).toPlainString();
		PreparedStatement insertPreStatement = null;
		Statement bigdataStatement = null;
		ResultSet bigdataResultSetCreate = null;
		ResultSet bigdataResultSetLogin = null;

		String sTime = DateUtil.getFewDaysAgoString(day, -119);
		// Returning here happens before any connection is opened, so no delete or insert runs for
		// a cohort date that DateUtil.isOpenedDate rejects.
		if(!DateUtil.isOpenedDate(sTime)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			bigdataStatement = getBigDataStatement(hiveDbName);
			bigdataResultSetCreate = bigdataStatement
					.executeQuery("select count(distinct deviceid) from totalmaccreate where dt = '" + sTime + "' and timezone=" + sOffset + " and platform = 0 and serverid = 0 and channel = '0'");

			Integer deviceCreateNum = 0;
			while (bigdataResultSetCreate.next()) {
				deviceCreateNum = bigdataResultSetCreate.getInt(1);
			}

			// Reusing the same Statement closes the first result set under JDBC, so the cohort
			// count must be read before this query runs.
			bigdataResultSetLogin = bigdataStatement.executeQuery(
					"select count(distinct a.deviceid) from (select distinct deviceid from totalmaccreate where dt = '"
							+ sTime
							+ "' and timezone=" + sOffset + " and platform = 0 and serverid = 0 and channel = '0') as a left join (select distinct deviceid from dayuseractive where dt = '"
							+ day + "' and timezone=" + sOffset + ") b on a.deviceid = b.deviceid where b.deviceid is not null");

			Integer loginDeviceNum = 0;
			while (bigdataResultSetLogin.next()) {
				loginDeviceNum = bigdataResultSetLogin.getInt(1);
			}

			insertPreStatement = getMysqlStatement(
					"insert into device_120day_left (day,timezone,serverid,channelid,platformid,devicecreatenum,logindevicenum,leftnum) values (?," + sOffset + ",?,?,?,?,?,?)");
			// Keyed by the cohort date sTime, not day, and added first so that it runs before the
			// insert in executeBatch.
			insertPreStatement.addBatch("delete from device_120day_left where day = '" + sTime
					+ "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + sOffset + "");

			int indexSet = 0;
			Timestamp ts = new Timestamp(DateUtil.getDay(sTime).getTime());

			// Skipping an empty cohort avoids dividing by zero, but the batched delete still runs,
			// so an old row for sTime is removed and nothing replaces it.
			if (deviceCreateNum > 0) {
				insertPreStatement.setTimestamp(++indexSet, ts);
				insertPreStatement.setString(++indexSet, "0");
				insertPreStatement.setString(++indexSet, "0");
				insertPreStatement.setString(++indexSet, "0");
				insertPreStatement.setInt(++indexSet, deviceCreateNum);
				insertPreStatement.setInt(++indexSet, loginDeviceNum);
				// Stored as a float ratio: 40 returning devices out of 250 created gives 0.16.
				insertPreStatement.setFloat(++indexSet, loginDeviceNum.floatValue() / deviceCreateNum.floatValue());
				insertPreStatement.addBatch();
				indexSet = 0;
			}

			insertPreStatement.executeBatch();
			insertPreStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());
		} finally {
			closeAllConnection(insertPreStatement, bigdataStatement, bigdataResultSetCreate,
					bigdataResultSetLogin);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new Device120DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
