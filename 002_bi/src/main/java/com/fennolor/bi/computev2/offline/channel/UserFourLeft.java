/*
 * Produces per-channel retention figures for the users created on a cohort date derived from the
 * run date with an offset of -3, saved in user_four_left. Distinct creators per channel are
 * counted first, then those among them with activity on the run date, both merged through one
 * channel map. The map is flushed as a single MySQL batch that begins with a delete of the cohort
 * date's rows, and the batch is committed once.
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

public class UserFourLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil util = new TimeUtil();
		// A non-numeric zone throws here, and " 02" becomes "2", so the SQL below always receives
		// an integer literal.
		timezone = String.valueOf(Integer.parseInt(timezone.trim()));
		PreparedStatement ps = null;
		Statement statement = null; 
		ResultSet userCreateResult = null, dayLeftResult = null;
		String originDay = DateUtil.getFewDaysAgoString(day, -3);
		// The run stops before any query when the cohort date is earlier than the opening date.
		if (!DateUtil.isOpenedDate(originDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			statement = getBigDataStatement(statementId);
			String sql = "select channel,count(distinct userid) from totalusercreate" +
					" where dt = '"+ originDay +"' and timezone = " + timezone +" and platform = 0 " +
					"and serverid = 0 and channel != '0' group by channel";
			userCreateResult = statement.executeQuery(sql);
			// Shared by the two ComputeUtil calls and keyed by channel. The creator pass must come
			// before the login pass.
			Map<String, UserDayLeftBean> channelMap = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(userCreateResult, channelMap);
			// Filtering the left join on b.userid is not null keeps only creators of originDay who
			// were active on day. Each channel is counted with distinct user ids.
			sql = "select a.channel,count(distinct a.userid) from (select distinct channel,userid from totalusercreate where dt = '"+ originDay +"'" +
					" and timezone = " + timezone +" and platform = 0 and serverid = 0 and channel != '0')" +
					" as a left join (select distinct userid from dayuseractive where dt = '"+ day +"' " +
					"and timezone = " + timezone +") b on a.userid = b.userid where b.userid is not null" +
					" group by a.channel";
			dayLeftResult = statement.executeQuery(sql);
			ComputeUtil.computeLeftLoginUserNum(dayLeftResult, channelMap);
			ps = getMysqlStatement("insert into user_four_left (day,timezone,channelid," +
					"usercreatenum,loginusernum,user_four_left) values (?," + timezone + ",?,?,?,?)");
			// Queued first in the batch, so this cohort date's earlier rows for the zone are
			// removed before the new inserts land.
			String deleteSql = "delete from user_four_left where day = '"+ originDay +"' " +
					"and timezone = " + timezone + " and serverid = '0' and platformid = '0' and channelid != '0'";
			ps.addBatch(deleteSql);
			// Rows are dated by the cohort day, and the same Timestamp is reused for every
			// channel.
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
			// The commit makes the whole batch visible at once; a failure before it leaves nothing
			// committed, and the finally block closes all resources.
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			closeAllConnection(ps, statement, userCreateResult, dayLeftResult);
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		// Any argument count other than three, or a day that DateUtil.getDay maps to null, makes
		// main do nothing.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			UserFourLeft left = new UserFourLeft();
			left.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
	
}
