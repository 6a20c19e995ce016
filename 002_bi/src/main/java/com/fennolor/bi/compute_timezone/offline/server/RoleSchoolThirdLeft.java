/*
 * Measures, for each server and occupation, how many roles created two days before the run day are
 * active on the run day, and writes the counts and their ratio to role_school_third_left. It reads
 * the creation and active aggregates from the big-data store into server → occupation → count
 * maps. It then walks the creation map to queue one insert per pair behind a delete of the cohort
 * day's rows for the timezone. Everything is sent as one batch and committed once, so rerunning a
 * day replaces rather than duplicates.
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

public class RoleSchoolThirdLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * Cohort offset; with 2 the run day is the third day, counting the creation day as day one.
	 */
	private int beforeDay = 2;
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigdataStatement = null;
		ResultSet creatersult = null;
		ResultSet activeresult = null;
		// The cohort day sits at offset -2, and offsets -3 and -1 bound the dt filter.
		String thirdDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
		String thirdBeforeDay = DateUtil.getFewDaysAgoString(day, -beforeDay - 1);
		String thirdAfterDay = DateUtil.getFewDaysAgoString(day, -beforeDay + 1);
		// Inclusive local bounds of the cohort day in the given timezone; only eventtime between
		// them counts as a creation.
		long thirdStartTime = TimeUtil.strToTimestamp(thirdDay + " 00:00:00", timezone);
		long thirdEndTime = TimeUtil.strToTimestamp(thirdDay + " 23:59:59", timezone);
		if (!DateUtil.isOpenedDate(thirdDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		// E.g. " +8 " becomes "8"; a non-numeric timezone throws here, before the try block.
		String timezoneNumber = new BigDecimal(timezone.trim()).toPlainString();
		try {
			bigdataStatement = getBigDataStatement(statementId);
			// Counts created roles per server and occupation as distinct roleids, so a role with
			// several creation rows counts once.
			creatersult = bigdataStatement.executeQuery("select serverid, occupation, count(distinct roleid) from rolecreate"
					+ " where dt >= '" + thirdBeforeDay + "' and dt <= '" + thirdAfterDay + "' and eventtime >= " 
					+ thirdStartTime + " and eventtime <= " + thirdEndTime
					+ " group by serverid, occupation");
			// getInt reads a NULL occupation as 0, so such roles are stored under occupation 0.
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
			// Counts cohort roles active on the run day in this timezone; active roles without a
			// cohort match have a NULL occupation and are filtered out.
			activeresult = bigdataStatement.executeQuery("select c.serverid, c.occupation, count(c.roleid) from "
					+ " (select distinct roleid from dayroleactive where dt = '" + day + "' and timezone = " + timezoneNumber + ") as b"
					+ " left join "
					+ " (select distinct serverid,roleid,occupation from rolecreate where dt >= '" + thirdBeforeDay + "' and dt <= '" + thirdAfterDay + "' "
					+ "and eventtime >= " + thirdStartTime + " and eventtime <= " + thirdEndTime 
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
			mysqlStatement = getMysqlStatement("insert into role_school_third_left "
					+ "(day,timezone,serverid,school,rolecreate,roleactive,leftrate) values (?," + timezoneNumber + ",?,?,?,?,?)");
			mysqlStatement.addBatch("delete from role_school_third_left where day = '" + thirdDay + "' and timezone = " + timezoneNumber 
					+ " and platformid = '0' and channelid = '0' and serverid != '0' ");
			// The stored day is the cohort day, so a rerun deletes and rewrites the same rows.
			Timestamp parseDay = new Timestamp(DateUtil.getDay(thirdDay).getTime());
			for (Map.Entry<String, Map<Integer, Integer>> entry : rolecreateMap.entrySet()) {
				String serverid = entry.getKey();
				for (Map.Entry<Integer, Integer> entry2 : entry.getValue().entrySet()) {
					roleCreate2 = entry2.getKey();
					roleCreate = entry2.getValue();
					roleActive = roleactiveMap.get(serverid) == null || roleactiveMap.get(serverid).get(roleCreate2) == null ? 0 : roleactiveMap.get(serverid).get(roleCreate2);
					// E.g. 5 active of 8 created gives 0.625; a 0 creation count yields 0 instead
					// of a division.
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
	 * Needs exactly day, statementId and timezone, with a day DateUtil.getDay can parse; otherwise
	 * it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return ;
		}
		new RoleSchoolThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
