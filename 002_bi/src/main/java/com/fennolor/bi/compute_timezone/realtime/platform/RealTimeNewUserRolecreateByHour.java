/*
 * Counts, for one day in a given timezone, the new users whose first role creation falls in each
 * local hour, per platform, and rewrites those rows in realtime_newuser_rolecreate_byhour. Rows
 * from the aggregate query are bound straight into the insert without an intermediate map. They
 * are queued behind a delete in the same batch, then committed.
 */
package com.fennolor.bi.compute_timezone.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewUserRolecreateByHour extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_newuser_rolecreate_byhour";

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
		// Logday spans a day to either side only to bound the scan; the eventtime range is the
		// local day itself.
		String logdayStart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String logdayEnd = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
		long eventtimeStart = TimeUtil.strToTimestamp(day + " 00:00:00",
				timezone);
		long eventtimeEnd = TimeUtil.strToTimestamp(day + " 23:59:59",
				timezone);

		try {
			
			// substring(...,12,2) takes the two hour digits of the datetime after its (timezone-8)
			// hour shift, so "... 07:42:10" gives "07". The left join with b.userid is null drops
			// users created before this day in the same timezone.
			String sql = new StringBuilder()
			.append("select substring(date_add(FROM_UNIXTIME(a.eventtime),interval (("+timezone+"-8)*60) minute),12,2) as hour,")
			.append("a.platform,count(distinct a.userid) from ")
			.append("(select substring_index(group_concat(distinct platform order by eventtime),',',1) as platform ,")
			.append("userid, min(eventtime) as eventtime from realtime_rolecreate where logday >= ").append(logdayStart) 
			.append(" and logday <= ").append(logdayEnd) 
			.append(" and eventtime >= ").append(eventtimeStart) 
			.append(" and eventtime <= ").append(eventtimeEnd) 
			.append(" group by userid) a left join totalusercreate b on a.userid = b.userid ")
			.append("and b.createday <'").append(day).append("' and b.timezone = ").append(timezone)
			.append(" where b.userid is null group by hour,a.platform").toString();
			
			st = this.getMysqlReadStatement(sql);
			sourceRs = st.executeQuery();
			
			// Column order here puts hour before timezone, so the placeholders are day, hour,
			// serverid, channelid, platformid and count.
			String insertSql = "insert into " + TABLE
					+ " (day,hour,timezone,serverid,channelid,platformid"
					+ ",newuser_rolecreate) values (?,?,"+ timezone + ",?,?,?,?)";
			ps = this.getMysqlStatement(insertSql);

			String deleteSql = "delete from " + TABLE + " where day = '"
					+ day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'" ;
			ps.addBatch(deleteSql);

			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			while (sourceRs.next()) {
				String hour = sourceRs.getString(1);
				// A null hour has no number to parse, so the row is skipped rather than failing in
				// parseInt.
				if(hour == null){
					continue;
				}
				ps.setTimestamp(1, sqlDay);
				ps.setInt(2, Integer.parseInt(hour));
				ps.setString(3, "0");
				ps.setString(4, "0");
				ps.setString(5, sourceRs.getString(2));
				ps.setInt(6, sourceRs.getInt(3));
			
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
		// Does nothing unless given three arguments with a parseable day.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeNewUserRolecreateByHour obj = new RealTimeNewUserRolecreateByHour();
		obj.selectAndInsertMysql(args[0], args[1], args[2]);
	}
		
}
