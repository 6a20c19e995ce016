/*
 * Computes next-day retention: the users first created on the day before the report day, per
 * channel and platform, and how many of them are active on the report day. The result is written
 * to realtime_user_second_left under the creation day. Two reads feed a map keyed
 * "channel_platform". The first creates a UserDayLeftBean per key with its new-user count, and the
 * second fills in the login count and ratio for keys already present. The map is then written as
 * one insert batch, preceded by a delete of that creation day's rows.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_user_second_left";

	public RealTimeUserSecondLeft() {
	}

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		requireNumeric(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);
		TimeUtil tu = new TimeUtil();

		PreparedStatement preInsertStatement = null;
		PreparedStatement preSelectStatement1 = null;
		PreparedStatement preSelectStatement2 = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		// The cohort day, one day before the report day; rows are stored and deleted under this
		// date rather than the run day.
		String startCreate = DateUtil.getFewDaysAgoString(day, -1);
		
		try {
			String sqlDs = "";
			String sqlS = "";

			if (remove_userid != null && remove_userid.equals("true")) {
				sqlDs = " left join remove_userid e on a.userid = e.userid and e.day >= '" + mOpenDate
						+ "' and e.usertype = 1 ";
				sqlS = " and e.userid is null ";
			}
			/**
			 * step1:查询次留数据
			 */
			String logday = "";
			// Only is_multi_timezone selects the range form here; time_zone is not consulted.
			if (is_multi_timezone.equals("true")) {
				String beginDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long minTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long maxTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				logday = " a.logday >=" + beginDay + " and a.logday <=" + endDay + " and a.eventtime >=" + minTimestamp + " and a.eventtime <=" + maxTimestamp + " ";
			} else {
				logday = day.replaceAll("-", "");
				logday = " a.logday = " + logday + " ";
			}
			
			/**
			 * step1:查询前一天新增用户数
			 */
			StringBuilder mtSqlBuf1 = new StringBuilder();
			// Counts new users per channel and platform: those created on startCreate in this
			// timezone with no createDay earlier than it (b.userid is null). Channel '0' and
			// platform 0 are skipped, and both placeholders take startCreate.
			mtSqlBuf1.append(
					"select a.channel,a.platform,count(distinct a.userid) from totalusercreate a left join totalusercreate b on a.userid = b.userid and b.timezone = "
							+ timezone + " and b.createDay < ?" + sqlDs
							+ " where a.createDay = ? and a.timezone = " + timezone + sqlS
							+ " and b.userid is null and a.channel != '0' and a.platform != 0 group by a.channel,a.platform");
			preSelectStatement1 = getMysqlReadStatement(mtSqlBuf1.toString());
			preSelectStatement1.setString(1, startCreate);
			preSelectStatement1.setString(2, startCreate);
			rs1 = preSelectStatement1.executeQuery();

			/**
			 * step2:新增用户数-登陆用户数整理
			 */
			Map<String, UserDayLeftBean> dayLeftMap = new HashMap<String, UserDayLeftBean>();
			while (rs1.next()) {
				Integer channelId = rs1.getInt(1);
				int platformId = rs1.getInt(2);
				// For example, channel 12 and platform 3 give "12_3". Both parts are ints, so
				// splitting on "_" later recovers them.
				String key = channelId + "_" + platformId;
				UserDayLeftBean ub = new UserDayLeftBean();
				ub.setId(key);
				ub.setUserCreateNum(rs1.getInt(3));
				dayLeftMap.put(key, ub);
			}
			
			/**
			 * step2:查询留存
			 */
			StringBuilder mtSqlBuf2 = new StringBuilder();
			// Counts retained users: report-day rows of realtime_activeuser whose user was created
			// on startCreate and has no earlier creation. They are grouped by that creation row's
			// channel and platform.
			mtSqlBuf2.append(
					"select b.channel,b.platform,count(distinct a.userid) from realtime_activeuser a "
							+ " left join totalusercreate b on a.userid = b.userid and b.timezone = "
							+ timezone + " and b.createDay = ?"
							+ " left join totalusercreate c on c.userid = b.userid and c.timezone = "
							+ timezone + " and c.createDay < ?"
							+ sqlDs + " where " + logday + sqlS
							+ " and b.userid is not null and c.userid is null group by b.channel,b.platform");
			
			preSelectStatement2 = getMysqlReadStatement(mtSqlBuf2.toString());
			
			preSelectStatement2.setString(1, startCreate);
			preSelectStatement2.setString(2, startCreate);
			rs2 = preSelectStatement2.executeQuery();

			/**
			 * step3:整理登陆数据
			 */
			while (rs2.next()) {
				Integer channelId = rs2.getInt(1);
				int platformId = rs2.getInt(2);
				String key = channelId + "_" + platformId;
				UserDayLeftBean ub = dayLeftMap.get(key);
				// Keys absent from step one, such as channel '0' combinations, are skipped, so
				// only cohorts with a new-user count receive a login count and ratio.
				if (ub != null) {
					Integer userCreateNUm = ub.getUserCreateNum();
					Integer loginUserNum = rs2.getInt(3);
					ub.setLoginUserNum(loginUserNum);
					// For example, 40 active of 200 created gives 0.2.
					ub.setDayLeft(
							ComputeUtil.retainFourDecimal(loginUserNum.floatValue() / userCreateNUm.floatValue()));
				}
			}
			
			/**
			 * step4:将查询到的数据插入到mysql中
			 */
			StringBuilder insertSql = new StringBuilder();
			insertSql.append("insert into " + TABLE
					+ " (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,"
					+ timezone + ",0,?,?,?,?,?)");
			preInsertStatement = getMysqlStatement(insertSql.toString());
			// Deletes by startCreate to match the day written below, so a rerun replaces that
			// cohort's rows.
			preInsertStatement.addBatch("delete from " + TABLE + " where day = '" + startCreate
					+ "' and timezone = " + timezone + " and serverid = 0 and platformid != 0 and channelid != 0");
			Timestamp sqlTime = new Timestamp(DateUtil.getDay(startCreate).getTime());
			for (Map.Entry<String, UserDayLeftBean> entry : dayLeftMap.entrySet()) {
				UserDayLeftBean ub = entry.getValue();
				// Rebuilds channel and platform from the key, e.g. "12_3" becomes 12 and 3.
				String[] sk = ub.getId().split("_");
				preInsertStatement.setTimestamp(1, sqlTime);
				preInsertStatement.setInt(2, Integer.parseInt(sk[0]));
				preInsertStatement.setInt(3, Integer.parseInt(sk[1]));
				preInsertStatement.setInt(4, ub.getUserCreateNum());
				preInsertStatement.setInt(5, ub.getLoginUserNum());
				preInsertStatement.setFloat(6, ub.getDayLeft());
				preInsertStatement.addBatch();
			}

			preInsertStatement.executeBatch();
			preInsertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
		}

		finally {
			closeAllConnection(preInsertStatement, preSelectStatement1, preSelectStatement2, rs1, rs2);
		}
	}

	/**
	 * Any non-numeric timezone makes the BigDecimal constructor throw before SQL is built; the
	 * value itself is not kept.
	 */
	private static void requireNumeric(String value) {
		new BigDecimal(value.trim());
	}

	/**
	 * Runs only with exactly three arguments and a day that DateUtil.getDay can parse; statementId
	 * is only logged.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && null != DateUtil.getDay(args[0])) {
			RealTimeUserSecondLeft rrate = new RealTimeUserSecondLeft();
			rrate.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
