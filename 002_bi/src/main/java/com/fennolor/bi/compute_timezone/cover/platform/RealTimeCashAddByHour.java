/*
 * Totals cashadd from the addcash table by hour and platform for one day, then writes the totals
 * into realtime_cashadd_by_hour with serverid and channelid fixed at '0'. selectAndInsertMysql
 * first picks the hour expression and the filter for either the multi-timezone or the
 * single-timezone layout. It runs the grouped query on the big-data statement and turns the rows
 * into a map through RealTimeComputeUtil. It then deletes the day's platform rows for the timezone
 * and batch-inserts the map entries before a single commit.
 */
package com.fennolor.bi.compute_timezone.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCashAddByHour extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil clock = new TimeUtil();
		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			String timeColumn;
			String whereCondition;
			// With multi-timezone data the hour comes from eventtime shifted by the offset in
			// hours, so a local day can hold events from the neighbouring dt partitions; dt is
			// widened on both sides, and the eventtime bounds keep only the local day.
			if(is_multi_timezone.equals("true")){
				String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
				String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
				long startTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				timeColumn = " substring(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String),1,13) as hour ";
				whereCondition = " dt >= '"+dayBefore+"' and dt <= '"+dayAfter+"' and eventtime >= "+startTimestamp+" and eventtime <= "+endTimestamp+" ";
			}else {
				// Here logtime is already local, so its first 13 characters give 'yyyy-MM-dd HH',
				// and only the day's own dt partition is read.
				timeColumn = " substring(logtime,1,13) as hour ";
				whereCondition = " dt = '"+day+"' ";
			}
			
			stmt = getBigDataStatement(statementId);
			rs = stmt.executeQuery("select " + timeColumn + ", platform, sum(cashadd) from addcash where "+whereCondition+" group by hour,platform");
			
			// Each key carries an hour and a platform id, which are bound below as the hour and
			// platformid columns.
			Map<HourAndIdBean, Integer> cashAddByHourMap = RealTimeComputeUtil.getCashAddMapByHour(rs, day);
			ps = getMysqlStatement("insert into realtime_cashadd_by_hour (day,timezone,hour,serverid,channelid,platformid,cashadd) values (?,"+timezone+",?,'0','0',?,?)");
			// Removes this day's earlier platform rows for the timezone before the inserts, so a
			// rerun replaces them instead of adding to them; rows with platformid '0' are kept.
			ps.execute("delete from realtime_cashadd_by_hour where day = '"+ day +"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");
			
			// Built from the requested day rather than the clock, so every row of a run carries
			// the same day value.
			Timestamp now = new Timestamp(DateUtil.getDay(day).getTime());
			for (Map.Entry<HourAndIdBean, Integer> entry : cashAddByHourMap.entrySet()) {
				HourAndIdBean hourAndPlatform = entry.getKey();
				Integer addcash = entry.getValue();
				ps.setTimestamp(1, now);
				ps.setInt(2, hourAndPlatform.getHour());
				ps.setString(3, hourAndPlatform.getId());
				ps.setInt(4, addcash);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			
			LOGGER.info("end, useTime={}", clock.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmt, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments (day, statement id, timezone) and a day that
		// DateUtil.getDay accepts; otherwise it returns without doing anything.
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				RealTimeCashAddByHour solve = new RealTimeCashAddByHour();
				solve.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
