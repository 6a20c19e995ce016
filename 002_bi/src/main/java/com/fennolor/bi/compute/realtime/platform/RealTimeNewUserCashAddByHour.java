/*
 * Sums the day's recharge amounts per hour and platform for users who have no totalusercreate row
 * before day, and rewrites them in realtime_new_user_cashadd_by_hour. One query reduces
 * realtime_addcash to one total, hour and platform per user. RealTimeComputeUtil turns the grouped
 * rows into an (hour, platform) map. A batch then deletes the day's non-zero-platform rows,
 * inserts one row per map entry, and commits.
 */
package com.fennolor.bi.compute.realtime.platform;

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

public class RealTimeNewUserCashAddByHour extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_cashadd_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String whichStatementForSpark) throws Exception {

		LOGGER.info("start, day={}, statementId={}", day, whichStatementForSpark);
		TimeUtil util = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement st = null;
		ResultSet sourceRs = null;
		String logday = day.replaceAll("-", "");

		try {
			
			// Each user's whole day is credited to a single bucket: the hour of their earliest
			// logtime (left(...,13) keeps "yyyy-MM-dd HH") and their first platform by eventtime.
			// Example: a user adding 10 on platform 2 in hour 09 and 5 on platform 3 in hour 15
			// contributes 15 to hour 09, platform 2, when eventtime and logtime order agree.
			String sql = new StringBuilder()
			.append("select left(a.logtime,13) as hour, ")
			.append("a.platform, sum(totalcash) from ")
			.append("(select substring_index(group_concat(distinct platform order by eventtime),',',1) ")
			.append("as platform, userid, min(logtime) as logtime, sum(cashadd) as totalcash ")
			.append("from realtime_addcash where logday = ").append(logday)
			.append(" group by userid) a left join totalusercreate b on a.userid = b.userid ")
			.append("and b.createday < '").append(day)
			.append("' where b.userid is null group by hour, a.platform").toString();
			
			st = this.getMysqlReadStatement(sql);
			sourceRs = st.executeQuery();
			// The day is passed along with the rows to build the map.
			Map<HourAndIdBean,Integer> map = RealTimeComputeUtil.getNewUserCashAddMapByHour(sourceRs, day);
			
			String insertSql = "insert into " + TABLE + " "
					+ "(day,hour,serverid,channelid,platformid,new_user_cashadd) " + "values (?,?,'0','0',?,?)";
			ps = this.getMysqlStatement(insertSql);

			String deleteSql = "delete from " + TABLE + " where day = '"
					+ day + "' and serverid = '0' "
					+ "and channelid = '0' and platformid != '0' ";
			// Queued before the inserts so rerunning the same day replaces its non-zero-platform
			// rows instead of duplicating them.
			ps.addBatch(deleteSql);

			// Rows are dated with day itself, not a shifted cohort day as in the retention jobs.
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
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			this.closeAllConnection(st, ps, sourceRs);
		}
	}

	/**
	 * Runs only with a parseable day and a statement id, and otherwise returns silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeNewUserCashAddByHour obj = new RealTimeNewUserCashAddByHour();
		obj.selectAndInsertMysql(args[0], args[1]);
	}
		
}
