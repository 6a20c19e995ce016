/*
 * Stores the distinct adids behind one local day's third-party payments from addcash in
 * adjust_adv_totalpayuserthird_tracker with reattributed = 'true'. Each adid carries its latest
 * reattribution's createdate, period, platform, country and tracker. Payments are keyed by
 * deviceid, mapped to one adid per device, then joined to the reattribution. The rows pass from
 * the big-data result into a MySQL batch whose first entry deletes the same day, timezone and
 * flag.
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

public class AdjustReattributionTotalPayUserThird extends SQLBase {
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
		String timezoneValue = new BigDecimal(timezone).toPlainString();
		try {
			stmt = getBigDataStatement(statementId);
			
			// The device map takes the adid on each device's latest dt, from reattributed = 1 rows
			// dated mOpenDate or later, so every device resolves to one adid. c.adid equals b.adid
			// through the join. distinct leaves one row per adid and period, so two devices that
			// map to one adid and pay at the same day gap give one row.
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
					"select distinct '" + day + "' as logdate, createdate, floor((a.eventtime-c.eventtime)/86400) as period, " +
					"platform, country, tracker, c.adid " +
					"from (" +
					"select eventtime, deviceid " +
					"from addcash " +
					"where dt >= '" + previousDay + "' and dt <= '" + nextDay + "' and eventtime >= " +startTime + " and eventtime <= " + endTime + " " +
					"and thirdpay_channel != '0'" +
					")a inner join (" +
					"select distinct adid, deviceid from (" +
					"select first_value(adid) over (partition by deviceid order by dt desc) as adid, deviceid " +
					"from addeviceidaggregate " +
					"where dt >= '" + mOpenDate + "' and reattributed = 1" +
					")a" +
					")b on a.deviceid = b.deviceid " +
					"inner join (" +
					"select eventtime, dt as createdate, platform, country, tracker, adid " +
					"from attribution)c on b.adid = c.adid";
			
			rs = stmt.executeQuery(sb);
			
			// The seven placeholders take the query's columns in order, with the last one taking
			// the adid. Timezone and 'true' are fixed in the SQL text.
			sb = "insert ignore into adjust_adv_totalpayuserthird_tracker(logdate,createdate,timezone,period,platform,country,tracker,reattributed,adid) " +
					"values (?,?," + timezoneValue +",?,?,?,?,'true',?)";
			ps = getMysqlStatement(sb);
			
			sb = "delete from adjust_adv_totalpayuserthird_tracker where logdate = '" + day + "' and timezone = " + timezoneValue + " and reattributed = 'true'";
			// Runs in one batch with the inserts. A day with no payments leaves only this delete,
			// which empties the day.
			ps.addBatch(sb);
			while (rs.next()) {
				ps.setString(1, rs.getString(1));
				ps.setString(2, rs.getString(2));
				ps.setInt(3, rs.getInt(3));
				ps.setString(4, rs.getString(4));
				ps.setString(5, rs.getString(5));
				ps.setString(6, rs.getString(6));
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
		// Runs only with exactly three arguments whose first parses as a day. Any other input ends
		// without output.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new AdjustReattributionTotalPayUserThird().selectAndInsertMysql(args[0], args[1], args[2]);
        }
	}
}
