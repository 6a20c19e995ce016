/*
 * Finds the devices that make their first payment on a given day in a given timezone and writes
 * them to the big-data paydevice partition for that day. It then copies that partition into the
 * MySQL paydevice table. selectAndInsertMysql builds one query over addcash and drops devices
 * already present in paydevice partitions from mOpenDate to yesterday. It overwrites the day's
 * partition, reads that partition back, and replaces the MySQL rows for the same day and timezone.
 * main starts it from the command line.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayDevice extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement psMysql = null;
		ResultSet rsMysql = null;
		Statement statementHbase = null;
		String yesterday = DateUtil.getFewDaysAgoString(day, -1);
		try {
			String column = " logtime ";
			String sqlcondition = " dt = '"+ day +"' ";
			// In multi-timezone mode one dt partition is not enough. The scan widens to the
			// partitions from yesterday to day1 and keeps only rows whose eventtime lies between
			// the start and end of day in the given timezone, and the ordering column switches
			// from logtime to eventtime.
			if (is_multi_timezone.equals("true")) {
				String day1 = DateUtil.getFewDaysAgoString(day, 1);
				long minTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long maxTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				column = " eventtime ";
				sqlcondition = " dt >= '" + yesterday +"' and dt <= '"+ day1 +"' and eventtime >= "+ minTime +" and eventtime <= "+ maxTime + " ";
			}
			statementHbase = getBigDataStatement(statementId);
			// first_value within each deviceid, ordered by the time column, gives each device the
			// serverid, platform and channel of its earliest row, so a device seen on several
			// servers yields one row. The left join with the null check keeps only devices that
			// have no row in earlier paydevice partitions of this timezone.
			String hbaseSql = "insert overwrite table paydevice partition (dt='" + day + "',timezone=" + timezone + ") " +
					"select distinct a.deviceid, a.serverid, a.platform, a.channel " +
					"from (select distinct deviceid, serverid, platform, channel " +
					"from (select deviceid, first_value(serverid) over (partition by deviceid order by "+column+") as serverid, first_value(platform) over (partition by deviceid order by "+column+") as platform, first_value(channel) over (partition by deviceid order by "+column+") as channel from addcash where " + sqlcondition + " )a)a " +
					"left join (select deviceid from paydevice where dt >= '"+ mOpenDate +"' and dt <= '" + yesterday + "' and timezone = " + timezone + ")b " +
					"on a.deviceid = b.deviceid where b.deviceid is null";
			// Same query, except each addcash deviceid is first replaced by the realdeviceid of a
			// row whose nowdeviceid matches it. ifnull falls back to the raw deviceid, and every
			// realdeviceid partition takes part in the join.
			if (computeWithRealdeviceid) {
				hbaseSql = "insert overwrite table paydevice partition (dt='" +
						day + "',timezone=" + timezone + ") select distinct a.deviceid, a.serverid, a.platform, a.channel " +
						"from (select distinct deviceid, serverid, platform, channel from " +
						"(select deviceid, first_value(serverid) over (partition by deviceid order by "+column+") as serverid, " +
						"first_value(platform) over (partition by deviceid order by "+column+") as platform, " +
						"first_value(channel) over (partition by deviceid order by "+column+") as channel " +
						"from (select ifnull(b.realdeviceid, a.deviceid) as deviceid, serverid, a.platform, channel, logtime, eventtime from " +
						"(select * from addcash where " + sqlcondition + " )a left join " +
						"(select * from realdeviceid)b on a.deviceid = b.nowdeviceid)a)a)a left join " +
						"(select deviceid from paydevice where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and timezone = " + timezone + ")b " +
						"on a.deviceid = b.deviceid where b.deviceid is null";
			}
			// insert overwrite replaces the day's partition, so a rerun does not add to rows from
			// an earlier run.
			statementHbase.execute(hbaseSql);
			rsMysql = statementHbase.executeQuery("select dt, serverid, platform, channel, deviceid from " +
					"paydevice where dt = '" + day + "' and timezone = " + timezone);
			// timezone is written into the SQL text. The five placeholders take createday,
			// serverid, platform, channel and deviceid, in the column order of the select above.
			String sql = "insert into paydevice (createday, timezone, serverid, platform, channel, deviceid) values (?,"+ timezone +",?,?,?,?)";
			psMysql = getMysqlStatement(sql);
			// Existing MySQL rows for this day and timezone are deleted before the batch runs, so
			// a rerun for the same day replaces its rows instead of duplicating them.
			String sql2 = "delete from paydevice where createday = '" + day + "' and timezone = " + timezone;
			psMysql.execute(sql2);
			while (rsMysql.next()) {
				psMysql.setString(1, rsMysql.getString(1));
				psMysql.setInt(2, rsMysql.getInt(2));
				psMysql.setInt(3, rsMysql.getInt(3));
				psMysql.setString(4, rsMysql.getString(4));
				psMysql.setString(5, rsMysql.getString(5));
				psMysql.addBatch();
			}
			psMysql.executeBatch();
			Connection connection = psMysql.getConnection();
			connection.commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Runs on success and on failure. Any of the three may still be null if an earlier
			// step threw.
			closeAllConnection(psMysql, statementHbase, rsMysql);
		}
	}

	public static void main(String[] args) throws Exception {
        // The job runs only with exactly three arguments (day, statementId, timezone) and a day
        // that DateUtil.getDay accepts; otherwise it returns without doing anything.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new PayDevice().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
