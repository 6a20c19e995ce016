/*
 * Counts, for one day, the distinct devices that have add-cash records, per platform and device
 * tag, and writes the counts into realtime_addcash_device_tag. selectAndInsertMysql first builds a
 * filter: either a single logday, or a local-day eventtime window when is_multi_timezone is
 * "true". It runs one joined read query, where each platform's counts carry the five-minute slot
 * of that platform's latest record. It then batches one upsert per result row and commits; main
 * runs it from the command line.
 */
package com.fennolor.bi.computev2.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 万圆玉入-设备数
 */
public class RealTimeCountryAddCashDevice extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_device_tag";
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement insStmt = null;
		PreparedStatement selStmt = null;
		ResultSet rs= null;
		try {
			String selTime = null;
			String where = null;
			List<String> whereParams = new ArrayList<>();
			List<String> timeParams = new ArrayList<>();
			// In multi-timezone mode logday spans the neighbouring days on both sides. Records
			// filed under an adjacent logday are still counted when their eventtime falls inside
			// the local day of the given timezone.
			if(is_multi_timezone.equals("true")){
				String beforeDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", ""); 
				String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				// floor(max/300)*300 rounds the latest eventtime down to a five-minute boundary,
				// so 1000 becomes 900. The result is then shifted by (timezone - 8) hours; a
				// timezone of "0" gives -480 minutes.
				selTime = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?-8)*60) minute) as fiveMinute ";
				timeParams.add(timezone);
				 where = " a.logday >="+beforeDay+" and a.logday <="+nextDay+" and a.eventtime >="+startTime+" and a.eventtime <="+endTime;
			}else{
				String logDay = day.replaceAll("-", "");
				
				// Rounds the latest logtime down to five minutes the same way, without any
				// timezone shift.
				selTime = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
				where = " a.logday = ? ";
				whereParams.add(logDay);
			}
			selStmt = getMysqlReadStatement("select b.fiveMinute, a.platform, a.tagvalue, a.nums from (select b.tagvalue, a.platform, count(distinct a.deviceid) as nums from realtime_addcash a "
					+ "inner join realtime_deviceid_tag b on a.deviceid = b.deviceid where "+where+" group by b.tagvalue, a.platform"
					+ ")a inner join (select platform, "
					+ selTime
					+ "from realtime_addcash a where "+where+" group by platform)b on a.platform = b.platform");
			// Placeholders are bound in text order: the counting subquery's where, then the
			// platform subquery's selTime, then its where. In multi-timezone mode whereParams is
			// empty, so only the timezone is bound.
			List<String> selParams = new ArrayList<>();
			selParams.addAll(whereParams);
			selParams.addAll(timeParams);
			selParams.addAll(whereParams);
			for (int i = 0; i < selParams.size(); i++) {
				selStmt.setString(i + 1, selParams.get(i));
			}
			rs = selStmt.executeQuery();

			// serverid and channelid are always '0'. On a key collision only addcash_device is
			// replaced, so rerunning the same day overwrites counts instead of adding rows.
			insStmt = getMysqlStatement("insert into " + TABLE + " (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device)"
					+" values (?,?,?,'0','0',?,?,?) ON DUPLICATE KEY UPDATE addcash_device=VALUES(addcash_device)");

			Timestamp dayts = new Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
				insStmt.setTimestamp(1, dayts);
				insStmt.setString(2, timezone);
				// Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" value give "HH:mm", e.g. a value
				// ending in 13:05:00 is stored as "13:05".
				insStmt.setString(3, rs.getString(1).substring(11, 16));
				insStmt.setString(4, rs.getString(2));
				// A null tag is stored as "Unknown".
				insStmt.setString(5, rs.getString(3) == null ? "Unknown" : rs.getString(3));
				insStmt.setInt(6, rs.getInt(4));
				insStmt.addBatch();
			}
			insStmt.executeBatch();
			// Commits the whole batch through the insert statement's connection.
			insStmt.getConnection().commit();	
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selStmt, insStmt, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Does nothing unless exactly three arguments are given and the first parses as a day. The
		// arguments are day, statementId (used only in the log line) and timezone.
		if (args.length == 3){
			if (DateUtil.getDay(args[0]) != null){
				new RealTimeCountryAddCashDevice().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
