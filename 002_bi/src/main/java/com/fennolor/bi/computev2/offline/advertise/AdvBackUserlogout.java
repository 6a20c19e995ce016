/*
 * Rebuilds one day's partition of back_userlogout in the big-data store. The partition is first
 * reset from the 1970-01-01 partition. The day's userlogout rows are then appended, each tagged
 * with the newest device and user creation day found in back_totalmaccreate and
 * back_totalusercreate between mOpenDate and the given day. A row is dropped only when neither its
 * device nor its user has a known creation day. main runs one day from command-line arguments.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 老用户登出,计算deviceiddt和useriddt
 */

public class AdvBackUserlogout extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt, String statementId,String timeZone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", dt, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();

		Statement statement = null;

		try {

			statement = getBigDataStatement(statementId);

			// 先用1970-01-01分区的数据覆盖当天分区
			statement.execute("insert overwrite table back_userlogout partition(dt='" + dt + "')" +
					" select logtime, logid, platform, channel, subchan, serverid, eventtime, stimezone, " +
					"deviceid, deviceiddt, dtimezone, userid, useriddt, playtime, loginip from back_userlogout where dt = '" + "1970-01-01" + "'");

			// This step appends rather than overwrites, so it must run after the overwrite above;
			// that overwrite removes rows left by an earlier run for dt, so a rerun does not
			// double them. For each deviceid, first_value over dt desc takes the deviceiddt from
			// its newest snapshot up to dt, and distinct then leaves one row per device; userid is
			// handled the same way. An unmatched side becomes 'unknown'. For example, a logout
			// whose deviceid is absent but whose userid is found is kept with deviceiddt
			// 'unknown'.
			statement.execute("insert into table back_userlogout partition(dt = '" + dt + "') " +
					"select logtime, logid, platform, channel, subchan, serverid, eventtime, stimezone, " +
					"deviceid, deviceiddt, dtimezone, userid, useriddt, playtime, loginip from " +
					"(select a.logtime, a.logid, a.platform, a.channel, a.subchan, a.serverid, a.eventtime, " +
					"a.stimezone, a.deviceid, a.deviceiddt, a.dtimezone, a.userid, ifnull(b.useriddt, 'unknown') as useriddt, a.playtime, a.loginip " +
					"from (select a.logtime, a.logid, a.platform, a.channel, a.subchan, a.serverid, a.eventtime, " +
					"a.stimezone, a.deviceid, ifnull(b.deviceiddt, 'unknown') as deviceiddt, a.dtimezone, a.userid, a.playtime, a.loginip " +
					"from userlogout a left join " +
					"(select distinct deviceid, deviceiddt from (select deviceid, first_value(deviceiddt) over (partition " +
					"by deviceid order by dt desc) as deviceiddt from back_totalmaccreate where dt >= '" + mOpenDate + "' and dt <= '" + dt + "')a)b " +
					"on a.deviceid = b.deviceid where a.dt = '" + dt + "')a left join " +
					"(select distinct userid, useriddt from (select userid, first_value(useriddt) over (partition " +
					"by userid order by dt desc) as useriddt from back_totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + dt + "')a)b " +
					"on a.userid = b.userid)a where a.useriddt != 'unknown' or deviceiddt != 'unknown'");

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {

			// Runs even when a query throws, so the big-data statement is released on failure too.
			closeAllConnection(statement);

		}

	}

	public static void main(String[] args) throws Exception {

		// Expects day, statement id and time zone in that order. Any other argument count, or a
		// day for which DateUtil.getDay returns null, ends the run without doing anything.
		if (args.length == 3) {

			if (DateUtil.getDay(args[0]) != null) {

				AdvBackUserlogout advBackUserlogout = new AdvBackUserlogout();
				advBackUserlogout.selectAndInsertMysql(args[0], args[1], args[2]);

			}

		}

	}

}
