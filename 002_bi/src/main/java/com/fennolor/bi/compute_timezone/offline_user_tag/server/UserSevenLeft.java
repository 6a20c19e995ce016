/*
 * Computes seven-day retention per server and tag value for one timezone and writes it to the
 * MySQL table user_seven_left_tag. The creation day is six days before the given day. Two big-data
 * queries run on the statement from getBigDataStatement: the first counts users created on that
 * day, and the second counts which of them were active on the given day. ComputeUtil merges both
 * counts into one map keyed by server and tag. A single MySQL batch then deletes the old rows for
 * the creation day and inserts one row per map entry, and the batch is committed.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * user_seven_left_tag
 */
public class UserSevenLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Any failing query or insert propagates to the caller once the finally block has closed
	 * whatever was opened.
	 */
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlPreparedStatement = null;
		Statement bigDataStatement = null;
		ResultSet userCreateRs = null;
		ResultSet loginRs = null;

		// The timezone is concatenated unquoted into every SQL string below, so it is checked as a
		// number first. A value like "abc" throws NumberFormatException here, before any statement
		// is opened.
		timezone = numericTimezone(timezone);
		// Passing day through DateUtil with a zero offset means the later offsets and SQL use the
		// string DateUtil produces, not the raw argument.
		day = DateUtil.getFewDaysAgoString(day, 0);

		// The offset -6 gives the creation day, six days before day, whose cohort is being
		// measured.
		String targetDay = DateUtil.getFewDaysAgoString(day, -6);
		try {

			bigDataStatement = getBigDataStatement(statementId);

			// This query supplies the cohort sizes. It counts distinct creators per server and tag
			// on targetDay, limited to platform 0, channel '0' and non-zero servers.
			String userCreateSql = "select serverid, tagvalue, count(distinct userid) from " +
					"tagtotalusercreate where dt = '" + targetDay + "' and timezone = " + timezone + " and " +
					"platform = 0 and serverid != 0 and channel = '0' group by serverid,tagvalue";

			userCreateRs = bigDataStatement.executeQuery(userCreateSql);

			Map<String, UserDayLeftBean> dayUserLeft = new HashMap<>();
			// Fills dayUserLeft with one bean per server and tag id, holding the creation count.
			ComputeUtil.computeLeftUserCreateNumById(userCreateRs, dayUserLeft);

			// The inner join condition keeps only cohort users active on day on the same server.
			// For example, a user created on server 3 but active only on server 5 is not counted.
			// Retained users are grouped by the tag recorded on the active day, not by their
			// creation tag.
			String loginUserSql = "select a.serverid,b.tagvalue,count(distinct a.userid) from (select distinct serverid, userid from " +
					"totalusercreate where dt = '" + targetDay + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') as a " +
					"left join (select DISTINCT serverid,userid,tagvalue from tagdayuseractive where dt = '" + day + "' and timezone = " + timezone + ") as b " +
					"on a.userid = b.userid and a.serverid = b.serverid where b.userid is not null group by a.serverid ,b.tagvalue";

			loginRs = bigDataStatement.executeQuery(loginUserSql);
			//按主键更新留存登录用户数
			ComputeUtil.computeLeftLoginUserNumById(loginRs, dayUserLeft);

			// The timezone sits literally in VALUES, so six placeholders remain: day, server, tag,
			// create count, login count and rate. Channel and platform are fixed at '0'.
			final String INSERT_LEFT_MYSQL = "insert into user_seven_left_tag (day,timezone,serverid,channelid,platformid," +
					"tagvalue,usercreatenum,loginusernum,user_left_rate) values (?," + timezone + ",?,'0','0',?,?,?,?)";

			mysqlPreparedStatement = getMysqlStatement(INSERT_LEFT_MYSQL);

			String countDelete = "delete from user_seven_left_tag where day = '" + targetDay + "' " +
					"and serverid != '0' and timezone = " + timezone + "";
			// The delete is queued in the same batch ahead of the inserts, so a rerun for the same
			// creation day and timezone replaces rows instead of duplicating them. Rows with
			// serverid '0' are left untouched.
			mysqlPreparedStatement.addBatch(countDelete);

			// Rows are stamped with the creation day, not the run day, which matches the delete
			// filter above.
			Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(targetDay).getTime());

			Set<Map.Entry<String, UserDayLeftBean>> uds = dayUserLeft.entrySet();
			for (Map.Entry<String, UserDayLeftBean> ud : uds) {
				UserDayLeftBean userDayLeftBean = ud.getValue();
				// id 形如 serverId_tagValue
				String serverIdJointId = userDayLeftBean.getId();
				// The id is split at its first underscore only, so a tag value that itself
				// contains an underscore stays whole.
				String serverId = serverIdJointId.split("_", 2)[0];
				String tagValue = serverIdJointId.split("_", 2)[1];
				mysqlPreparedStatement.setTimestamp(1, dayTimestamp);
				mysqlPreparedStatement.setString(2, serverId);
				mysqlPreparedStatement.setString(3, tagValue);
				mysqlPreparedStatement.setInt(4, userDayLeftBean.getUserCreateNum());
				mysqlPreparedStatement.setInt(5, userDayLeftBean.getLoginUserNum());
				// The rate comes from the bean as ComputeUtil filled it. An entry with a creation
				// count but no matching logins keeps whatever login count the bean started with.
				mysqlPreparedStatement.setFloat(6, userDayLeftBean.getDayLeft());
				mysqlPreparedStatement.addBatch();

			}

			mysqlPreparedStatement.executeBatch();
			mysqlPreparedStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {

			// Resources still null at this point were never opened.
			closeAllConnection(mysqlPreparedStatement, bigDataStatement, userCreateRs, loginRs);
		}

	}

	/**
	 * Constructing the BigDecimal only validates the value. The original string is returned
	 * unchanged.
	 */
	private static String numericTimezone(String timezone) {
		new BigDecimal(timezone);
		return timezone;
	}

	/**
	 * The job runs only with exactly three arguments and a day DateUtil can parse. Otherwise it
	 * returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserSevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
