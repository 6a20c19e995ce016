/*
 * Summarises one day of appsflyerrealization rows into row counts, revenue and impressions per
 * segment, ad unit and monetization network. It does this once overall and once split by platform,
 * then rewrites that day's MySQL rows for the timezone. Both queries filter only on dt, so each
 * timezone run writes the same figures under its own timezone value. The delete and all inserts
 * share one batch and one commit.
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

public class AFThirdBaseData extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil t = new TimeUtil();
		PreparedStatement psInsert = null;
		Statement psSelect1 = null;
		ResultSet rsSelect1 = null;
		Statement psSelect2 = null;
		ResultSet rsSelect2 = null;
		try {
			psSelect1 = getBigDataStatement(statementId);
			psSelect2 = getBigDataStatement(statementId);
			// count(1) counts raw rows in each group, not distinct devices.
			String sql1 = "select segment, adunit, monetizationnetwork, count(1), sum(eventrevenueusd), sum(impressions) from appsflyerrealization where dt = '" + day + "' group by segment, adunit, monetizationnetwork";
			String sql2 = "select segment, adunit, monetizationnetwork, platform, count(1), sum(eventrevenueusd), sum(impressions) from appsflyerrealization where dt = '" + day + "' group by segment, adunit, monetizationnetwork, platform";
			rsSelect1 = psSelect1.executeQuery(sql1);
			rsSelect2 = psSelect2.executeQuery(sql2);
			psInsert = getMysqlStatement("insert into af_third_realization_base_data (day, timezone, segment, adunit, monetizationnetwork, platformid, nums, pays, impressions) values (?,?,?,?,?,?,?,?,?)");
			// Queued before the inserts so a rerun replaces the day's rows rather than adding to
			// them.
			psInsert.addBatch("delete from af_third_realization_base_data where day = '" + day + "' and timezone = " + timezone);
			while (rsSelect1.next()) {
				psInsert.setString(1, day);
				psInsert.setInt(2, Integer.valueOf(timezone));
				psInsert.setString(3, rsSelect1.getString(1));
				psInsert.setString(4, rsSelect1.getString(2));
				psInsert.setString(5, rsSelect1.getString(3));
				// platformid 0 marks totals across platforms; the second loop writes the platform
				// read from the result set.
				psInsert.setInt(6, 0);
				psInsert.setLong(7, rsSelect1.getLong(4));
				// A NULL revenue or impression sum is written as 0, because getDouble and getLong
				// return 0 for SQL NULL.
				psInsert.setDouble(8, rsSelect1.getDouble(5));
				psInsert.setLong(9, rsSelect1.getLong(6));
				psInsert.addBatch();
			}
			
			while (rsSelect2.next()) {
				psInsert.setString(1, day);
				psInsert.setInt(2, Integer.valueOf(timezone));
				psInsert.setString(3, rsSelect2.getString(1));
				psInsert.setString(4, rsSelect2.getString(2));
				psInsert.setString(5, rsSelect2.getString(3));
				psInsert.setInt(6, rsSelect2.getInt(4));
				psInsert.setLong(7, rsSelect2.getLong(5));
				psInsert.setDouble(8, rsSelect2.getDouble(6));
				psInsert.setLong(9, rsSelect2.getLong(7));
				psInsert.addBatch();
			}
			
			psInsert.executeBatch();
			psInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(psInsert, psSelect1, psSelect2, rsSelect1, rsSelect2);
		}
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			AFThirdBaseData r = new AFThirdBaseData();
			r.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
