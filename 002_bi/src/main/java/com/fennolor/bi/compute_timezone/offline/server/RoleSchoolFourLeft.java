/*
 * Computes, per server and occupation, what share of the roles created on one earlier day is
 * active on the run day, and writes those counts and rates to role_school_four_left.
 * selectAndInsertMysql first reads created-role counts from rolecreate, then active-role counts
 * from dayroleactive joined to the same cohort, and keeps both in maps keyed by server id and
 * occupation. It then queues a delete of the day's existing rows followed by one insert per
 * created group, and runs and commits them as one batch. Every group found in the first query is
 * written, even with zero active roles.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleSchoolFourLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Offset from the run day: 3 makes date, beginDay and endDay use the offsets -3, -4 and -2 in
	 * getFewDaysAgoString.
	 */
	private int beforeDay = 3;

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement pstm = null;
		Statement stm = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;

		String date = DateUtil.getFewDaysAgoString(day, -beforeDay);
		// The dt range is one day wider on each side so that partitions whose date differs from
		// the local date are still scanned; the eventtime bounds below then keep only the local
		// day of date.
		String beginDay = DateUtil.getFewDaysAgoString(day, -beforeDay - 1);
		String endDay = DateUtil.getFewDaysAgoString(day, -beforeDay + 1);
		long beginTime = TimeUtil.strToTimestamp(date + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(date + " 23:59:59", timezone);

		// This returns before any statement is opened, so nothing needs closing.
		if (!DateUtil.isOpenedDate(date)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}

		try {
			stm = getBigDataStatement(statementId);

			String sql1 = "select serverid, occupation, count(distinct roleid) from " + "rolecreate where dt >= '"
					+ beginDay + "' and dt <= '" + endDay + "' and eventtime >= " + beginTime + " and eventtime <= "
					+ endTime + " group by serverid, occupation";

			rs1 = stm.executeQuery(sql1);
			// Maps server id to occupation to the number of distinct created roles; group by gives
			// each pair once, so put never overwrites.
			Map<String, Map<Integer, Integer>> resultSet1 = new HashMap<>();
			Map<Integer, Integer> resultSubSet1 = null;

			while (rs1.next()) {
				String serverId = rs1.getString(1);
				resultSubSet1 = resultSet1.get(serverId);
				if (resultSubSet1 == null) {
					resultSubSet1 = new HashMap<>();
					resultSet1.put(serverId, resultSubSet1);
				}
				resultSubSet1.put(rs1.getInt(2), rs1.getInt(3));
			}

			// The where on c.occupation drops active roles that have no creation row in the
			// cohort, so the left join keeps only cohort members.
			String sql2 = "select c.serverid, c.occupation, count(c.roleid) from " + " (select distinct roleid from "
					+ "dayroleactive where dt = '" + day + "' and timezone = " + timezone
					+ ") as b left join " + " (select distinct serverid,roleid,occupation from rolecreate where dt >= "
					+ "'" + beginDay + "' and dt <= '" + endDay + "' and eventtime >= " + "" + beginTime
					+ " and eventtime <= " + endTime + ") as c " + " on b.roleid = c.roleid "
					+ " where c.occupation is not null group by c.serverid, c.occupation";

			rs2 = stm.executeQuery(sql2);
			Map<String, Map<Integer, Integer>> resultSet2 = new HashMap<>();
			Map<Integer, Integer> resultSubSet2 = null;

			while (rs2.next()) {
				String serverId = rs2.getString(1);
				resultSubSet2 = resultSet2.get(serverId);
				if (resultSubSet2 == null) {
					resultSubSet2 = new HashMap<>();
					resultSet2.put(serverId, resultSubSet2);
				}
				resultSubSet2.put(rs2.getInt(2), rs2.getInt(3));
			}

			pstm = getMysqlStatement("insert into role_school_four_left (day,timezone,"
					+ "serverid,school,rolecreate,roleactive,leftrate) values (?," + timezone + ",?,?,?,?,?)");

			// The delete is queued before the inserts, so rerunning a day replaces its rows
			// instead of duplicating them.
			pstm.addBatch("delete from role_school_four_left where day = '" + date + "' and timezone = "
					+ timezone + " and platformid = '0' and channelid = '0' and serverid != '0' ");

			Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(date).getTime());
			Set<Entry<String, Map<Integer, Integer>>> entrys1 = resultSet1.entrySet();
			Iterator<Entry<String, Map<Integer, Integer>>> iterator1 = entrys1.iterator();
			Entry<String, Map<Integer, Integer>> entry1 = null;

			while (iterator1.hasNext()) {
				entry1 = iterator1.next();
				String serverId = entry1.getKey();
				resultSubSet1 = entry1.getValue();
				Set<Entry<Integer, Integer>> entrys2 = resultSubSet1.entrySet();
				Iterator<Entry<Integer, Integer>> iterator2 = entrys2.iterator();
				Entry<Integer, Integer> entry2 = null;

				while (iterator2.hasNext()) {
					entry2 = iterator2.next();
					int school = entry2.getKey();
					int rolecreate = entry2.getValue();
					int roleactive = 0;

					// A group with no active roles keeps roleactive 0, and its leftrate becomes 0.
					if (resultSet2.get(serverId) != null && resultSet2.get(serverId).get(school) != null) {
						roleactive = resultSet2.get(serverId).get(school);
					}

					pstm.setTimestamp(1, dayTimestamp);
					pstm.setString(2, serverId);
					pstm.setInt(3, school);
					pstm.setInt(4, rolecreate);
					pstm.setInt(5, roleactive);
					// Example: 30 active of 120 created gives 0.25 before
					// ComputeUtil.retainFourDecimal; the double division avoids integer truncation
					// to 0.
					pstm.setFloat(6, rolecreate == 0 ? 0
							: ComputeUtil.retainFourDecimal((float) (roleactive * 1.0 / rolecreate)));

					pstm.addBatch();
				}
			}

			pstm.executeBatch();
			// The delete and the inserts are committed together only after the whole batch has
			// run.
			pstm.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(pstm, stm, rs1, rs2);
		}

	}

	public static void main(String[] args) throws Exception {
		// Needs exactly three arguments (day, statement id, timezone) and a day that
		// DateUtil.getDay can parse; otherwise nothing runs.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RoleSchoolFourLeft stat = new RoleSchoolFourLeft();
			stat.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
