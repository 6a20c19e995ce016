/*
 * Computes third-day retention for one timezone: users created on the day two offsets from the
 * given day are counted per platform and tag, and so are those among them active within the given
 * local day. Both counts go through ComputeUtil into one map of UserDayLeftBean keyed by id. The
 * map is then turned into a batched insert. The old rows for that creation day are deleted before
 * the batch runs and one commit closes the work.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryUserThirdLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_user_third_left_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insertSqlStatement = null;
		PreparedStatement userCreateSqlStatement = null;
		PreparedStatement loginSqlStatement = null;
		ResultSet userCreateResultSet = null;
		ResultSet loginResultSet = null;

		// Log-day bounds sit one offset either side of day and only narrow the active-user rows.
		// The event-time pair below, the first and last second of day in timezone, makes the exact
		// cut.
		String logDay1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String logDay2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long eventTime1 = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long eventTime2 = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		// The offset of -2 selects the cohort for third-day retention. The same value keys both
		// the inserted and the deleted rows.
		String createDay = DateUtil.getFewDaysAgoString(day, -2);
		try {
			// 注册用户数
			String createSql = "select platform, tagvalue, count(distinct userid) from tagtotalusercreate"
					+ " where timezone = ?" + " and createDay = '" + createDay + "' and platform != 0 and serverid = 0 and channel = '0'"
					+ " group by platform, tagvalue";
			// Only non-zero platforms at serverid 0 and channel '0' are counted, one row per
			// platform and tag.
			userCreateSqlStatement = getMysqlReadStatement(createSql);
			userCreateSqlStatement.setString(1, timezone);
			userCreateResultSet = userCreateSqlStatement.executeQuery();
			Map<String, UserDayLeftBean> map = new HashMap<>();
			// The map starts empty here and is then handed to the login step, so both counts end
			// up on the same beans.
			ComputeUtil.computeLeftUserCreateNumById(userCreateResultSet, map);

			// 登录用户数
			String loginSql = "select a.platform, a.tagvalue, count(distinct a.userid) from tagtotalusercreate a inner join realtime_activeuser b on a.userid=b.userid  "
					+ "where a.createday='" + createDay + "' and a.timezone=?" + " and a.platform != 0 and a.serverid = 0 and a.channel = '0'" + " and b.logday >=" + logDay1
					+ " and b.logday <=" + logDay2 + " and b.eventtime >=" + eventTime1 + " and b.eventtime <=" + eventTime2
					+ "  group by a.platform, a.tagvalue";
			// Because the join is inner, a platform and tag pair with no active users gets no
			// login row.
			loginSqlStatement = getMysqlReadStatement(loginSql);
			loginSqlStatement.setString(1, timezone);
			loginResultSet = loginSqlStatement.executeQuery();
			ComputeUtil.computeLeftLoginUserNumById(loginResultSet, map);

			// 入库
			String tagSql = "insert into " + TABLE + " (day,timezone,serverid,channelid,"
					+ "platformid,tagvalue,usercreatenum,loginusernum,user_left_rate)" + " values (?,?"
					+ ",'0','0',?,?,?,?,?)";
			// Seven parameters per row; server and channel are written as the literal '0'.
			insertSqlStatement = getMysqlStatement(tagSql);

			String delSql = "delete from " + TABLE + " where day = ?" + " and timezone = ?"
					+ " and platformid != '0' and channelid = '0' and serverid = '0'";

			// Rows are stored under the creation day, not the run day, which matches the delete
			// key.
			Timestamp createday = new Timestamp(DateUtil.getDay(createDay).getTime());
			for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
				UserDayLeftBean bean = entry.getValue();
				String id = bean.getId();
				// The id is platform and tag joined by "_", taken apart at the first "_" only.
				String platformid = id.split("_", 2)[0];
				// For example, 3_new_pay gives tag new_pay, and an id lacking "_" makes index 1
				// throw.
				String tagValue = id.split("_", 2)[1];
				insertSqlStatement.setTimestamp(1, createday);
				insertSqlStatement.setString(2, timezone);
				insertSqlStatement.setString(3, platformid);
				insertSqlStatement.setString(4, tagValue);
				insertSqlStatement.setInt(5, bean.getUserCreateNum());
				insertSqlStatement.setInt(6, bean.getLoginUserNum());
				insertSqlStatement.setFloat(7, bean.getDayLeft());
				insertSqlStatement.addBatch();
			}
			// Clearing this creation day's rows after building the batch, on the insert's
			// connection, lets the delete and the inserts share the commit below.
			try (PreparedStatement delSqlStatement = insertSqlStatement.getConnection().prepareStatement(delSql)) {
				delSqlStatement.setString(1, createDay);
				delSqlStatement.setString(2, timezone);
				delSqlStatement.executeUpdate();
			}
			insertSqlStatement.executeBatch();

			insertSqlStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Releases every statement and result set, even when a query or the batch throws.
			closeAllConnection(insertSqlStatement, userCreateSqlStatement, loginSqlStatement, userCreateResultSet, loginResultSet);
		}
	}

	/**
	 * Needs exactly three arguments and a first one that DateUtil.getDay can parse; any other
	 * input is ignored.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryUserThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
