/*
 * Sums one local day's third-party payment amounts from addcash for every attributed adid and
 * stores them in adjust_adv_totalpaythird_tracker with reattributed = 'all'. Payments carry a
 * deviceid, which is mapped to an adid and then matched against the adjust_attribution partition
 * prepared for the same day and timezone. Rows flow from the big-data query into a MySQL batch
 * that first deletes that day, timezone and flag.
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

public class AdjustTotalPayThird extends SQLBase {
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
			// Unlike the reattribution variant, the device map here reads all of
			// addeviceidaggregate, without the reattributed or mOpenDate filters. thirdpay_channel
			// != '0' also drops rows with a null channel.
			stmt = getBigDataStatement(statementId);
			
			// The mapping keeps one adid per device, its latest, so a device linked to several adids, or
			// repeated rows for the same pair, joins once and its payments count once.
			sb = "select '" + day + "' as logdate, createday, floor((a.eventtime-c.eventtime)/86400) as period, ifnull(cast(platform as string),'') platform, country, tracker, sum(cashadd) as totalpay " + 
					"from (" +
					"select eventtime, deviceid, cashadd " +
					"from addcash " +
					"where dt >= '" + previousDay + "' and dt <= '" + nextDay + "' and eventtime >= " +startTime + " and eventtime <= " + endTime + " " +
					"and thirdpay_channel != '0'" +
					")a inner join (" +
					"select distinct adid, deviceid from (" +
					"select first_value(adid) over (partition by deviceid order by dt desc) as adid, deviceid " +
					"from addeviceidaggregate" +
					")a" +
					")b on a.deviceid = b.deviceid " +
					"inner join (" +
					"select createday, eventtime, platform, country, tracker, adid " +
					"from adjust_attribution where dt='" + day + "' and timezone = " + timezoneValue + ")c on b.adid = c.adid " +
					"group by createday, period, platform, country, tracker";
			
			rs = stmt.executeQuery(sb);
			
			sb = "insert into adjust_adv_totalpaythird_tracker(logdate,createdate,timezone,period,platform,country,tracker,reattributed,totalpay) " +
					"values (?,?," + timezoneValue +",?,?,?,?,'all',?)";
			ps = getMysqlStatement(sb);
			
			// Keyed on 'all', so rows the reattribution job wrote with 'true' are kept.
			sb = "delete from adjust_adv_totalpaythird_tracker where logdate = '" + day + "' and timezone = " + timezoneValue + " and reattributed = 'all'";
			ps.addBatch(sb);
			while (rs.next()) {
				ps.setString(1, rs.getString(1));
				ps.setString(2, rs.getString(2));
				ps.setInt(3, rs.getInt(3));
				ps.setString(4, rs.getString(4));
				ps.setString(5, rs.getString(5));
				ps.setString(6, rs.getString(6));
				// The summed amount is read and bound as a double, and a SQL NULL sum reads as 0.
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
		// Expects exactly day, statementId and timezone, with a parseable day. Otherwise nothing
		// runs.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new AdjustTotalPayThird().selectAndInsertMysql(args[0], args[1], args[2]);
        }
	}
}
