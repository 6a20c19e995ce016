/*
 * Counts in-app events for one day and replaces that day's rows for the given time zone in the
 * MySQL table ad_adv_behavior_tracker. A day filter is built first, and inappevent rows are
 * grouped by platform, country, tracker, app, site, placement and event name in the big-data
 * store. Then the old MySQL rows are deleted, and the groups are written in one batch that is
 * committed together. main runs it for one day from arguments.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 广告内事件行为统计
 */

public class AdvBehavior extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement pstatement = null;
		Statement statement = null;
		ResultSet rs = null;

		try {

			String timeStr;
			// The dt partition alone selects the day only for a single-time-zone project whose
			// zone is 20. Otherwise dt spans from the day before to the day after, and eventtime
			// is bounded by the first and last second of the day in timeZone. This still counts
			// events stored under a neighbouring day's partition that fall inside the local day.
			if (!is_multi_timezone.equals("true") && time_zone.equals("20")) {
				timeStr = " dt = '" + day + "' ";
			} else {
				String startDay = DateUtil.getFewDaysAgoString(day, -1);
				String endDay = DateUtil.getFewDaysAgoString(day, 1);
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
				timeStr = " dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
			}

			String appChannel = "af_channel";
			// For china_project the placement is a constant empty string, so every row of a group
			// shares one placement value.
			if (china_project.equals("true")) appChannel = " ''";

			statement = getBigDataStatement(statementId);

			StringBuilder sql = new StringBuilder();
			// A null platform is cast to an empty string, so the grouped value binds as text
			// instead of null.
			sql.append("select ifnull(cast(platform as string),'') platform, country, tracker, appid, siteid, " + appChannel  +" as placement, eventname, ");
			sql.append("count(*), count(distinct deviceid) from inappevent where " + timeStr);
			sql.append(" group by platform, country, tracker, appid, siteid, placement, eventname");

			rs = statement.executeQuery(sql.toString());

			String column = "insert into ad_adv_behavior_tracker values (?,?,?,?,?,?,?,?,?,?,?)";
			pstatement = getMysqlStatement(column);

			// Clears rows from an earlier run for the same day and zone, so a rerun does not
			// double them. timeZone is spliced in unquoted here and parsed with Integer.valueOf
			// below, so it must be numeric.
			pstatement.execute("delete from ad_adv_behavior_tracker where logdate = '" + day + "' and timezone = " + timeZone);

			while (rs.next()) {

				pstatement.setString(1, day);
				pstatement.setInt(2, Integer.valueOf(timeZone));
				pstatement.setString(3, rs.getString(1));
				pstatement.setString(4, rs.getString(2));
				pstatement.setString(5, rs.getString(3));
				pstatement.setString(6, rs.getString(4));
				pstatement.setString(7, rs.getString(5));
				pstatement.setString(8, rs.getString(6));
				pstatement.setString(9, rs.getString(7));
				// The last two columns take count(*) and count(distinct deviceid), which are the
				// event count and the number of unique devices, both read as int.
				pstatement.setInt(10, rs.getInt(8));
				pstatement.setInt(11, rs.getInt(9));

				pstatement.addBatch();

			}

			// The day's rows reach MySQL as a single batch, followed by a single commit.
			pstatement.executeBatch();
			pstatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {

			closeAllConnection(pstatement, statement, rs);

		}

	}

	public static void main(String[] args) throws Exception {

		if (args.length == 3) {

			if (DateUtil.getDay(args[0]) != null) {

				AdvBehavior behavior = new AdvBehavior();
				behavior.selectAndInsertMysql(args[0], args[1], args[2]);

			}

		}

	}

}
