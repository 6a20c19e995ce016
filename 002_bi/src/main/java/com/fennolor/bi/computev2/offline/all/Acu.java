/*
 * Computes average concurrent users for one day across all servers, channels and platforms from
 * the onlinenum samples. It reads the day's samples from the big-data statement in logtime order,
 * and ComputeUtil.getAcuMapByAll reduces them to a map. After deleting the day's existing row, it
 * writes one MySQL row per map entry and commits.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Acu extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement preparedStatement = null;
		Statement presto = null;
		ResultSet prestoResultSet = null;

		try {
			String prestoWhereSql, allLogtime;
			// In multi-timezone mode, the dt partitions from the day before to the day after are
			// scanned, and eventtime keeps only rows inside the local day, from 00:00:00 to
			// 23:59:59 in the given timezone. Logtime is also shifted by the timezone hours.
			// Otherwise only the day's own dt partition is read, with its stored logtime.
			if (is_multi_timezone.equals("true")) {
				String lastDay = DateUtil.getFewDaysAgoString(day, -1);
				String nextDay = DateUtil.getFewDaysAgoString(day, 1);
				long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				allLogtime = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) as";
				prestoWhereSql = " dt >= '" + lastDay + "' and dt <= '" + nextDay + "' and eventtime >= "
						+ beginTimestamp + " and eventtime <= " + endTimestamp + " ";
			} else {
				allLogtime = "";
				prestoWhereSql = " dt = '" + day + "' ";
			}

			presto = getBigDataStatement(statementId);
			prestoResultSet = presto.executeQuery("select " + allLogtime + " logtime,onlinenum,serverid,channel from onlinenum where " + prestoWhereSql
					+ " order by logtime");
			Map<Long, Long> map = ComputeUtil.getAcuMapByAll(prestoResultSet);

			preparedStatement = getMysqlStatement("insert into acu " + "(day,timezone,serverid,channelid,platformid,sumonlinenum,"
					+ "number,acu) values (?," + timezone + ",?,?,?,?,?,?)");
			String deleteSql = "delete from acu where day = '" + day + "' and serverid = '0' "
					+ "and channelid = '0' and platformid = '0' and timezone=" + timezone + "";
			// The delete runs at once, before any insert is batched, so a rerun of the same day
			// replaces the previous rows.
			preparedStatement.execute(deleteSql);

			java.sql.Timestamp theTimeStamp = new java.sql.Timestamp(DateUtil.getDay(day).getTime());

			for (Map.Entry<Long, Long> entry : map.entrySet()) {
				Long key = entry.getKey();
				Long value = entry.getValue();

				preparedStatement.setTimestamp(1, theTimeStamp);
				preparedStatement.setString(2, "0");
				preparedStatement.setString(3, "0");
				preparedStatement.setString(4, "0");
				preparedStatement.setLong(5, key);
				preparedStatement.setLong(6, value);
				// The key is stored as sumonlinenum and the value as number, and acu is their
				// integer quotient; for example, 1000 over 3 gives 333. A count of zero or less
				// gives 0 instead of dividing.
				long acu = value > 0 ? key / value : 0;
				preparedStatement.setLong(7, acu);
				preparedStatement.addBatch();
			}

			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit(); // 提交JDBC事务
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, presto, prestoResultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			Acu acu = new Acu();
			acu.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
