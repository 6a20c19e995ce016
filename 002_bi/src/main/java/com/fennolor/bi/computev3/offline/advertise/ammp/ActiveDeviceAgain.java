/*
 * Counts, per attribution tracker, the distinct devices with steplogreport rows on the given day
 * that also have rows on the revisit day, and rewrites that day's MySQL rows for the timezone. The
 * date filters are built first. One big-data query then feeds a MySQL batch that deletes the old
 * rows and inserts the new ones under a single commit. Days that DateUtil.isOpenedDate rejects
 * return before any query runs.
 */
package com.fennolor.bi.computev3.offline.advertise.ammp;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 渠道回访用户(累积)
 * 
 */
public class ActiveDeviceAgain extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * The timezone is concatenated unquoted into both SQL statements, so it must be a numeric
	 * literal.
	 */
	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil t = new TimeUtil();
		PreparedStatement psInsert = null;
		Statement psSelect = null;
		ResultSet rsSelect = null;
		
		if(!DateUtil.isOpenedDate(day)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		//回访时间固定为前一天
		String revisitStartDay = DateUtil.getFewDaysAgoString(day, -1);
		// Start and end are the same date, so the b range below spans exactly one day.
		String revisitEndDay = DateUtil.getFewDaysAgoString(day, -1);
		
		String aDateCondition = "";
		String bDateCondition = "";
		// In multi-timezone mode, dt partitions are widened by one day on each side. The eventtime
		// bounds, local midnight to 23:59:59 of the day in timezone, then cut rows back to that
		// local day. Otherwise the dt partition alone filters.
		if(is_multi_timezone.equals("true")) {
			String dtStartA = DateUtil.getFewDaysAgoString(day, -1); //当地时间是美国时 需要多获取前一天数据
			String dtEndA = DateUtil.getFewDaysAgoString(day, 1); //当地时间是亚州时 需要多获取下一天数据
			long eventTimeStartA = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
			long eventTimeEndA = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
			aDateCondition = " a.dt >= '" + dtStartA + "' and a.dt <= '" + dtEndA + "' and a.eventtime >= " + eventTimeStartA + " and a.eventtime <= " + eventTimeEndA;
			
			String dtStartB = DateUtil.getFewDaysAgoString(revisitStartDay, -1); //当地时间是美国时 需要多获取前一天数据
			String dtEndB = DateUtil.getFewDaysAgoString(revisitEndDay, 1); //当地时间是亚州时 需要多获取下一天数据
			long eventTimeStartB = TimeUtil.strToTimestamp(revisitStartDay + " 00:00:00", timezone);
			long eventTimeEndB = TimeUtil.strToTimestamp(revisitEndDay + " 23:59:59", timezone);
			bDateCondition = " b.dt >= '" + dtStartB + "' and b.dt <= '" + dtEndB + "' and b.eventtime >= " + eventTimeStartB + " and b.eventtime <= " + eventTimeEndB;
		} else {
			aDateCondition = " a.dt = '" + day + "'";
			bDateCondition = " b.dt >= '" + revisitStartDay + "' and b.dt <= '" + revisitEndDay + "'";
		}
		
		try {
			psSelect = getBigDataStatement(statementId);
			// Joining steplogreport to itself on deviceid yields many row pairs per device;
			// count(distinct a.deviceid) collapses them so each device counts once per tracker.
			rsSelect = psSelect.executeQuery("select c.tracker, count(distinct a.deviceid) from steplogreport a inner join steplogreport b on a.deviceid = b.deviceid inner join zlattribution c on a.deviceid = c.deviceid " +
					"where " + aDateCondition + " and " + bDateCondition + " group by c.tracker");
			psInsert = getMysqlStatement("insert into ammp_active_device_again (day, timezone, tracker, active_device) values (?," + timezone + ",?,?)");
			// The delete is queued ahead of the inserts in the same batch, so rerunning a day
			// replaces its rows instead of duplicating them.
			psInsert.addBatch("delete from ammp_active_device_again where day = '" + day + "' and timezone=" + timezone + "");
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while (rsSelect.next()) {
				psInsert.setTimestamp(1, time);
				psInsert.setString(2, rsSelect.getString(1));
				psInsert.setInt(3, rsSelect.getInt(2));
				psInsert.addBatch();
			}
			psInsert.executeBatch();
			psInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(psInsert, psSelect, rsSelect);
		}
	}
	
	/**
	 * Runs only with exactly three arguments (day, statement id, timezone) and a day
	 * DateUtil.getDay can parse; otherwise it returns silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			ActiveDeviceAgain r = new ActiveDeviceAgain();
			r.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
