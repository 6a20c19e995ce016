/*
 * Measures, for each server and occupation, how many roles created five days before the run day
 * are active on the run day, and stores the creation count, the active count and their ratio in
 * role_school_six_left. The creation and active aggregates are read into server → occupation →
 * count maps. The creation map then drives one insert row per pair, and a 0 active count is used
 * where no role returned. One MySQL batch deletes the cohort day's rows for the timezone before
 * inserting, and a single commit ends the run.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleSchoolSixLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * Cohort offset; with 5 the run day is the sixth day, counting the creation day as day one.
	 */
	private int beforeDay = 5;
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigdataStatement = null;
		ResultSet creatersult = null;
		ResultSet activeresult = null;
		// The cohort day and its neighbours at offsets -6 and -4 bound the dt filter; eventtime is
		// then cut to the cohort's local 00:00:00 to 23:59:59.
		String sixDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
		String sixBeforeDay = DateUtil.getFewDaysAgoString(day, -beforeDay - 1);
		String sixAfterDay = DateUtil.getFewDaysAgoString(day, -beforeDay + 1);
		long sixStartTime = TimeUtil.strToTimestamp(sixDay + " 00:00:00", timezone);
		long sixEndTime = TimeUtil.strToTimestamp(sixDay + " 23:59:59", timezone);
		// A cohort before the date that DateUtil.isOpenedDate accepts leaves the table untouched,
		// and no connection is opened.
		if (!DateUtil.isOpenedDate(sixDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		// " +8 " becomes "8". This text is inlined into the active-role query, the insert and the
		// delete, and a non-numeric timezone throws before the try block.
		String timezoneNumber = new BigDecimal(timezone.trim()).toPlainString();
		try {
			bigdataStatement = getBigDataStatement(statementId);
			creatersult = bigdataStatement.executeQuery("select serverid, occupation, count(distinct roleid) from rolecreate"
					+ " where dt >= '" + sixBeforeDay + "' and dt <= '" + sixAfterDay + "' and eventtime >= " 
					+ sixStartTime + " and eventtime <= " + sixEndTime
					+ " group by serverid, occupation");
			Map<String, Map<Integer, Integer>> rolecreateMap = new HashMap<>();
			while(creatersult.next()) {
				String serverid = creatersult.getString(1);
				Map<Integer, Integer> rolecountMap = rolecreateMap.get(serverid);
				if (rolecountMap == null) {
					rolecountMap = new HashMap<>();
					rolecreateMap.put(serverid, rolecountMap);
				}
				rolecountMap.put(creatersult.getInt(2), creatersult.getInt(3));
			}
			// Counts cohort roles active on the run day, per server and occupation. The occupation
			// IS NOT NULL test removes active roles with no cohort match, so the left join acts as
			// an inner join.
			activeresult = bigdataStatement.executeQuery("select c.serverid, c.occupation, count(c.roleid) from "
					+ " (select distinct roleid from dayroleactive where dt = '" + day + "' and timezone = " + timezoneNumber + ") as b"
					+ " left join "
					+ " (select distinct serverid,roleid,occupation from rolecreate where dt >= '" + sixBeforeDay + "' and dt <= '" + sixAfterDay + "' "
					+ "and eventtime >= " + sixStartTime + " and eventtime <= " + sixEndTime 
					+ ") as c  on b.roleid = c.roleid "
					+ " where c.occupation is not null"
					+ " group by c.serverid, c.occupation");
			Map<String, Map<Integer, Integer>> roleactiveMap = new HashMap<>();
			while (activeresult.next()) {
				String serverid = activeresult.getString(1);
				Map<Integer, Integer> rolecountMap = roleactiveMap.get(serverid);
				if (rolecountMap == null) {
					rolecountMap = new HashMap<>();
					roleactiveMap.put(serverid, rolecountMap);
				}
				rolecountMap.put(activeresult.getInt(2), activeresult.getInt(3));
			}
			int roleCreate;
			int roleActive;
			float leftRate;
			int roleCreate2;
			mysqlStatement = getMysqlStatement("insert into role_school_six_left "
					+ "(day,timezone,serverid,school,rolecreate,roleactive,leftrate) values (?," + timezoneNumber + ",?,?,?,?,?)");
			// Batched before the inserts so the delete runs first; rows with serverid '0', or with
			// a platform or channel id other than '0', are not removed.
			mysqlStatement.addBatch("delete from role_school_six_left where day = '" + sixDay + "' and timezone = " + timezoneNumber 
					+ " and platformid = '0' and channelid = '0' and serverid != '0' ");
			// The stored day is the cohort day, not the run day, so each run rewrites the rows of
			// the day five back.
			Timestamp parseDay = new Timestamp(DateUtil.getDay(sixDay).getTime());
			for (Map.Entry<String, Map<Integer, Integer>> entry : rolecreateMap.entrySet()) {
				String serverid = entry.getKey();
				for (Map.Entry<Integer, Integer> entry2 : entry.getValue().entrySet()) {
					roleCreate2 = entry2.getKey();
					roleCreate = entry2.getValue();
					roleActive = roleactiveMap.get(serverid) == null || roleactiveMap.get(serverid).get(roleCreate2) == null ? 0 : roleactiveMap.get(serverid).get(roleCreate2);
					// E.g. 12 active of 48 created gives 0.25; a 0 creation count yields 0 rather
					// than a division.
					leftRate = roleCreate == 0 ? 0 : ComputeUtil.retainFourDecimal((float)(roleActive * 1.0 / roleCreate));
					mysqlStatement.setTimestamp(1, parseDay);
			        mysqlStatement.setString(2, serverid);
			        mysqlStatement.setInt(3, roleCreate2);
			        mysqlStatement.setInt(4, roleCreate);
			        mysqlStatement.setInt(5, roleActive);
			        mysqlStatement.setFloat(6, leftRate);
			        mysqlStatement.addBatch();
				}
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigdataStatement, creatersult, activeresult);
		}
	}
	
	/**
	 * Takes day, statementId and timezone in that order, and returns silently on a wrong argument
	 * count or an unparseable day.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return ;
		}
		new RoleSchoolSixLeft().selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
