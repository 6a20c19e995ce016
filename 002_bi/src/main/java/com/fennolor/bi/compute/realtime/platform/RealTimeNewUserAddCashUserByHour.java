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

/**
 * Hourly count of users whose first recharge of the day falls in each hour and platform, limited
 * to users with no totalusercreate row before the day.
 */
public class RealTimeNewUserAddCashUserByHour extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_addcash_user_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String whichStatementForSpark) throws Exception {

		LOGGER.info("start, day={}, statementId={}", day, whichStatementForSpark);
		TimeUtil util = new TimeUtil();
		
		PreparedStatement ps = null;
		PreparedStatement st = null;
		ResultSet sourceRs = null;
		// Compact form, as in "20240310". It is appended without quotes into the inner query.
		String logday = day.replaceAll("-", "");

		try {
			
			// Each user is reduced to one row: earliest logtime and the platform seen first
			// (group_concat ordered by eventtime, first item); left(...,13) keeps "yyyy-MM-dd HH".
			String sql = new StringBuilder()
			.append("select left(a.logtime,13) as hour, ")
			.append("a.platform, count(distinct a.userid) from ")
			.append("(select substring_index(group_concat(distinct platform order by eventtime),',',1) ")
			.append("as platform ,userid, min(logtime) as logtime ")
			.append("from realtime_addcash where logday = ").append(logday)
			.append(" group by userid) a left join totalusercreate b on a.userid = b.userid ")
			.append("and b.createday < '").append(day)
			.append("' where b.userid is null group by hour, a.platform").toString();
			
			// The join keeps users with no create row before the day, so users created on the day
			// itself still count. Each user is one row, so a user falls in exactly one hour.
			st = this.getMysqlReadStatement(sql);
			sourceRs = st.executeQuery();
			// Keys pair the integer hour from "yyyy-MM-dd HH" with the platform id.
			Map<HourAndIdBean,Integer> map = RealTimeComputeUtil.getNewUserAddcashUserMapByHour(sourceRs, day);
			
			String insertSql = "insert into " + TABLE + " "
					+ "(day,hour,serverid,channelid,platformid,new_user_addcash_user) " + "values (?,?,'0','0',?,?)";
			ps = this.getMysqlStatement(insertSql);

			String deleteSql = "delete from " + TABLE + " where day = '"
					+ day + "' and serverid = '0'" 
					+ " and channelid = '0' and platformid != '0'";
			// The delete runs first in the same batch, so rows for this day and every
			// non-zero platform are replaced rather than duplicated on rerun. Platform 0 rows are
			// left alone.
			ps.addBatch(deleteSql);

			// Every row carries the same day timestamp, and the hour goes in its own column.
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
			// With an empty map the batch holds only the delete, which clears the day's platform
			// rows.
			ps.executeBatch();
			// Commit is explicit; a failure before here leaves the delete uncommitted.
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			this.closeAllConnection(st, ps, sourceRs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Exits without a message unless there are exactly two arguments and the first parses as a
		// day.
		if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		RealTimeNewUserAddCashUserByHour obj = new RealTimeNewUserAddCashUserByHour();
		obj.selectAndInsertMysql(args[0], args[1]);
	}
		
}
