/*
 * Computes one day's activation, new-device, device-payment and role-creation counts for each
 * platform, country, tracker, app, site, placement, channel and tracker-name key, and rewrites
 * them into the MySQL table ad_adv_active_tracker_asa for one timezone. selectAndInsertMysql
 * builds a time filter and runs getAttributionSql on the big-data statement. It then sends one
 * batch that deletes the day's rows before inserting the new ones. With a non-zero
 * attributionWindowPeriod, a second pass runs without the attribution filter and stores its rows
 * under the leading value 3 instead of 1.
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

public class AdvActiveTranAsa extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstatement = null;
		PreparedStatement pstatement1 = null;
		Statement statement = null;
		ResultSet rs = null;
		// With a window set, att narrows both the source table and the delete to attribution = 1.
		// With zero, att stays empty, so the delete clears every row for the day and timezone
		// whatever its attribution.
		String att = "";
		if(attributionWindowPeriod!=0)
		{
			att = " and attribution = 1";
		}
		try {
			String timeCondition = "";
			// Several timezones, or a log timezone other than 20, means a local day can spill into
			// neighbouring dt partitions. In that case the filter spans start_dt to end_dt and
			// trims by eventtime to the day's first and last second in the given timezone;
			// otherwise only the partition dt = day is read.
			if (is_multi_timezone.equals("true") || (!is_multi_timezone.equals("true") && !time_zone.equals("20"))) {
				String start_dt = DateUtil.getFewDaysAgoString(day, -1);
				String end_dt = DateUtil.getFewDaysAgoString(day, 1);
				long statisticsStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long statisticsEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				timeCondition = " dt >= '" + start_dt + "' and dt <= '" + end_dt + "' and eventtime >= "
						+ statisticsStartTime + " and eventtime <= " + statisticsEndTime + " ";
			} else {
				timeCondition = " dt = '" + day + "' ";
			}
			statement = getBigDataStatement(statementId);
			rs = statement.executeQuery(getAttributionSql(day, timezone, timeCondition, att));
			pstatement = getMysqlStatement(
					"insert into ad_adv_active_tracker_asa values (1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// The delete is queued before any parameter set, so it runs first in the batch and a
			// rerun replaces the day's rows instead of duplicating them. An empty result leaves
			// only the delete, which clears the slice.
			pstatement.addBatch("delete from ad_adv_active_tracker_asa where logdate = '" + day + "' and timezone = "
					+ timezone + att);
			while (rs.next()) {
				pstatement.setString(1, day);
				// The parse happens per row, so a non-numeric timezone fails here before
				// executeBatch runs; with no rows it is never parsed.
				pstatement.setInt(2, Integer.valueOf(timezone));
				// Result columns 1 to 8 are the eight key strings and go to parameters 3 to 10.
				// Columns 9 to 17 are the nine sums and go to parameters 11 to 19.
				pstatement.setString(3, rs.getString(1));
				pstatement.setString(4, rs.getString(2));
				pstatement.setString(5, rs.getString(3));
				pstatement.setString(6, rs.getString(4));
				pstatement.setString(7, rs.getString(5));
				pstatement.setString(8, rs.getString(6));
				pstatement.setString(9, rs.getString(7));
				pstatement.setString(10, rs.getString(8));

				pstatement.setInt(11, rs.getInt(9));
				pstatement.setInt(12, rs.getInt(10));
				pstatement.setInt(13, rs.getInt(11));
				pstatement.setInt(14, rs.getInt(12));
				pstatement.setInt(15, rs.getInt(13));
				pstatement.setInt(16, rs.getInt(14));
				pstatement.setInt(17, rs.getInt(15));
				pstatement.setInt(18, rs.getInt(16));
				pstatement.setInt(19, rs.getInt(17));
				pstatement.addBatch();
			}
			pstatement.executeBatch();
			pstatement.getConnection().commit();
			// The second pass reuses the same big-data statement with an empty attribution filter,
			// so counts drawn from ad_adv_totalmaccreate_asa cover every attribution. Its delete
			// touches only rows with attribution=3.
			if(attributionWindowPeriod!=0)
			{
				rs = statement.executeQuery(getAttributionSql(day, timezone, timeCondition, ""));
				pstatement1 = getMysqlStatement(
						"insert into ad_adv_active_tracker_asa values (3,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				pstatement1.addBatch("delete from ad_adv_active_tracker_asa where logdate = '" + day + "' and timezone = "
						+ timezone + " and attribution=3");
				while (rs.next()) {
					pstatement1.setString(1, day);
					pstatement1.setInt(2, Integer.valueOf(timezone));
					pstatement1.setString(3, rs.getString(1));
					pstatement1.setString(4, rs.getString(2));
					pstatement1.setString(5, rs.getString(3));
					pstatement1.setString(6, rs.getString(4));
					pstatement1.setString(7, rs.getString(5));
					pstatement1.setString(8, rs.getString(6));
					pstatement1.setString(9, rs.getString(7));
					pstatement1.setString(10, rs.getString(8));

					pstatement1.setInt(11, rs.getInt(9));
					pstatement1.setInt(12, rs.getInt(10));
					pstatement1.setInt(13, rs.getInt(11));
					pstatement1.setInt(14, rs.getInt(12));
					pstatement1.setInt(15, rs.getInt(13));
					pstatement1.setInt(16, rs.getInt(14));
					pstatement1.setInt(17, rs.getInt(15));
					pstatement1.setInt(18, rs.getInt(16));
					pstatement1.setInt(19, rs.getInt(17));
					pstatement1.addBatch();
				}
				pstatement1.executeBatch();
				pstatement1.getConnection().commit();
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(pstatement, pstatement1, statement, rs);
		}
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

	}

	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments (day, statement id, timezone) and a day that
		// DateUtil.getDay accepts; anything else returns silently.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null)
			new AdvActiveTranAsa().selectAndInsertMysql(args[0], args[1], args[2]);
	}

	/**
	 * timeCondition filters the event tables adevent, addcash and rolecreate, while day, timezone
	 * and att filter ad_adv_totalmaccreate_asa. All inputs are concatenated rather than bound, so
	 * each must already be a valid SQL fragment.
	 */
	public static String getAttributionSql(String day, String timezone, String timeCondition, String att) {
		StringBuilder sql = new StringBuilder();
		// The outer query sums the zero-filled metrics per key, merging rows that the full joins
		// split apart. matchins, newuser, paymoney and payuser are always 0 here, and a null
		// platform, channel or trackername becomes '', '9' or ''.
		sql.append("select ifnull(cast(platform as string),'') platform, country, tracker, appid, siteid, placement, ifnull(channel, '9'), ifnull(trackername, ''), sum(tdactivate)tdactivate, sum(matchins)matchins, sum(newmac)newmac, sum(newuser)newuser, sum(paymoney)paymoney, sum(payuser)payuser, sum(devicepaymoney)devicepaymoney, sum(paydevice)paydevice, sum(rolecreatedevice)rolecreatedevice from");
		// Each full join matches only on b, so a key missing from b but present in c and f gives
		// two rows. coalesce takes the key from whichever side exists, and the outer group by
		// folds the rows together; for example, newmac 3 from c and paydevice 2 from f end as one
		// row.
		sql.append(
				" (select coalesce(b.platform,c.platform,f.platform,g.platform) platform, coalesce(b.country,c.country,f.country,g.country) country, coalesce(b.tracker,c.tracker,f.tracker,g.tracker) tracker, "
						+ "coalesce(b.appid,c.appid,f.appid,g.appid) appid, coalesce(b.siteid,c.siteid,f.siteid,g.siteid) siteid, coalesce(b.placement,c.placement,f.placement,g.placement) placement, "
						+ "coalesce(b.channel,c.channel,f.channel,g.channel) channel, coalesce(b.trackername,c.trackername,f.trackername,g.trackername) trackername, "
						+ "nvl(tdactivate,0)tdactivate, 0 as matchins, nvl(cm,0)newmac, 0 as newuser, 0 as paymoney, 0 as payuser, nvl(dtp,0)devicepaymoney, nvl(pd,0)paydevice, nvl(rcd,0)rolecreatedevice from");
		// b counts distinct adid per key from the one network's events with a non-empty deviceid.
		// Its placement is always '', so it only joins c, f and g rows whose placement is ''.
		sql.append(
				" (select platform, country, tracker, appid, siteid, '' as placement, bichannel as channel, trackername, nvl(count(distinct a.adid),0) tdactivate from (select * from adevent where "
						+ timeCondition
						+ " and networkname = 'Apple Search Ads' and deviceid != '')a group by platform, country, tracker, appid, siteid, placement, bichannel, trackername)b ");

		sql.append("full join( ");
		sql.append("select platform, country, tracker, appid, siteid, placement, channel, trackername, count(distinct deviceid)cm from ad_adv_totalmaccreate_asa where dt = '"
				+ day + "' and timezone = " + timezone + att+ " group by platform, country, tracker, appid, siteid, placement, channel, trackername)c on "
				+ "b.platform = c.platform and b.country = c.country and b.tracker = c.tracker and b.appid = c.appid and b.siteid = c.siteid and b.placement = c.placement and b.channel = c.channel and b.trackername = c.trackername ");

		sql.append("full join( ");
		// f sums each device's addcash within the time filter and counts paying devices, limited
		// to devices in the day's ad_adv_totalmaccreate_asa rows.
		sql.append("select platform, country, tracker, appid, siteid, placement, channel, trackername, count(distinct deviceid)pd, sum(totalpay)dtp from "
				+ "(select platform, country, tracker, appid, siteid, placement, a.deviceid, totalpay, channel, trackername from (select distinct platform, country, tracker, appid, siteid, placement, deviceid, channel, trackername from ad_adv_totalmaccreate_asa where dt = '"
				+ day + "' and timezone = " + timezone + att+ ")a inner join (select deviceid, sum(cashadd) totalpay from addcash where "
				+ timeCondition + " group by deviceid)b on a.deviceid = b.deviceid)c "
				+ "group by platform, country, tracker, appid, siteid, placement, channel, trackername)f on b.platform = f.platform and b.country = f.country and b.tracker = f.tracker and b.appid "
				+ "= f.appid and b.siteid = f.siteid and b.placement = f.placement and b.channel = f.channel and b.trackername = f.trackername ");

		sql.append("full join( ");
		// g counts devices from the same day's rows that also appear in rolecreate within the time
		// filter.
		sql.append("select platform, country, tracker, appid, siteid, placement, channel, trackername, count(distinct deviceid)rcd from "
				+ "(select platform, country, tracker, appid, siteid, placement, a.deviceid, channel, trackername from (select distinct platform, country, tracker, appid, siteid, placement, deviceid, channel, trackername from ad_adv_totalmaccreate_asa where dt = '"
				+ day + "' and timezone =" + timezone + att+ ")a inner join (select distinct deviceid from rolecreate where "
				+ timeCondition + ")b on a.deviceid = b.deviceid)c "
				+ "group by platform, country, tracker, appid, siteid, placement, channel, trackername)g on b.platform = g.platform and b.country = g.country and b.tracker = g.tracker and b.appid "
				+ "= g.appid and b.siteid = g.siteid and b.placement = g.placement and b.channel = g.channel and b.trackername = g.trackername)a group by platform, country, tracker, appid, siteid,"
				+ " placement, channel, trackername");

		return sql.toString();
	}
}
