/*
 * Builds the per-channel retention row for users created on a cohort date derived from the run
 * date by an offset of -89, and stores it in user_90day_left. Creator counts and then
 * active-on-run-date counts are gathered into one channel map from the big-data side. The map is
 * written as one MySQL batch, led by a delete of the cohort date's channel rows, then committed
 * before all resources are closed.
 */
package com.fennolor.bi.computev2.offline.channel;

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

public class User90DayLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil util = new TimeUtil();
		// Normalising through Integer.parseInt strips spaces and leading zeros, for example " 03"
		// becomes "3". Non-numeric input fails here, before any connection work.
		timezone = String.valueOf(Integer.parseInt(timezone.trim()));
		PreparedStatement ps = null;
		Statement statement = null; 
		ResultSet userCreateResult = null, dayLeftResult = null;
		String originDay = DateUtil.getFewDaysAgoString(day, -89);
		// Returning early leaves both databases untouched when the cohort date falls before the
		// opening date.
		if (!DateUtil.isOpenedDate(originDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			statement = getBigDataStatement(statementId);

			String sql = "select channel,count(distinct userid) from totalusercreate"
					+ " where dt = '"+ originDay +"' and timezone = " + timezone +" and platform = 0" + 
					" and serverid = 0 and channel != '0' group by channel";
			userCreateResult = statement.executeQuery(sql);
			Map<String, UserDayLeftBean> channelMap = new HashMap<String, UserDayLeftBean>();

			// Must run before computeLeftLoginUserNum, because both write into the same
			// channelMap, which is keyed by channel.
			ComputeUtil.computeLeftUserCreateNum(userCreateResult, channelMap);

			// Only the creators of originDay who also appear in dayuseractive on day survive the
			// is-not-null filter, counted once per channel.
			sql = "select a.channel,count(distinct a.userid) from (select distinct channel,userid from totalusercreate where dt = '"+ originDay +"'"
					+ " and timezone = " + timezone +" and platform = 0 and serverid = 0 and channel != '0')" +
					" as a left join (select distinct userid from dayuseractive where dt = '"+ day +"'" +
					" and timezone = " + timezone +") b on a.userid = b.userid where b.userid is not null"
					+ " group by a.channel";
			dayLeftResult = statement.executeQuery(sql);
			
			ComputeUtil.computeLeftLoginUserNum(dayLeftResult, channelMap);
			
			ps = getMysqlStatement("insert into user_90day_left (day,timezone,channelid,usercreatenum,loginusernum,"
					+ "leftnum) values (?," + timezone + ",?,?,?,?)");
			// Added to the batch before any insert, so old rows for this cohort date and zone are
			// cleared first and a rerun does not duplicate them.
			String deleteSql = "delete from user_90day_left where day = '"+ originDay +"'" +
					" and timezone = " + timezone + " and serverid = '0' and platformid = '0' and channelid != '0'";
			ps.addBatch(deleteSql);
			// Every inserted row carries the cohort date, not the run date.
			Timestamp timestamp = new Timestamp(DateUtil.getDay(originDay).getTime());
			
			for (Map.Entry<String, UserDayLeftBean> entry : channelMap.entrySet()) {
				UserDayLeftBean tempUserBean = entry.getValue();

				ps.setTimestamp(1, timestamp);
				ps.setString(2, tempUserBean.getId());
				ps.setInt(3, tempUserBean.getUserCreateNum());
				ps.setInt(4, tempUserBean.getLoginUserNum());
				ps.setFloat(5, tempUserBean.getDayLeft());
				ps.addBatch();
			}

			ps.executeBatch();
			// The writes take effect only at this commit; if executeBatch throws, the commit is
			// skipped and the finally block still closes everything.
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			closeAllConnection(ps, statement, userCreateResult, dayLeftResult);
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			User90DayLeft left = new User90DayLeft();
			left.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
	
	
	
}
