/*
 * Measures, for each server and occupation, how many roles created six days before the run day are
 * active on the run day, and writes the creation count, the active count and their ratio to
 * role_school_seven_left. Two queries on one big-data statement fill server → occupation → count
 * maps. A loop over the creation map pairs each entry with its active count and queues one insert
 * row. A single MySQL batch first deletes that cohort day's rows for the timezone, then inserts,
 * and is committed once, so a rerun replaces the earlier results.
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

public class RoleSchoolSevenLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * Cohort offset; with 6 the run day is the seventh day, counting the creation day as day one.
	 */
	private int beforeDay = 6;
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigdataStatement = null;
		ResultSet creatersult = null;
		ResultSet activeresult = null;
		// These are the cohort day plus one day either side. The dt filter spans those three days,
		// while eventtime, bounded by the cohort's local 00:00:00 and 23:59:59, makes the exact
		// cut.
		String sevenDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
		String sevenBeforeDay = DateUtil.getFewDaysAgoString(day, -beforeDay - 1);
		String sevenAfterDay = DateUtil.getFewDaysAgoString(day, -beforeDay + 1);
		long sevenStartTime = TimeUtil.strToTimestamp(sevenDay + " 00:00:00", timezone);
		long sevenEndTime = TimeUtil.strToTimestamp(sevenDay + " 23:59:59", timezone);
		if (!DateUtil.isOpenedDate(sevenDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		// Normalises the timezone text, e.g. " +8 " becomes "8"; non-numeric text throws here,
		// before any connection is opened.
		String timezoneNumber = new BigDecimal(timezone.trim()).toPlainString();
		try {
			bigdataStatement = getBigDataStatement(statementId);
			creatersult = bigdataStatement.executeQuery("select serverid, occupation, count(distinct roleid) from rolecreate"
					+ " where dt >= '" + sevenBeforeDay + "' and dt <= '" + sevenAfterDay + "' and eventtime >= " 
					+ sevenStartTime + " and eventtime <= " + sevenEndTime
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
			// Matches roles active on the run day in this timezone to the cohort. The occupation
			// IS NOT NULL filter drops active roles outside the cohort, so each count never
			// exceeds its creation count.
			activeresult = bigdataStatement.executeQuery("select c.serverid, c.occupation, count(c.roleid) from "
					+ " (select distinct roleid from dayroleactive where dt = '" + day + "' and timezone = " + timezoneNumber + ") as b"
					+ " left join "
					+ " (select distinct serverid,roleid,occupation from rolecreate where dt >= '" + sevenBeforeDay + "' and dt <= '" + sevenAfterDay + "' "
					+ "and eventtime >= " + sevenStartTime + " and eventtime <= " + sevenEndTime 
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
			mysqlStatement = getMysqlStatement("insert into role_school_seven_left "
					+ "(day,timezone,serverid,school,rolecreate,roleactive,leftrate) values (?," + timezoneNumber + ",?,?,?,?,?)");
			// Queued ahead of the inserts, so the cohort day's rows for this timezone are cleared
			// and rewritten within one batch and one commit. It removes only rows with serverid
			// other than '0' and platformid and channelid '0'.
			mysqlStatement.addBatch("delete from role_school_seven_left where day = '" + sevenDay + "' and timezone = " + timezoneNumber 
					+ " and platformid = '0' and channelid = '0' and serverid != '0' ");
			Timestamp parseDay = new Timestamp(DateUtil.getDay(sevenDay).getTime());
			for (Map.Entry<String, Map<Integer, Integer>> entry : rolecreateMap.entrySet()) {
				String serverid = entry.getKey();
				for (Map.Entry<Integer, Integer> entry2 : entry.getValue().entrySet()) {
					roleCreate2 = entry2.getKey();
					roleCreate = entry2.getValue();
					// A pair with no returning roles has no active entry and counts as 0.
					roleActive = roleactiveMap.get(serverid) == null || roleactiveMap.get(serverid).get(roleCreate2) == null ? 0 : roleactiveMap.get(serverid).get(roleCreate2);
					// E.g. 37 active of 120 created gives about 0.30833, which
					// ComputeUtil.retainFourDecimal cuts to four decimals; a creation count of 0
					// yields 0 instead of dividing.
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
	 * Expects day, statementId and timezone in that order; a wrong count, or a day that
	 * DateUtil.getDay cannot parse, returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return ;
		}
		new RoleSchoolSevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
