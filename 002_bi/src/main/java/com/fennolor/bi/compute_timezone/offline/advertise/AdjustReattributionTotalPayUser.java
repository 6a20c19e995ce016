/*
 * Writes the distinct adids that paid in adaddcash during one local day into
 * adjust_adv_totalpayuser_tracker with reattributed = 'true'. Each adid is tagged with its latest
 * reattribution's createdate, period, platform, country and tracker. The big-data query produces
 * the rows, and a MySQL batch stores them, led by a delete for the same day, timezone and flag.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjustReattributionTotalPayUser extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		String sb = null;
		String previousDay = DateUtil.getFewDaysAgoString(day, -1);
		String nextDay = DateUtil.getFewDaysAgoString(day, 1);
		// Both local-day bounds are inclusive, so the next midnight is excluded.
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		String timezoneValue = new BigDecimal(timezone).toPlainString();
		try {
			stmt = getBigDataStatement(statementId);
			
			// distinct collapses several payments by one adid into one row unless they fall in
			// different periods. For example, payments 1000 and 90000 after the reattribution give
			// periods 0 and 1, and so two rows. Unlike the revenue jobs, a null platform is passed
			// through unchanged.
			sb = "with tmp as (" +
					"select eventtime, dt, platform, country, tracker, adid " +
					"from adreattribution " +
					"where dt <= '" + nextDay + "' and eventtime <= " + endTime +
					")," +
					"attribution as (" +
					"select eventtime, dt, platform, country, tracker, adid from (" +
					"select eventtime, dt, platform, country, tracker, adid, row_number() over (partition by adid order by eventtime desc) as rn " +
					"from tmp)a where a.rn = 1" +
					")" +
					"select distinct '" + day + "' as logdate, createdate, floor((a.eventtime-b.eventtime)/86400) as period, " +
					"platform, country, tracker, a.adid " +
					"from (" +
					"select eventtime, adid " +
					"from adaddcash " +
					"where dt >= '" + previousDay + "' and dt <= '" + nextDay + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + ")a " +
					"inner join (" +
					"select eventtime, dt as createdate, platform, country, tracker, adid " +
					"from attribution)b on a.adid = b.adid";
			
			rs = stmt.executeQuery(sb);
			
			// MySQL's insert ignore turns duplicate-key and similar row errors into warnings, so
			// such a row is skipped instead of failing the batch.
			sb = "insert ignore into adjust_adv_totalpayuser_tracker(logdate,createdate,timezone,period,platform,country,tracker,reattributed,adid) " +
					"values (?,?," + timezoneValue +",?,?,?,?,'true',?)";
			ps = getMysqlStatement(sb);
			
			sb = "delete from adjust_adv_totalpayuser_tracker where logdate = '" + day + "' and timezone = " + timezoneValue + " and reattributed = 'true'";
			ps.addBatch(sb);
			while (rs.next()) {
				ps.setString(1, rs.getString(1));
				ps.setString(2, rs.getString(2));
				ps.setInt(3, rs.getInt(3));
				ps.setString(4, rs.getString(4));
				ps.setString(5, rs.getString(5));
				ps.setString(6, rs.getString(6));
				// Column seven is the adid string, in the slot where the pay-total jobs bind the
				// revenue.
				ps.setString(7, rs.getString(7));
				ps.addBatch();
			}
			
			ps.executeBatch();
			ps.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmt, rs);
		}
	}
	
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new AdjustReattributionTotalPayUser().selectAndInsertMysql(args[0], args[1], args[2]);
        }
	}
}
