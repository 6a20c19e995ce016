/*
 * Computes daily advertising attribution totals for one day and timezone from big-data tables and
 * writes them to two MySQL reporting tables. selectAndInsertMysql runs trackerMeasurement and then
 * redirectMeasurement. Each builds one query string and runs it through getBigDataStatement. It
 * then copies every result row into a batched insert whose first entry deletes that day and
 * timezone. Both queries full-join per-key subqueries (new devices, new users, paying users and
 * devices, role-creating devices, plus activations in the first) and then re-sum by key. The
 * second report adds serverid to the key, and only the first lets the inherited is_multi_timezone
 * and time_zone settings choose its event filter.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes from SQLBase the statement factories, connection cleanup and the is_multi_timezone and
 * time_zone settings read below, and keeps no state of its own besides the logger.
 */
public class AdvActiveTran extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Runs the two reports one after the other, each on its own statements and with its own
	 * commit. If redirectMeasurement fails, the tracker rows already committed stay in place and
	 * the exception reaches the caller.
	 */
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		trackerMeasurement(day, statementId, timezone);

		redirectMeasurement(day, statementId, timezone);
	}

	/***
	 * 激活、注册、付费统计
	 *
	 * @param day
	 * @param statementId
	 * @param timezone
	 * @throws Exception
	 */
	private void trackerMeasurement(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Started before the query is built, so the logged useTime covers building the query,
		// running it, the batch and the commit.
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlSt = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			String whereSql;
			// When multi-timezone mode is off and time_zone is "20", events are taken from the
			// single dt partition equal to day. Otherwise the local day in the given timezone can
			// straddle partitions, so the partitions from beginDate to endDate are scanned. Rows
			// are then narrowed to eventtime between the start and end of day in that timezone,
			// with both bounds inclusive.
			if (!is_multi_timezone.equals("true") && time_zone.equals("20")) {
				whereSql = " dt = '" + day + "' ";
			} else {
				String beginDate = DateUtil.getFewDaysAgoString(day, -1);
				String endDate = DateUtil.getFewDaysAgoString(day, 1);
				// The upper bound is 23:59:59 rather than the next midnight, so the inclusive
				// comparison keeps events up to the last whole second of the day.
				long minEventTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long maxEventTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				whereSql = " dt >= '" + beginDate + "' and dt <= '" + endDate + "' and eventtime >= " + minEventTime + " and eventtime <= " + maxEventTime + " ";
			}
			st = getBigDataStatement(statementId);

			StringBuilder hiveQL = new StringBuilder();
			// The outer level sums each measure per six-column key, merging the several rows one
			// key can get from the full joins below.
			hiveQL.append(	  "select ifnull(cast(platform as string),'0') platform, country, tracker, appid, siteid, placement"
						    + ", sum(tdactivate)tdactivate"
						    + ", sum(matchins)matchins"
						    + ", sum(newmac)newmac"
						    + ", sum(newuser)newuser"
						    + ", sum(paymoney)paymoney"
						    + ", sum(payuser)payuser"
						    + ", sum(devicepaymoney)devicepaymoney"
						    + ", sum(paydevice)paydevice"
						    + ", sum(rolecreatedevice)rolecreatedevice"
						    + " from (");
			// Every join condition compares against b, so a key missing from b yields a separate
			// row for each subquery it appears in. coalesce takes the key from whichever side is
			// non-null, and nvl turns absent measures into 0. Example: a key with 4 new devices in
			// c and 3 new users in d but no adevent rows comes out as (newmac 4, newuser 0) and
			// (newmac 0, newuser 3), which the outer sum merges into newmac 4, newuser 3.
			hiveQL.append("select coalesce(b.platform,b1.platform,c.platform,d.platform,e.platform,f.platform,g.platform) platform"
					    + ", coalesce(b.country,b1.country,c.country,d.country,e.country,f.country,g.country) country"
					    + ", coalesce(b.tracker,b1.tracker,c.tracker,d.tracker,e.tracker,f.tracker,g.tracker) tracker"
					    + ", coalesce(b.appid,b1.appid,c.appid,d.appid,e.appid,f.appid,g.appid) appid"
					    + ", coalesce(b.siteid,b1.siteid,c.siteid,d.siteid,e.siteid,f.siteid,g.siteid) siteid"
					    + ", coalesce(b.placement,b1.placement,c.placement,d.placement,e.placement,f.placement,g.placement) placement"
					    + ", nvl(tdactivate,0)tdactivate"
					    + ", nvl(matchins,0)matchins"
					    + ", nvl(cm,0)newmac"
					    + ", nvl(cu,0)newuser"
					    + ", nvl(tp,0)paymoney"
					    + ", nvl(pu,0)payuser"
					    + ", nvl(dtp,0)devicepaymoney"
					    + ", nvl(pd,0)paydevice"
					    + ", nvl(rcd,0)rolecreatedevice"
					    + " from ( ");
			// b: the number of distinct adid values in adevent per key within the event filter,
			// with af_channel supplying placement.
			hiveQL.append("select platform, country, tracker, appid, siteid, af_channel as placement, nvl(count(distinct adid),0)tdactivate from adevent where " + whereSql + " ");
			hiveQL.append("group by platform, country, tracker, appid, siteid, placement)b ");
			hiveQL.append("full join( ");
			// b1: the same count, limited to adid values that also appear in addeviceidaggregate,
			// which has no date filter. Because it counts a subset of b's rows under the same
			// grouping, matchins never exceeds tdactivate for a key.
			hiveQL.append("select platform, country, tracker, appid, siteid, af_channel as placement, nvl(count(distinct adid),0)matchins from adevent where " + whereSql + " and adid in (select distinct adid from addeviceidaggregate) ");
			hiveQL.append("group by platform, country, tracker, appid, siteid, placement)b1 ");
			hiveQL.append("on b.platform = b1.platform and b.country = b1.country and b.tracker = b1.tracker and b.appid = b1.appid and b.siteid = b1.siteid and b.placement = b1.placement ");
			hiveQL.append("full join( ");
			// c and d count distinct devices and users in the creation tables for day and this
			// timezone; they are filtered by dt and timezone only, never by whereSql.
			hiveQL.append("select platform, country, tracker, appid, siteid, placement, count(distinct deviceid)cm from ad_adv_totalmaccreate ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + " ");
			hiveQL.append("group by platform, country, tracker, appid, siteid, placement ");
			hiveQL.append(")c ");
			hiveQL.append("on b.platform = c.platform and b.country = c.country and b.tracker = c.tracker and b.appid = c.appid and b.siteid = c.siteid and b.placement = c.placement ");
			hiveQL.append("full join( ");
			hiveQL.append("select platform, country, tracker, appid, siteid, placement, count(distinct userid)cu from ad_adv_totalusercreate ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + " ");
			hiveQL.append("group by platform, country, tracker, appid, siteid, placement ");
			hiveQL.append(")d ");
			hiveQL.append("on b.platform = d.platform and b.country = d.country and b.tracker = d.tracker and b.appid = d.appid and b.siteid = d.siteid and b.placement = d.placement ");
			hiveQL.append("full join( ");
			// e: users created on day, deduplicated per key, inner-joined to their total cashadd
			// in the event window, so users with no addcash rows drop out. A user with cashadd
			// rows of 3 and 5 adds 1 to pu and 8 to tp, and a user listed under two keys counts
			// toward both.
			hiveQL.append("select platform, country, tracker, appid, siteid, placement, count(distinct userid)pu, sum(totalpay)tp from ( ");
			hiveQL.append("select platform, country, tracker, appid, siteid, placement, a.userid, totalpay from ");
			hiveQL.append("(select distinct platform, country, tracker, appid, siteid, placement, userid from ad_adv_totalusercreate ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + ")a ");
			hiveQL.append("inner join ( ");
			hiveQL.append("select userid, sum(cashadd) totalpay from addcash ");
			hiveQL.append("where " + whereSql + " ");
			hiveQL.append("group by userid ");
			hiveQL.append(")b on a.userid = b.userid)c ");
			hiveQL.append("group by platform, country, tracker, appid, siteid, placement ");
			hiveQL.append(")e ");
			hiveQL.append("on b.platform = e.platform and b.country = e.country and b.tracker = e.tracker and b.appid = e.appid and b.siteid = e.siteid and b.placement = e.placement ");
			hiveQL.append("full join( ");
			// f: the same payment roll-up keyed by deviceid from the device creation table, giving
			// paydevice and devicepaymoney.
			hiveQL.append("select platform, country, tracker, appid, siteid, placement, count(distinct deviceid)pd, sum(totalpay)dtp from ( ");
			hiveQL.append("select platform, country, tracker, appid, siteid, placement, a.deviceid, totalpay from ");
			hiveQL.append("(select distinct platform, country, tracker, appid, siteid, placement, deviceid from ad_adv_totalmaccreate ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + ")a ");
			hiveQL.append("inner join ( ");
			hiveQL.append("select deviceid, sum(cashadd) totalpay from addcash ");
			hiveQL.append("where " + whereSql + " ");
			hiveQL.append("group by deviceid ");
			hiveQL.append(")b on a.deviceid = b.deviceid)c ");
			hiveQL.append("group by platform, country, tracker, appid, siteid, placement ");
			hiveQL.append(")f ");
			hiveQL.append("on b.platform = f.platform and b.country = f.country and b.tracker = f.tracker and b.appid = f.appid and b.siteid = f.siteid and b.placement = f.placement ");
			hiveQL.append("full join( ");
			// g: devices created on day that appear at least once in rolecreate within the event
			// window; only the distinct device count is kept.
			hiveQL.append("select platform, country, tracker, appid, siteid, placement, count(distinct deviceid)rcd from ( ");
			hiveQL.append("select platform, country, tracker, appid, siteid, placement, a.deviceid from ");
			hiveQL.append("(select distinct platform, country, tracker, appid, siteid, placement, deviceid from ad_adv_totalmaccreate ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + ")a ");
			hiveQL.append("inner join ( ");
			hiveQL.append("select distinct deviceid from rolecreate ");
			hiveQL.append("where " + whereSql + " ");
			hiveQL.append(")b on a.deviceid = b.deviceid)c ");
			hiveQL.append("group by platform, country, tracker, appid, siteid, placement ");
			hiveQL.append(")g ");
			hiveQL.append("on b.platform = g.platform and b.country = g.country and b.tracker = g.tracker and b.appid = g.appid and b.siteid = g.siteid and b.placement = g.placement ");
			hiveQL.append(")a group by platform, country, tracker, appid, siteid, placement");

			rs = st.executeQuery(hiveQL.toString());
			// Parameter order follows the outer select: 1 and 2 come from the arguments, 3 to 8
			// are the key columns and 9 to 17 the nine measures.
			mysqlSt = getMysqlStatement("insert into ad_adv_active_tracker (logdate, timezone, platformid, country, tracker, appid, siteid, placement, tdactivate, matchins, newmac, newuser, paymoney, payuser, devicepaymoney, paydevice, rolecreatedevice) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// Queued as the first batch entry, so executeBatch clears earlier rows for this day
			// and timezone before inserting, and a rerun replaces rows instead of duplicating
			// them. It still runs when the query returns no rows, leaving the day empty.
			mysqlSt.addBatch("delete from ad_adv_active_tracker where logdate = '" + day + "' and timezone = " + timezone);
			while (rs.next()) {
				mysqlSt.setString(1, day);
				// A non-numeric timezone throws NumberFormatException here, after the big-data
				// query has run and before the batch executes, so nothing is deleted or written.
				mysqlSt.setInt(2, Integer.valueOf(timezone));
				// platform was cast to string in the query, a null one as '0', and is read here as an int.
				mysqlSt.setInt(3, rs.getInt(1));
				mysqlSt.setString(4, rs.getString(2));
				mysqlSt.setString(5, rs.getString(3));
				mysqlSt.setString(6, rs.getString(4));
				mysqlSt.setString(7, rs.getString(5));
				mysqlSt.setString(8, rs.getString(6));

				// Measures are read with getInt, which gives 0 for a SQL null; the query already
				// replaces missing measures with 0 through nvl.
				mysqlSt.setInt(9, rs.getInt(7));
				mysqlSt.setInt(10, rs.getInt(8));
				mysqlSt.setInt(11, rs.getInt(9));
				mysqlSt.setInt(12, rs.getInt(10));
				mysqlSt.setInt(13, rs.getInt(11));
				mysqlSt.setInt(14, rs.getInt(12));
				mysqlSt.setInt(15, rs.getInt(13));
				mysqlSt.setInt(16, rs.getInt(14));

				mysqlSt.setInt(17, rs.getInt(15));

				mysqlSt.addBatch();
			}
			mysqlSt.executeBatch();
			// Reached only when the whole batch succeeded; an exception from executeBatch skips
			// the commit and goes straight to the finally block.
			mysqlSt.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Closes the MySQL statement, the big-data statement and the result set on success and
			// on failure; any of them may still be null if an earlier step threw.
			closeAllConnection(mysqlSt, st, rs);
		}
	}

	/***
	 * 用户付费转化
	 * @param day
	 * @param statementId
	 * @param timezone
	 * @throws Exception
	 */
	private void redirectMeasurement(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlSt = null;
		Statement st = null;
		ResultSet rs = null;

		// Unlike trackerMeasurement, this report always uses the partitions from beginDate to
		// endDate narrowed by eventtime, whatever is_multi_timezone and time_zone hold. These
		// bounds are computed before the try, so a failure here leaves nothing to close.
		String beginDate = DateUtil.getFewDaysAgoString(day, -1);
		String endDate = DateUtil.getFewDaysAgoString(day, 1);
		long minEventTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long maxEventTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

		try {
			st = getBigDataStatement(statementId);
			StringBuilder hiveQL = new StringBuilder();
			// The key adds serverid, giving seven key columns, and activation and matched-install
			// counts are not part of this report.
			hiveQL.append(	  "select ifnull(cast(platform as string),'0') platform"
						    + "    , country"
						    + "    , tracker"
						    + "    , serverid"
						    + "    , appid"
						    + "    , siteid"
						    + "    , placement"
						    + "    , sum(newmac)newmac"
						    + "    , sum(newuser)newuser"
						    + "    , sum(paymoney)paymoney"
						    + "    , sum(payuser)payuser"
						    + "    , sum(devicepaymoney)devicepaymoney"
						    + "    , sum(paydevice)paydevice"
						    + "    , sum(rolecreatedevice)rolecreatedevice"
						    + " from (");
			// Every join here compares against c, the new-device subquery, so keys absent from c
			// arrive as separate rows that the outer sum merges.
			hiveQL.append("select coalesce(c.platform,d.platform,e.platform,f.platform,g.platform) platform"
					    + "     , coalesce(c.country,d.country,e.country,f.country,g.country) country"
					    + "     , coalesce(c.tracker,d.tracker,e.tracker,f.tracker,g.tracker) tracker"
					    + "     , coalesce(c.serverid,d.serverid,e.serverid,f.serverid,g.serverid) serverid"
					    + "     , coalesce(c.appid,d.appid,e.appid,f.appid,g.appid) appid"
					    + "     , coalesce(c.siteid,d.siteid,e.siteid,f.siteid,g.siteid) siteid"
					    + "     , coalesce(c.placement,d.placement,e.placement,f.placement,g.placement) placement"
					    + "     , nvl(cm,0)newmac"
					    + "     , nvl(cu,0)newuser"
					    + "     , nvl(tp,0)paymoney"
					    + "     , nvl(pu,0)payuser"
					    + "     , nvl(dtp,0)devicepaymoney"
					    + "     , nvl(pd,0)paydevice"
					    + "     , nvl(rcd,0)rolecreatedevice"
					    + " from ( ");
			hiveQL.append("select platform, country, tracker, count(distinct deviceid)cm,serverid,appid, siteid, placement "
						+ " from ad_adv_totalmaccreate ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + " ");
			hiveQL.append("group by platform, country, tracker,serverid,appid, siteid, placement ");
			hiveQL.append(")c ");
			hiveQL.append("full join( ");
			hiveQL.append("select platform, country, tracker, count(distinct userid)cu,serverid ,appid, siteid, placement from ad_adv_totalusercreate ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + " ");
			hiveQL.append("group by platform, country, tracker,serverid,appid, siteid, placement ");
			hiveQL.append(")d ");
			hiveQL.append("on c.platform = d.platform and c.country = d.country and c.tracker = d.tracker and c.serverid = d.serverid  and c.appid = d.appid and c.siteid = d.siteid and c.placement = d.placement ");
			hiveQL.append("full join( ");
			// addcash is summed per userid only, so a user created on two servers that day has the
			// full payment total credited to each server.
			hiveQL.append("select platform, country, tracker, count(distinct userid)pu, sum(totalpay)tp,serverid,appid, siteid, placement from ( ");
			hiveQL.append("select platform, country, tracker, a.userid, totalpay,serverid,appid, siteid, placement from ");
			hiveQL.append("(select distinct platform, country, tracker, userid,serverid,appid, siteid, placement from ad_adv_totalusercreate ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + ")a ");
			hiveQL.append("inner join ( ");
			hiveQL.append("select userid, sum(cashadd) totalpay from addcash ");
			hiveQL.append("where dt >= '" + beginDate + "' and dt <= '" + endDate + "' and eventtime >= " + minEventTime + " and eventtime <= " + maxEventTime + " ");
			hiveQL.append("group by userid ");
			hiveQL.append(")b on a.userid = b.userid)c ");
			hiveQL.append("group by platform, country, tracker,serverid,appid, siteid, placement ");
			hiveQL.append(")e ");
			hiveQL.append("on c.platform = e.platform and c.country = e.country and c.tracker = e.tracker and c.serverid = e.serverid and c.appid = e.appid and c.siteid = e.siteid and c.placement = e.placement ");
			hiveQL.append("full join( ");
			hiveQL.append("select platform, country, tracker, count(distinct deviceid)pd, sum(totalpay)dtp,serverid,appid, siteid, placement from ( ");
			hiveQL.append("select platform, country, tracker, a.deviceid, totalpay,serverid,appid, siteid, placement from ");
			hiveQL.append("(select distinct platform, country, tracker, deviceid,serverid,appid, siteid, placement from ad_adv_totalmaccreate ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + ")a ");
			hiveQL.append("inner join ( ");
			hiveQL.append("select deviceid, sum(cashadd) totalpay from addcash ");
			hiveQL.append("where dt >= '" + beginDate + "' and dt <= '" + endDate + "' and eventtime >= " + minEventTime + " and eventtime <= " + maxEventTime + " ");
			hiveQL.append("group by deviceid");
			hiveQL.append(")b on a.deviceid = b.deviceid)c ");
			hiveQL.append("group by platform, country, tracker,serverid,appid, siteid, placement ");
			hiveQL.append(")f ");
			hiveQL.append("on c.platform = f.platform and c.country = f.country and c.tracker = f.tracker  and c.serverid = f.serverid and c.appid = f.appid and c.siteid = f.siteid and c.placement = f.placement ");
			hiveQL.append("full join( ");
			hiveQL.append("select platform, country, tracker, count(distinct deviceid)rcd,serverid,appid, siteid, placement from ( ");
			hiveQL.append("select platform, country, tracker, a.deviceid,serverid,appid, siteid, placement from ");
			hiveQL.append("(select distinct platform, country, tracker, deviceid,serverid,appid, siteid, placement from ad_adv_totalmaccreate ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + ")a ");
			hiveQL.append("inner join ( ");
			hiveQL.append("select distinct deviceid from rolecreate ");
			hiveQL.append("where dt >= '" + beginDate + "' and dt <= '" + endDate + "' and eventtime >= " + minEventTime + " and eventtime <= " + maxEventTime + " ");
			hiveQL.append(")b on a.deviceid = b.deviceid)c ");
			hiveQL.append("group by platform, country, tracker,serverid,appid, siteid, placement ");
			hiveQL.append(")g ");
			hiveQL.append("on c.platform = g.platform and c.country = g.country and c.tracker = g.tracker  and c.serverid = g.serverid and c.appid = g.appid and c.siteid = g.siteid and c.placement = g.placement ");
			hiveQL.append(")a group by platform, country, tracker,serverid,appid, siteid, placement ");

			rs = st.executeQuery(hiveQL.toString());
			// Parameters 3 to 9 are the seven key columns and 10 to 16 the seven measures, in the
			// order of the outer select.
			mysqlSt = getMysqlStatement("insert into ad_adv_server_active_tracker (logdate, timezone, platformid, country, tracker, serverid, appid, siteid, placement, newmac, newuser, paymoney, payuser, devicepaymoney, paydevice, rolecreatedevice) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// The same delete-first batch as the tracker report, against this report's table.
			mysqlSt.addBatch("delete from ad_adv_server_active_tracker where logdate = '" + day + "' and timezone = " + timezone);
			while (rs.next()) {
				mysqlSt.setString(1, day);
				mysqlSt.setInt(2, Integer.valueOf(timezone));
				mysqlSt.setInt(3, rs.getInt(1));
				mysqlSt.setString(4, rs.getString(2));
				mysqlSt.setString(5, rs.getString(3));
				// serverid is read with getInt, so a null serverid is stored as 0.
				mysqlSt.setInt(6, rs.getInt(4));
				mysqlSt.setString(7, rs.getString(5));
				mysqlSt.setString(8, rs.getString(6));
				mysqlSt.setString(9, rs.getString(7));

				mysqlSt.setInt(10, rs.getInt(8));
				mysqlSt.setInt(11, rs.getInt(9));
				mysqlSt.setInt(12, rs.getInt(10));
				mysqlSt.setInt(13, rs.getInt(11));
				mysqlSt.setInt(14, rs.getInt(12));
				mysqlSt.setInt(15, rs.getInt(13));
				mysqlSt.setInt(16, rs.getInt(14));

				mysqlSt.addBatch();
			}
			mysqlSt.executeBatch();
			mysqlSt.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlSt, st, rs);
		}

	}

	/***
	 * 批量模式
	 *
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments, day, statement id and timezone, and a day that
		// DateUtil.getDay accepts; with any other input it returns without doing anything.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new AdvActiveTran().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
