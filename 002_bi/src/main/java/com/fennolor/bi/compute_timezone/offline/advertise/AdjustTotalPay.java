/*
 * Sums one local day's adaddcash revenue over every attributed adid and writes it to
 * adjust_adv_totalpay_tracker with reattributed = 'all'. This is the same table the
 * reattribution-only job fills with 'true'. Attributions come ready-made from the
 * adjust_attribution partition for that day and timezone, so no latest-row ranking is done here.
 * The delete is keyed on 'all', which leaves the 'true' rows untouched.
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

public class AdjustTotalPay extends SQLBase {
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
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		// The same normalised plain-number text filters the attribution partition and is stored in
		// the MySQL rows, so both sides agree on the timezone value.
		String timezoneValue = new BigDecimal(timezone).toPlainString();
		try {
			stmt = getBigDataStatement(statementId);
			
			// period floors the gap between payment and attribution in days; for example, 100000
			// gives 1. A null platform is stored as ''. An adid listed twice in the attribution
			// partition joins each of its payments twice.
			sb = "select '" + day + "' as logdate, createday, floor((a.eventtime-b.eventtime)/86400) as period, " +
					"ifnull(cast(platform as string),'') platform, country, tracker, sum(cashadd) as totalpay " +
					"from (" +
					"select eventtime, adid, revenue_usd as cashadd from adaddcash " +
					"where dt >= '" + previousDay + "' and dt <= '" + nextDay + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + 
					")a inner join (" +
					"select createday, eventtime, platform, country, tracker, adid " +
					"from adjust_attribution where dt='" + day + "' and timezone = " + timezoneValue + ")b on b.adid = a.adid " +
					"group by createday, period, platform, country, tracker";
			
			rs = stmt.executeQuery(sb);
			
			sb = "insert into adjust_adv_totalpay_tracker(logdate,createdate,timezone,period,platform,country,tracker,reattributed,totalpay) " +
					"values (?,?," + timezoneValue +",?,?,?,?,'all',?)";
			ps = getMysqlStatement(sb);
			
			sb = "delete from adjust_adv_totalpay_tracker where logdate = '" + day + "' and timezone = " + timezoneValue + " and reattributed = 'all'";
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
			
			// The delete and all inserts run as one batch and are committed together only if the
			// batch completes.
			ps.executeBatch();
			ps.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmt, rs);
		}
	}
	
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new AdjustTotalPay().selectAndInsertMysql(args[0], args[1], args[2]);
        }
	}
}
