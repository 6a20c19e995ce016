/*
 * Sums, for one day in a given timezone, the cash added by new users and rewrites
 * realtime_new_user_cashadd_by_hour. Sums are grouped by the local hour of each user's first
 * cash-add event and by that event's platform. The query is mapped by RealTimeComputeUtil, and
 * each map entry becomes an insert batched after a delete, then committed.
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

public class RealTimeNewUserCashAddByHour extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_cashadd_by_hour";

	/**
	 * Rejects a null or non-numeric timezone with an exception before the string reaches any SQL
	 * text.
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
		// Logday is widened by a day on each side; only eventtime limits rows to the local day.
		String logdayStart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String logdayEnd = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
		long eventtimeStart = TimeUtil.strToTimestamp(day + " 00:00:00",
				timezone);
		long eventtimeEnd = TimeUtil.strToTimestamp(day + " 23:59:59",
				timezone);

		try {
			
			// All of a user's cash adds for the day are summed into totalcash, but the whole sum
			// is placed at the hour of the user's first event, so adds at 10:05 and 15:40 both
			// land in hour 10. New users are those without a totalusercreate row dated before this
			// day in this timezone.
			String sql = new StringBuilder()
			.append("select left(date_add(FROM_UNIXTIME(a.eventtime),interval ")
			.append("(("+timezone+"-8)*60) minute),13) as hour, ")
			.append("a.platform, sum(totalcash) from ")
			.append("(select substring_index(group_concat(distinct platform order by eventtime),',',1) ")
			.append("as platform, userid, min(eventtime) as eventtime, sum(cashadd) as totalcash ")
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
			Map<HourAndIdBean,Integer> map = RealTimeComputeUtil.getNewUserCashAddMapByHour(sourceRs, day);
			
			String insertSql = "insert into " + TABLE + " "
					+ "(day,timezone,hour,serverid,channelid,platformid,new_user_cashadd) " + "values (?," + timezone + ",?,'0','0',?,?)";
			ps = this.getMysqlStatement(insertSql);

			String deleteSql = "delete from " + TABLE + " where day = '"
					+ day + "' and timezone = " + timezone + " and serverid = '0' "
					+ "and channelid = '0' and platformid != '0' ";
			// Runs before the inserts in the batch, so a rerun replaces this day's per-platform
			// rows instead of adding to them.
			ps.addBatch(deleteSql);

			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			for (Map.Entry<HourAndIdBean,Integer> entry : map.entrySet()) {
				HourAndIdBean key = entry.getKey();
				Integer newUserCashAdd = entry.getValue();
				
				ps.setTimestamp(1, sqlDay);
				ps.setInt(2, key.getHour());
				ps.setString(3, key.getId());
				ps.setInt(4, newUserCashAdd);
				ps.addBatch();
			}
			ps.executeBatch();
			// The commit is reached only after the whole batch has run; an exception skips it, and
			// the finally block still closes the statements.
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			this.closeAllConnection(st, ps, sourceRs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Exits unless exactly a day, a statement id and a timezone are given and the day parses.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeNewUserCashAddByHour obj = new RealTimeNewUserCashAddByHour();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}
		
}
