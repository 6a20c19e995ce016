/*
 * Measures 180-day user retention per channel: of the users created 179 days before the given day,
 * how many were active on that day. selectAndInsertMysql counts creations per channel, then counts
 * the same users found in dayuseractive, and ComputeUtil merges both into one map of
 * UserDayLeftBean. Each bean becomes a row in user_180day_left dated by the creation date. Before
 * those rows, a delete of that date's channel rows is queued. main runs it from three arguments.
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

public class User180DayLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String logicDay, String bigDataName, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", logicDay, bigDataName, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstInsert = null;
		Statement statement = null;
		ResultSet rs = null;
		ResultSet leftRs = null;
		
		// 用户创建日期：计算日期前179天
		String beforeDate = DateUtil.getFewDaysAgoString(logicDay, -179);

		// 开服日期之前不计算
		if (!DateUtil.isOpenedDate(beforeDate)) {
			// If the creation date is before the open date, the job stops before touching either
			// database.
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			statement = getBigDataStatement(bigDataName);
			// Creation counts come only from rows with platform 0, serverid 0, this timezone and a
			// channel other than '0', one distinct-user count per channel.
			rs = statement.executeQuery("select channel,count(distinct userid) from totalusercreate where dt = '" + beforeDate + "'" + " and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0' group by channel");
			Map<String, UserDayLeftBean> leftBeanList = new HashMap<String, UserDayLeftBean>();
			// Fills the map from rs before the statement is reused, since running another query on
			// the same Statement closes rs under JDBC.
			ComputeUtil.computeLeftUserCreateNum(rs, leftBeanList);

			// Requiring b.userid to be non-null turns the left join into a match: only users
			// created on beforeDate and active on logicDay are counted.
			leftRs = statement.executeQuery("select a.channel,count(distinct a.userid) from (select distinct channel,userid from totalusercreate where dt = '" + beforeDate + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0') as a left join (select distinct userid from dayuseractive where dt = '" + logicDay + "' and timezone = " + timezone + ") b on a.userid = b.userid where b.userid is not null group by a.channel");
			// Merges the login counts into the beans created by the previous call.
			ComputeUtil.computeLeftLoginUserNum(leftRs, leftBeanList);

			pstInsert = getMysqlStatement("insert into user_180day_left (day,timezone,channelid,usercreatenum,loginusernum,leftnum) values (?,"+timezone+",?,?,?,?)");
			pstInsert.addBatch("delete from user_180day_left where day = '" + beforeDate + "' and timezone = " + timezone + " and serverid = '0' and platformid = '0' and channelid != '0'");
			// The -179 offset counts the creation date as day one, so creation on D and activity
			// on D+179 give the 180th day. Rows carry the creation date.
			Timestamp time = new Timestamp(DateUtil.getDay(beforeDate).getTime());

			for (Map.Entry<String, UserDayLeftBean> leftBeanEntry : leftBeanList.entrySet()) {
				UserDayLeftBean dayLeftBean = leftBeanEntry.getValue();
				pstInsert.setTimestamp(1, time);
				pstInsert.setString(2, dayLeftBean.getId());
				pstInsert.setInt(3, dayLeftBean.getUserCreateNum());
				pstInsert.setInt(4, dayLeftBean.getLoginUserNum());
				// leftnum takes the bean's getDayLeft value.
				pstInsert.setFloat(5, dayLeftBean.getDayLeft());
				pstInsert.addBatch();
			}
			// The delete is first in the batch, so rerunning the same logic day replaces the rows
			// for that creation date.
			pstInsert.executeBatch();
			pstInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(pstInsert, statement, rs, leftRs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Exactly three arguments are required, and getDay must return non-null for the first;
		// otherwise nothing runs.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			User180DayLeft dayLeft = new User180DayLeft();
			dayLeft.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
