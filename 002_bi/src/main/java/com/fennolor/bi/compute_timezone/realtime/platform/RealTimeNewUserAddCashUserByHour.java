/*
 * Counts, for one day in a given timezone, the new users whose first cash-add event falls in each
 * local hour, split by platform, and rewrites those rows in
 * realtime_new_user_addcash_user_by_hour. One aggregate query over realtime_addcash is turned into
 * an hour-and-platform map by RealTimeComputeUtil. A delete and one insert per map entry then go
 * out as a single batch, followed by a commit.
 */
package com.fennolor.bi.compute_timezone.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewUserAddCashUserByHour extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_addcash_user_by_hour";

	/**
	 * Parsing as a BigDecimal throws for a null or non-numeric timezone before the string is
	 * pasted into SQL text; the parsed number itself is discarded.
	 */
	private static void requireNumericTimezone(String timezone) {
		new BigDecimal(timezone);
	}

	@Override
	public void selectAndInsertMysql(String day, String whichStatementForSpark, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, whichStatementForSpark, timezone);
		requireNumericTimezone(timezone);
		TimeUtil util = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement st = null;
		ResultSet sourceRs = null;
		// The logday bounds reach one day to either side, with dashes removed. They only narrow
		// the scan, and the eventtime bounds do the exact cut to the local day.
		String logdayStart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String logdayEnd = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
		long eventtimeStart = TimeUtil.strToTimestamp(day + " 00:00:00",
				timezone);
		long eventtimeEnd = TimeUtil.strToTimestamp(day + " 23:59:59",
				timezone);

		try {
			
			// Each user becomes one row holding the earliest eventtime and the platform listed
			// first in eventtime order. Users with a totalusercreate row dated before this day in
			// this timezone are dropped by the b.userid is null check. The hour is shifted by
			// (timezone-8) hours, so timezone 5.5 adds -150 minutes, and left(...,13) keeps
			// "yyyy-MM-dd HH".
			String sql = new StringBuilder()
			.append("select left(date_add(FROM_UNIXTIME(a.eventtime),interval ")
			.append("(("+timezone+"-8)*60) minute),13) as hour, ")
			.append("a.platform, count(distinct a.userid) from ")
			.append("(select substring_index(group_concat(distinct platform order by eventtime),',',1) ")
			.append("as platform ,userid, min(eventtime) as eventtime ")
			.append("from realtime_addcash where logday >= ").append(logdayStart)
			.append(" and logday <= ").append(logdayEnd)
			.append(" and eventtime >= ").append(eventtimeStart)
			.append(" and eventtime <= ").append(eventtimeEnd)
			.append(" group by userid) a left join totalusercreate b on a.userid = b.userid ")
			.append("and b.createday < '").append(day)
			.append("' and b.timezone = ").append(timezone)
			.append(" where b.userid is null group by hour, a.platform").toString();
			
			st = this.getMysqlReadStatement(sql);
			sourceRs = st.executeQuery();
			Map<HourAndIdBean,Integer> map = RealTimeComputeUtil.getNewUserAddcashUserMapByHour(sourceRs, day);
			
			String insertSql = "insert into " + TABLE + " "
					+ "(day,timezone,hour,serverid,channelid,platformid,new_user_addcash_user) " + "values (?,"+ timezone +",?,'0','0',?,?)";
			ps = this.getMysqlStatement(insertSql);

			String deleteSql = "delete from " + TABLE + " where day = '"
					+ day + "' and timezone = " + timezone + " and serverid = '0'" 
					+ " and channelid = '0' and platformid != '0'";
			// The delete is queued ahead of the inserts so a rerun replaces this day's
			// per-platform rows; rows with platformid '0' are left alone.
			ps.addBatch(deleteSql);

			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			for (Map.Entry<HourAndIdBean,Integer> entry : map.entrySet()) {
				HourAndIdBean key = entry.getKey();
				Integer addcashUser = entry.getValue();
				
				ps.setTimestamp(1, sqlDay);
				ps.setInt(2, key.getHour());
				ps.setString(3, key.getId());
				ps.setInt(4, addcashUser);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			this.closeAllConnection(st, ps, sourceRs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Exits silently unless given exactly a day, a statement id and a timezone, with a day
		// that parses.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeNewUserAddCashUserByHour obj = new RealTimeNewUserAddCashUserByHour();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}
		
}
