/*
 * Buckets a day's paying users by how long ago their account was created, and writes one row per
 * bucket to addcash_user_structure for the zero server, channel and platform slice of one
 * timezone. selectAndInsertMysql joins addcash to totalusercreate and groups by an age label
 * computed in SQL. It then deletes earlier rows for that day and timezone, batch-inserts the new
 * ones and commits once.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>描述：</b> 付费人数分布<br>
 *
 */
public class AddCashUserStructure extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String day, String statementKey, String tz) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementKey, tz);
		TimeUtil tu = new TimeUtil();
		PreparedStatement psStatement = null;
		Statement statement = null;
		ResultSet rs = null;

		try {
			// 根据是否有多时区配置，生成where 条件
			String whereCond = "";
			// With multi-timezone on, dt spans startDay to endDay while eventtime is held to day's
			// 00:00:00 to 23:59:59 in tz, so payments are picked by local event time; otherwise
			// the dt partition alone decides.
			if (is_multi_timezone.equals("true")) {
				String startDay = DateUtil.getFewDaysAgoString(day, -1);
				String endDay = DateUtil.getFewDaysAgoString(day, 1);
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", tz);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", tz);
				whereCond = " a.dt >= '" + startDay + "' and a.dt <= '" + endDay + "' and a.eventtime >= " + startTime
						+ " and a.eventtime <= " + endTime + " ";
			} else {
				whereCond = " a.dt = '" + day + "' ";
			}

			statement = getBigDataStatement(statementKey);
			// Age is datediff from the creation partition b.dt to day: a user created 10 days
			// before day lands in 'd7-d29', one created 400 days before in the last bucket; tz is
			// spliced unquoted, so it must be a numeric literal.
			rs = statement.executeQuery(
					"select case when '"+ day + "' = b.dt then '当日' when datediff('"+ day + "', b.dt) <= 6 then 'd1-d6'  " +
							"when datediff('"+ day + "', b.dt) <= 29 then 'd7-d29' when datediff('"+ day + "', b.dt) <= 89 then 'd30-d89'  " +
							"when datediff('"+ day + "', b.dt) <= 359 then 'd90-d359' else 'd360以上' end as period, " +
							"count(distinct a.userid), sum(cashadd) from addcash a join totalusercreate b on a.userid = b.userid  where "
							+ whereCond + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' and b.timezone = " + tz
							+ " and b.platform = 0 and b.channel = '0' and b.serverid = 0 group by period");

			psStatement = getMysqlStatement("insert into addcash_user_structure "
					+ "(day,timezone,serverid,channelid,platformid,period,usercount,paycount) values "
					+ "(?," + tz + ",?,?,?,?,?,?)");
			// Clearing the same day, timezone and zero dimensions first lets a rerun replace rows
			// rather than duplicate them; with no payments only this delete takes effect.
			psStatement.execute("delete from addcash_user_structure where day = '" + day + "' and timezone = " + tz
					+ " and serverid = '0' and channelid = '0' and platformid = '0'");
			Timestamp daytamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				psStatement.setTimestamp(1, daytamp);
				psStatement.setString(2, "0");
				psStatement.setString(3, "0");
				psStatement.setString(4, "0");
				psStatement.setString(5, rs.getString(1));
				psStatement.setInt(6, rs.getInt(2));
				psStatement.setLong(7, rs.getLong(3));
				psStatement.addBatch();
			}

			psStatement.executeBatch();
			psStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
		} finally {
			closeAllConnection(psStatement, statement, rs);
		}

	}

	public static void main(String[] args) throws Exception {
		// Needs exactly day, statement key and timezone, with a day DateUtil can parse; anything
		// else exits silently.
		if (args.length != 3
				|| DateUtil.getDay(args[0]) == null) {
			return;
		}

		new AddCashUserStructure().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
