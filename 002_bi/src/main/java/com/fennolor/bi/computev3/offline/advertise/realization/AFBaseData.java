/*
 * Counts distinct admonetize log ids per ad status for one day at four levels: overall, per
 * platform, per channel and per server. It rewrites that day's rows for the timezone in one MySQL
 * table. Each level fills its own dimension column and writes 0 into the others, so the table
 * holds all four breakdowns side by side. All four big-data queries are opened before any insert,
 * and the delete and every insert go in one batch and one commit.
 */
package com.fennolor.bi.computev3.offline.advertise.realization;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AFBaseData extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil t = new TimeUtil();
		PreparedStatement psInsert = null;
		Statement psSelect1 = null;
		Statement psSelect2 = null;
		Statement psSelect3 = null;
		Statement psSelect4 = null;
		ResultSet rsSelect1 = null;
		ResultSet rsSelect2 = null;
		ResultSet rsSelect3 = null;
		ResultSet rsSelect4 = null;
		try {
			String whereStr = "";
			// Multi-timezone mode reads the dt partitions one day on each side of day, keeping
			// only events from local midnight to 23:59:59 in timezone. Single-timezone mode reads
			// the day's partition alone.
			if (is_multi_timezone.equals("true")) {
				String dtStart = DateUtil.getFewDaysAgoString(day, -1); //当地时间是美国时 需要多获取前一天数据
				String dtEnd = DateUtil.getFewDaysAgoString(day, 1); //当地时间是亚州时 需要多获取下一天数据
				long eventTimeStart = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long eventTimeEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				whereStr = " dt >= '" + dtStart + "' and dt <= '" + dtEnd + "' and eventtime >= " + eventTimeStart + " and eventtime <= " + eventTimeEnd + " ";
			} else {
				whereStr = " dt = '" + day + "' ";
			}
			
			// Separate statements let the four result sets stay open at once, since a JDBC
			// Statement holds only one open ResultSet and the loops below read them one after
			// another.
			psSelect1 = getBigDataStatement(statementId);
			psSelect2 = getBigDataStatement(statementId);
			psSelect3 = getBigDataStatement(statementId);
			psSelect4 = getBigDataStatement(statementId);
			// Rows with a NULL adstatus are excluded at every level, so each count covers known
			// statuses only.
			String sql1 = "select adstatus, count(distinct logid) from admonetize where " + whereStr + " and adstatus is not null group by adstatus";
			String sql2 = "select platform, adstatus, count(distinct logid) from admonetize where " + whereStr + " and adstatus is not null group by platform, adstatus";
			String sql3 = "select channel, adstatus, count(distinct logid) from admonetize where " + whereStr + " and adstatus is not null group by channel, adstatus";
			String sql4 = "select serverid, adstatus, count(distinct logid) from admonetize where " + whereStr + " and adstatus is not null group by serverid, adstatus";
			rsSelect1 = psSelect1.executeQuery(sql1);
			rsSelect2 = psSelect2.executeQuery(sql2);
			rsSelect3 = psSelect3.executeQuery(sql3);
			rsSelect4 = psSelect4.executeQuery(sql4);
			psInsert = getMysqlStatement("insert into af_realization_base_data (day, timezone, platformid, channelid, serverid, adstatus, nums) values (?,?,?,?,?,?,?)");
			// Queued ahead of the inserts, so a rerun replaces the day's rows. A non-numeric
			// timezone makes Integer.valueOf below throw before anything is executed.
			psInsert.addBatch("delete from af_realization_base_data where day = '" + day + "' and timezone = " + timezone);
			while (rsSelect1.next()) {
				psInsert.setString(1, day);
				psInsert.setInt(2, Integer.valueOf(timezone));
				// Overall rows carry 0 in platformid, channelid and serverid alike.
				psInsert.setInt(3, 0);
				psInsert.setInt(4, 0);
				psInsert.setInt(5, 0);
				psInsert.setInt(6, rsSelect1.getInt(1));
				psInsert.setLong(7, rsSelect1.getLong(2));
				psInsert.addBatch();
			}
			while (rsSelect2.next()) {
				psInsert.setString(1, day);
				psInsert.setInt(2, Integer.valueOf(timezone));
				psInsert.setInt(3, rsSelect2.getInt(1));
				psInsert.setInt(4, 0);
				psInsert.setInt(5, 0);
				psInsert.setInt(6, rsSelect2.getInt(2));
				psInsert.setLong(7, rsSelect2.getLong(3));
				psInsert.addBatch();
			}
			while (rsSelect3.next()) {
				psInsert.setString(1, day);
				psInsert.setInt(2, Integer.valueOf(timezone));
				psInsert.setInt(3, 0);
				psInsert.setInt(4, rsSelect3.getInt(1));
				psInsert.setInt(5, 0);
				psInsert.setInt(6, rsSelect3.getInt(2));
				psInsert.setLong(7, rsSelect3.getLong(3));
				psInsert.addBatch();
			}
			
			while (rsSelect4.next()) {
				psInsert.setString(1, day);
				psInsert.setInt(2, Integer.valueOf(timezone));
				psInsert.setInt(3, 0);
				psInsert.setInt(4, 0);
				// Server id 0, and a NULL server id, which getInt also returns as 0, are written
				// as 1. This keeps the 0 that the other levels use out of per-server rows.
				// Example: serverid 0 with 5 logs is stored as serverid 1, nums 5, beside any row
				// for server 1.
				psInsert.setInt(5, rsSelect4.getInt(1) == 0 ? 1 : rsSelect4.getInt(1));
				psInsert.setInt(6, rsSelect4.getInt(2));
				psInsert.setLong(7, rsSelect4.getLong(3));
				psInsert.addBatch();
			}
			psInsert.executeBatch();
			psInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			// psInsert is closed on its own here; the four statements and result sets go through
			// closeAllConnection.
			if (psInsert != null) {
				psInsert.close();
			}
			closeAllConnection(psSelect1, psSelect2, psSelect3, psSelect4, rsSelect1, rsSelect2, rsSelect3, rsSelect4);
		}
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			AFBaseData r = new AFBaseData();
			r.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
