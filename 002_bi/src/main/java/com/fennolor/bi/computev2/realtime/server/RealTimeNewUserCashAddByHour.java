/*
 * Sums the cashadd of users with no creation record before a given day in the same timezone, per
 * server and hour, and replaces those sums for that day and timezone in
 * realtime_new_user_cashadd_by_hour. The timezone is checked first, then the query is built for
 * single- or multi-timezone data. RealTimeComputeUtil folds the grouped rows into a map keyed by
 * hour and server id, which is batched into the insert after the old per-server rows are deleted.
 * One commit follows.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增用户充值(消费)(按小时)
 */
public class RealTimeNewUserCashAddByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_cashadd_by_hour";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Accepts an optional sign, digits and an optional decimal part, so "+5.5" and "8" pass
		// while "UTC" throws. The check runs before any SQL is built or any connection is used.
		if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("timezone must be numeric: " + timezone);
		}
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement selectStatement = null;
		ResultSet rs = null;
		
		try {

			//条件
			String conditions = "";
			String hour = "";
			String time_name = "";
			if (is_multi_timezone.equals("true")) {
			
				String pre_day = "";
				String next_day = "";
				long starttime = 0l;
				long endtime = 0l;
				
				pre_day = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				next_day = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				// These bounds are the local start and end of day in timezone, while the logday
				// range at offsets -1 and 1 keeps the partition scan wide enough.
				starttime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				endtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				time_name = " eventtime ";
				// Shifts eventtime by (timezone-8) hours before cutting to yyyy-MM-dd HH, so 5.5
				// moves it back 150 minutes.
				hour = " left(date_add(FROM_UNIXTIME(a.eventtime),interval (("+timezone+"-8)*60) minute),13) as hour ";
				conditions = " a.logday >=" + pre_day + " and a.logday <=" + next_day + " and a.eventtime >=" + starttime + " and a.eventtime <=" + endtime + " ";
			
			} else {
				
				String logday = day.replaceAll("-", "");
				time_name = " logtime ";
				hour = " left(a.logtime,13) as hour ";
				conditions = " a.logday = " + logday + " ";
			}
			
			//新增用户充值 按小时
			String hour_new_user_cashadd_sql = "select "+hour+", a.serverid, sum(cashadd) from realtime_addcash a "
					+ "left join totalusercreate b "
					+ "on a.userid = b.userid and a.serverid = b.serverid "
					+ "and b.timezone = "+timezone+" and b.createday < '"+day+"'"
					+ " where " + conditions + " and b.userid is null group by hour, a.serverid ";
			
			selectStatement = getMysqlReadStatement(hour_new_user_cashadd_sql);
			rs = selectStatement.executeQuery();
			Map<HourAndIdBean, Integer> resultMap = RealTimeComputeUtil.getNewUserCashAddMapByHour(rs, day);
			
			ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,new_user_cashadd) values (?,"+ timezone +",?,?,'0','0',?)");
			
			// Targets only rows with serverid other than '0' and channelid and platformid '0', the
			// same slice the insert writes.
			ps.execute("delete from " + TABLE +" where day = '"+day+"' and timezone = "+timezone+" " 
					+ "and channelid = '0' and platformid = '0' and serverid != '0' ");
			Timestamp calTime = new Timestamp(DateUtil.getDay(day).getTime());
			
			for (Map.Entry<HourAndIdBean, Integer> temp : resultMap.entrySet()) {
				HourAndIdBean key = temp.getKey();
				Integer value = temp.getValue();
				ps.setTimestamp(1, calTime);
				ps.setInt(2, key.getHour());
				ps.setString(3, key.getId()); 
				// Each map value is written as an int into new_user_cashadd.
				ps.setInt(4, value);
				ps.addBatch();
			}
			
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} finally {
			closeAllConnection(selectStatement, ps, rs);
		}
		
	}
	
	/**
	 * Does nothing unless given exactly three arguments and a day that DateUtil.getDay accepts.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RealTimeNewUserCashAddByHour test = new RealTimeNewUserCashAddByHour();
			test.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
