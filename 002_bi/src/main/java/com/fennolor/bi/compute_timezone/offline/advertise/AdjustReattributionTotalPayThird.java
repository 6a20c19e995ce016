/*
 * Computes the same daily reattribution revenue total as the adaddcash job, but from third-party
 * payments in addcash. Those payments carry a deviceid, which is mapped to an adid first. Results
 * go to adjust_adv_totalpaythird_tracker with reattributed = 'true', after a delete of that day,
 * timezone and flag queued in the same batch. Payment rows are read through the big-data statement
 * and written through the MySQL statement.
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

public class AdjustReattributionTotalPayThird extends SQLBase {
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
		// The timezone must parse as a number; for example, "5.5" stays "5.5". It is inlined
		// unquoted into the insert and the delete, and a bad value throws here before any
		// statement is obtained.
		String timezoneValue = new BigDecimal(timezone).toPlainString();
		try {
			stmt = getBigDataStatement(statementId);
			
			// Payments are joined twice. First, deviceid is matched to the adid on the device's
			// latest dt, taken from reattributed = 1 rows dated mOpenDate or later. Then that adid
			// is matched to its latest reattribution. thirdpay_channel != '0' also drops rows
			// whose channel is null. period is the floored day gap; for example, 172800 gives 2.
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
					"select '" + day + "' as logdate, createdate, floor((a.eventtime-c.eventtime)/86400) as period, ifnull(cast(platform as string),'') platform, country, tracker, sum(cashadd) as totalpay " + 
					"from (" +
					"select eventtime, deviceid, cashadd " +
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
					"from attribution)c on b.adid = c.adid " +
					"group by createdate, period, platform, country, tracker";
			
			rs = stmt.executeQuery(sb);
			
			sb = "insert into adjust_adv_totalpaythird_tracker(logdate,createdate,timezone,period,platform,country,tracker,reattributed,totalpay) values (?,?," + timezoneValue + ",?,?,?,?,'true',?)";
			ps = getMysqlStatement(sb);
			
			sb = "delete from adjust_adv_totalpaythird_tracker where logdate = '" + day + "' and timezone = " + timezoneValue + " and reattributed = 'true'";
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
			// Commit is reached only after the whole batch has run. Any exception skips it and
			// goes straight to the finally block, which closes all three resources.
			ps.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmt, rs);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Expects day, statementId and timezone. It does nothing unless there are exactly three
		// arguments and the first parses as a day.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new AdjustReattributionTotalPayThird().selectAndInsertMysql(args[0], args[1], args[2]);
        }
	}
}
