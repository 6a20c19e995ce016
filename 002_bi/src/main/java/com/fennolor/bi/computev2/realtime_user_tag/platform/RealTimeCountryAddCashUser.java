/*
 * Counts, for one day, the distinct paying users per platform and user tag, and upserts the counts
 * into realtime_addcash_user_tag. The day filter is a single logday, or a timezone-local eventtime
 * window when is_multi_timezone is "true". One joined query returns each platform's counts
 * together with the five-minute slot of that platform's latest add-cash record. Each row is added
 * to an insert batch, and the batch is committed at the end; main invokes the method with
 * command-line arguments.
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
 * 万圆玉入-出付费用户数
 */
public class RealTimeCountryAddCashUser extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user_tag";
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
			// The three-day logday range keeps records stored under an adjacent logday, while the
			// eventtime bounds restrict them to the local day of the timezone.
			if(is_multi_timezone.equals("true")){
				String beforeDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", ""); 
				String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				// Rounds the latest eventtime down to a multiple of 300 seconds (e.g. 1250 becomes
				// 1200), then adds (timezone - 8) * 60 minutes; timezone "5" adds 180 minutes.
				selTime = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?-8)*60) minute) as fiveMinute ";
				timeParams.add(timezone);
				 where = " a.logday >="+beforeDay+" and a.logday <="+nextDay+" and a.eventtime >="+startTime+" and a.eventtime <="+endTime+" ";
			}else{
				String logDay = day.replaceAll("-", "");
				
				selTime = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
				where = " a.logday = ? ";
				whereParams.add(logDay);
			}
			selStmt = getMysqlReadStatement("select b.fiveMinute, a.platform, a.tagvalue, a.nums from (select b.tagvalue, a.platform, count(distinct a.userid) as nums from realtime_addcash a "
					+ "inner join realtime_tag b on a.userid=b.userid "
					+ "where "+where+" and a.platform != '0' group by b.tagvalue, a.platform"
					+ ")a inner join (select platform, "
					+ selTime
					+ "from realtime_addcash a where "+where+" group by platform)b on a.platform = b.platform");
			// The order matches the placeholders: the counting where, then the selTime timezone,
			// then the platform subquery's where. Only one of the two lists is non-empty in either
			// mode.
			List<String> selParams = new ArrayList<>();
			selParams.addAll(whereParams);
			selParams.addAll(timeParams);
			selParams.addAll(whereParams);
			for (int i = 0; i < selParams.size(); i++) {
				selStmt.setString(i + 1, selParams.get(i));
			}
			rs = selStmt.executeQuery();

			// serverid and channelid are fixed at '0'. A duplicate key replaces addcash_user, so a
			// rerun for the same day overwrites earlier values.
			insStmt = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user)"
					+" values (?,?,?,'0','0',?,?,?) ON DUPLICATE KEY UPDATE addcash_user=VALUES(addcash_user)");

			Timestamp dayts = new Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
				insStmt.setTimestamp(1, dayts);
				insStmt.setString(2, timezone);
				// Keeps "HH:mm" from the slot text, so a value ending in 09:35:00 is stored as
				// "09:35".
				insStmt.setString(3, rs.getString(1).substring(11, 16));
				insStmt.setString(4, rs.getString(2));
				// Users whose tag is null are grouped under "UnknownUser".
				insStmt.setString(5, rs.getString(3) == null ? "UnknownUser" : rs.getString(3));
				insStmt.setInt(6, rs.getInt(4));
				insStmt.addBatch();
			}
			insStmt.executeBatch();
			insStmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selStmt, insStmt, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments (day, statementId, timezone) and a first argument
		// that DateUtil.getDay accepts; otherwise it silently returns.
		if (args.length == 3){
			if (DateUtil.getDay(args[0]) != null){
				new RealTimeCountryAddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
