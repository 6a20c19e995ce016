/*
 * Totals one local day's adaddcash revenue under each adid's latest reattribution and stores the
 * sums in adjust_adv_totalpay_tracker with reattributed = 'true'. selectAndInsertMysql turns the
 * day and timezone into a timestamp window and runs one grouped query through the big-data
 * statement. It then copies each result row into a MySQL batch that starts with a delete of the
 * same day, timezone and flag, so a rerun replaces its rows rather than adding to them.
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

public class AdjustReattributionTotalPay extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		String sb = null;
		// Partitions from previousDay to nextDay are scanned so that rows filed under a
		// neighbouring dt still reach the filter. The inclusive eventtime bounds below then keep
		// only the local day, 00:00:00 through 23:59:59.
		String previousDay = DateUtil.getFewDaysAgoString(day, -1);
		String nextDay = DateUtil.getFewDaysAgoString(day, 1);
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		String timezoneValue = new BigDecimal(timezone).toPlainString();
		try {
			stmt = getBigDataStatement(statementId);
			
			// attribution keeps, for each adid, the reattribution with the largest eventtime up to
			// the end of the day, and it searches all earlier partitions. period floors the gap in
			// days: a payment 90000 after the reattribution gives 1, and one 3600 before it gives
			// -1. Null platforms become '' so they group and are stored as one value.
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
					"select '" + day + "' as logdate, createdate, floor((a.eventtime-b.eventtime)/86400) as period, " +
					"ifnull(cast(platform as string),'') platform, country, tracker, sum(cashadd) as totalpay " +
					"from (" +
					"select eventtime, adid, revenue_usd as cashadd from adaddcash " +
					"where dt >= '" + previousDay + "' and dt <= '" + nextDay + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + 
					")a inner join (" +
					"select eventtime, dt as createdate, platform, country, tracker, adid " +
					"from attribution)b on b.adid = a.adid " +
					"group by createdate, period, platform, country, tracker";
			
			rs = stmt.executeQuery(sb);
			
			sb = "insert into adjust_adv_totalpay_tracker(logdate,createdate,timezone,period,platform,country,tracker,reattributed,totalpay) " +
					"values (?,?," + timezoneValue +",?,?,?,?,'true',?)";
			ps = getMysqlStatement(sb);
			
			sb = "delete from adjust_adv_totalpay_tracker where logdate = '" + day + "' and timezone = " + timezoneValue + " and reattributed = 'true'";
			// Queued ahead of every insert. If the query returns no rows, the batch holds only
			// this delete, so the day's rows are cleared.
			ps.addBatch(sb);
			while (rs.next()) {
				ps.setString(1, rs.getString(1));
				ps.setString(2, rs.getString(2));
				ps.setInt(3, rs.getInt(3));
				ps.setString(4, rs.getString(4));
				ps.setString(5, rs.getString(5));
				ps.setString(6, rs.getString(6));
				ps.setDouble(7, rs.getDouble(7));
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
            new AdjustReattributionTotalPay().selectAndInsertMysql(args[0], args[1], args[2]);
        }
	}
}
