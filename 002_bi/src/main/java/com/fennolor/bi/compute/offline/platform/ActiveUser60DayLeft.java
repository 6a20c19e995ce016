/*
 * Computes, per platform, how many users active on the day 59 days before the given day were also
 * active on the given day. It writes the earlier count, the returning count and the bean's
 * retention figure to a MySQL table dated the earlier day. Two big-data queries fill one shared
 * map of UserDayLeftBean objects through ComputeUtil: cohort counts first, returning counts
 * second. The map is then written as one insert batch that runs and commits once.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveUser60DayLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement ps = null;
		Statement s = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;

		// An offset of -59 puts the earlier day and the given day 60 days apart, counting both
		// ends.
		String day60Ago = DateUtil.getFewDaysAgoString(day, -59);
		// Returns before any connection is opened, so nothing is written when the earlier day
		// fails the check.
		if(!DateUtil.isOpenedDate(day60Ago)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			s = getBigDataStatement(statementId);
			rs1 = s.executeQuery("select platform,count(distinct userid) from dayuseractive where dt = '"+day60Ago+"' group by platform");
			Map<String, UserDayLeftBean> retentionDayBeans = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(rs1, retentionDayBeans);

			// The not-null filter keeps only users active on both days on the same platform.
			rs2 = s.executeQuery("select a.platform,count(distinct a.userid) from " +
					"(select distinct platform,userid from dayuseractive where dt = '"+day60Ago+"') as a " +
					"left join (select distinct platform,userid from dayuseractive where dt = '"+day+"') b on a.userid = b.userid and a.platform = b.platform " +
							"where b.userid is not null group by a.platform order by a.platform");
			ComputeUtil.computeLeftLoginUserNum(rs2, retentionDayBeans);

			ps = getMysqlStatement("insert into active_user_60day_left (day,platformid,beforenum,afternum,leftnum) values (?,?,?,?,?)");
			// The delete and the new rows both target the earlier day, so each run replaces that
			// day's platform rows.
			ps.addBatch("delete from active_user_60day_left where day = '"+day60Ago+"'" +
					" and serverid = '0' and channelid = '0' and platformid != '0'");

			Timestamp time = new Timestamp(DateUtil.getDay(day60Ago).getTime());
			for (Map.Entry<String, UserDayLeftBean> entry : retentionDayBeans.entrySet()) {
				UserDayLeftBean obj = entry.getValue();
				ps.setTimestamp(1, time);
				ps.setString(2, obj.getId());
				ps.setInt(3, obj.getUserCreateNum());
				ps.setInt(4, obj.getLoginUserNum());
				ps.setFloat(5, obj.getDayLeft());
				ps.addBatch();
			}

			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps, s, rs1, rs2);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new ActiveUser60DayLeft().selectAndInsertMysql(args[0], args[1]);
		}
	}

}
