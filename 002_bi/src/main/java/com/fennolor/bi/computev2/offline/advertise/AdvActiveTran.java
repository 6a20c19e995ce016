/*
 * Computes per-day advertising totals for each tracker dimension set and writes them to table
 * ad_adv_active_tracker: activations, matched installs, new devices, new users, user and device
 * revenue, and role-creating devices. selectAndInsertMysql builds a date filter and optional
 * attribution-type filters. For each attribution variant it asks getAttributionSql for one
 * aggregate query and runs it on the statement from getBigDataStatement. It then deletes that
 * variant's old rows for the date and timezone and batch-inserts the new ones through
 * getMysqlStatement, tagged with a leading literal 1 to 5. Variant 1 always runs; variants 2 to 5
 * run only when the inherited attributionWindowPeriod is non-zero.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes from SQLBase the statements, closeAllConnection and the settings attributionWindowPeriod,
 * is_multi_timezone, time_zone and china_project read below.
 */
public class AdvActiveTran extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt, String prestoServer, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}",dt, prestoServer, timezone);
		// Started here so the end log reports the elapsed time of the whole run through
		// getTimeAndReset.
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement stmb = null;
		// Shared by variants 2 to 5, each of which reassigns it to a new insert statement.
		PreparedStatement stmb1 = null;
		Statement stma = null;
		ResultSet res = null;
		String attributionCondition = "";
		
		// With a window set, variant 1 reads and replaces only rows with attribution = 1. With a
		// window of 0 this stays empty, so variant 1 counts every event, and its delete clears the
		// date and timezone whatever their attribution value.
		if (attributionWindowPeriod != 0) {
			attributionCondition = " and attribution = 1";
		}

		try {
			String dateCondition;
			// When multi-timezone is on or time_zone is not "20", the filter spans dt partitions
			// between the dates from getFewDaysAgoString with offsets -1 and 1. It then keeps only
			// events whose eventtime lies between dt 00:00:00 and 23:59:59, converted by
			// strToTimestamp for the given timezone, so a local day stored across adjacent
			// partitions is still found.
			if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
				String beforeDt = DateUtil.getFewDaysAgoString(dt, -1);
				String lastDt = DateUtil.getFewDaysAgoString(dt, 1);
				long startTime = TimeUtil.strToTimestamp(dt + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(dt + " 23:59:59", timezone);
				dateCondition = " dt >= '" + beforeDt + "' and dt <= '" + lastDt + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
			} else {
				// Otherwise the partition alone defines the day, with no eventtime bound.
				dateCondition = " dt = '" + dt + "' ";
			}

			// Column of adevent used as placement in the activation and matched-install
			// subqueries; the other subqueries read their own placement column.
			String channelCol = "af_channel";
			String attributionCondition1 = "";
			String attributionCondition2 = "";
			String attributionCondition3 = "";
			String attributionCondition4 = "";

			// China-project mode makes that placement an empty string and adds attributiontype
			// filters: condition1 for variant 1, condition2 for variant 2, condition3 for variant
			// 4 and condition4 for variant 5. Variant 3 never filters by type.
			if ("true".equals(china_project)) {
				// 渠道列置为空
				channelCol = " ''";
				// 新增设备类型type
				attributionCondition1 = " and attributiontype in ('attribution_new_device', 'attribution_install') ";
				attributionCondition2 = " and attributiontype = 'reattribution' " ;
				attributionCondition3 = " and attributiontype = 'reattribution_conditioned_upload' ";
				attributionCondition4 = " and attributiontype in ('attribution_new_device', 'attribution_install', 'reattribution_conditioned_upload') ";
			}

			stma = getBigDataStatement(prestoServer);
			// The result has eight text dimensions followed by nine integer sums, in the order
			// bound below.
			res = stma.executeQuery(getAttributionSql(dt, timezone, dateCondition, channelCol, attributionCondition, attributionCondition1));
			// The literal 1 marks the variant; the 19 placeholders are dt, the numeric timezone,
			// then the 17 result columns.
			stmb = getMysqlStatement("insert into ad_adv_active_tracker values (1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// Runs at once, before any insert is batched, so old rows go first. timezone is pasted
			// unquoted, so it must be numeric text.
			stmb.execute("delete from ad_adv_active_tracker where logdate = '" + dt + "' and timezone = " + timezone + attributionCondition);
			while (res.next()) {
				stmb.setString(1, dt);
				// Integer.valueOf throws NumberFormatException for non-numeric timezone text,
				// which stops the run before executeBatch.
				stmb.setInt(2, Integer.valueOf(timezone));
				stmb.setString(3, res.getString(1));
				stmb.setString(4, res.getString(2));
				stmb.setString(5, res.getString(3));
				stmb.setString(6, res.getString(4));
				stmb.setString(7, res.getString(5));
				stmb.setString(8, res.getString(6));
				stmb.setString(9, res.getString(7));
				stmb.setString(10, res.getString(8));
				// getInt yields 0 for SQL NULL, though the query already turns missing metrics
				// into 0.
				stmb.setInt(11, res.getInt(9));
				stmb.setInt(12, res.getInt(10));
				stmb.setInt(13, res.getInt(11));
				stmb.setInt(14, res.getInt(12));
				stmb.setInt(15, res.getInt(13));
				stmb.setInt(16, res.getInt(14));
				stmb.setInt(17, res.getInt(15));
				stmb.setInt(18, res.getInt(16));
				stmb.setInt(19, res.getInt(17));
				stmb.addBatch();
			}
			// Sends every batched insert in one call, then commits on the statement's connection.
			stmb.executeBatch();
			stmb.getConnection().commit();

			// 归因激活入tracker
			if (attributionWindowPeriod != 0) {
				// Variant 2 counts attribution = 2. Because the condition is non-empty, matched
				// installs come from adadiddayaggregate for this dt and timezone.
				res = stma.executeQuery(getAttributionSql(dt, timezone, dateCondition, channelCol, " and attribution = 2 ", attributionCondition2));
				stmb1 = getMysqlStatement("insert into ad_adv_active_tracker values (2,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				// Here the delete is added to the batch instead of executed. It is sent as the
				// first batch entry, ahead of the inserts added after it, so one executeBatch both
				// clears and refills attribution 2.
				stmb1.addBatch("delete from ad_adv_active_tracker where logdate = '" + dt + "' and timezone = " + timezone + " and attribution=2");
				while (res.next()) {
					stmb1.setString(1, dt);
					stmb1.setInt(2, Integer.valueOf(timezone));
					stmb1.setString(3, res.getString(1));
					stmb1.setString(4, res.getString(2));
					stmb1.setString(5, res.getString(3));
					stmb1.setString(6, res.getString(4));
					stmb1.setString(7, res.getString(5));
					stmb1.setString(8, res.getString(6));
					stmb1.setString(9, res.getString(7));
					stmb1.setString(10, res.getString(8));
					stmb1.setInt(11, res.getInt(9));
					stmb1.setInt(12, res.getInt(10));
					stmb1.setInt(13, res.getInt(11));
					stmb1.setInt(14, res.getInt(12));
					stmb1.setInt(15, res.getInt(13));
					stmb1.setInt(16, res.getInt(14));
					stmb1.setInt(17, res.getInt(15));
					stmb1.setInt(18, res.getInt(16));
					stmb1.setInt(19, res.getInt(17));
					stmb1.addBatch();
				}
				stmb1.executeBatch();
				stmb1.getConnection().commit();
			}

			// 全量激活入tracker
			if (attributionWindowPeriod != 0) {
				// Variant 3 passes empty conditions, giving totals over every attribution value,
				// with matched installs taken from addeviceidaggregate without a date filter.
				res = stma.executeQuery(getAttributionSql(dt, timezone, dateCondition, channelCol, "", ""));
				stmb1 = getMysqlStatement("insert into ad_adv_active_tracker values (3,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				stmb1.addBatch("delete from ad_adv_active_tracker where logdate = '" + dt + "' and timezone = " + timezone + " and attribution=3");
				while (res.next()) {
					stmb1.setString(1, dt);
					stmb1.setInt(2, Integer.valueOf(timezone));
					stmb1.setString(3, res.getString(1));
					stmb1.setString(4, res.getString(2));
					stmb1.setString(5, res.getString(3));
					stmb1.setString(6, res.getString(4));
					stmb1.setString(7, res.getString(5));
					stmb1.setString(8, res.getString(6));
					stmb1.setString(9, res.getString(7));
					stmb1.setString(10, res.getString(8));
					stmb1.setInt(11, res.getInt(9));
					stmb1.setInt(12, res.getInt(10));
					stmb1.setInt(13, res.getInt(11));
					stmb1.setInt(14, res.getInt(12));
					stmb1.setInt(15, res.getInt(13));
					stmb1.setInt(16, res.getInt(14));
					stmb1.setInt(17, res.getInt(15));
					stmb1.setInt(18, res.getInt(16));
					stmb1.setInt(19, res.getInt(17));
					stmb1.addBatch();
				}
				stmb1.executeBatch();
				stmb1.getConnection().commit();
			}

			// re-attribute入tracker
			if (attributionWindowPeriod != 0) {
				// Variant 4 counts attribution = 4; in China-project mode it also keeps only
				// reattribution_conditioned_upload events.
				res = stma.executeQuery(getAttributionSql(dt, timezone, dateCondition, channelCol, " and attribution = 4 ", attributionCondition3));
				stmb1 = getMysqlStatement("insert into ad_adv_active_tracker values (4,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				stmb1.addBatch("delete from ad_adv_active_tracker where logdate = '" + dt + "' and timezone = " + timezone + " and attribution=4");
				while (res.next()) {
					stmb1.setString(1, dt);
					stmb1.setInt(2, Integer.valueOf(timezone));
					stmb1.setString(3, res.getString(1));
					stmb1.setString(4, res.getString(2));
					stmb1.setString(5, res.getString(3));
					stmb1.setString(6, res.getString(4));
					stmb1.setString(7, res.getString(5));
					stmb1.setString(8, res.getString(6));
					stmb1.setString(9, res.getString(7));
					stmb1.setString(10, res.getString(8));
					stmb1.setInt(11, res.getInt(9));
					stmb1.setInt(12, res.getInt(10));
					stmb1.setInt(13, res.getInt(11));
					stmb1.setInt(14, res.getInt(12));
					stmb1.setInt(15, res.getInt(13));
					stmb1.setInt(16, res.getInt(14));
					stmb1.setInt(17, res.getInt(15));
					stmb1.setInt(18, res.getInt(16));
					stmb1.setInt(19, res.getInt(17));
					stmb1.addBatch();
				}
				stmb1.executeBatch();
				stmb1.getConnection().commit();
			}

			// 混合归因、re-attribute入tracker
			if (attributionWindowPeriod != 0) {
				// Variant 5 covers attribution 1 and 4 together. Its distinct counts can be lower
				// than variant 1 plus variant 4 when one id appears under both values.
				res = stma.executeQuery(getAttributionSql(dt, timezone, dateCondition, channelCol, " and attribution in (1, 4) ", attributionCondition4));
				stmb1 = getMysqlStatement("insert into ad_adv_active_tracker values (5,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				stmb1.addBatch("delete from ad_adv_active_tracker where logdate = '" + dt + "' and timezone = " + timezone + " and attribution=5");
				while (res.next()) {
					stmb1.setString(1, dt);
					stmb1.setInt(2, Integer.valueOf(timezone));
					stmb1.setString(3, res.getString(1));
					stmb1.setString(4, res.getString(2));
					stmb1.setString(5, res.getString(3));
					stmb1.setString(6, res.getString(4));
					stmb1.setString(7, res.getString(5));
					stmb1.setString(8, res.getString(6));
					stmb1.setString(9, res.getString(7));
					stmb1.setString(10, res.getString(8));
					stmb1.setInt(11, res.getInt(9));
					stmb1.setInt(12, res.getInt(10));
					stmb1.setInt(13, res.getInt(11));
					stmb1.setInt(14, res.getInt(12));
					stmb1.setInt(15, res.getInt(13));
					stmb1.setInt(16, res.getInt(14));
					stmb1.setInt(17, res.getInt(15));
					stmb1.setInt(18, res.getInt(16));
					stmb1.setInt(19, res.getInt(17));
					stmb1.addBatch();
				}
				stmb1.executeBatch();
				stmb1.getConnection().commit();
			}

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Runs on success or failure, closing the statements and result set these variables
			// hold at that point.
			closeAllConnection(stmb, stmb1, stma, res);
		}
		LOGGER.info("start, day={}, statementId={}, timezone={}",dt, prestoServer, timezone);
	}

	/**
	 * 添加归因sql
	 *
	 * @param dt
	 *            日期
	 * @param timezone
	 *            时区
	 * @param dateCondition
	 *            日期条件
	 * @param channelCondition
	 *            作为placement的渠道列
	 * @param condition
	 *            归因条件
	 * @param attributionCondition
	 *            归因类型条件
	 * @return sql
	 */
	public static String getAttributionSql(String dt, String timezone, String dateCondition, String channelCondition, String condition, String attributionCondition) {
		// Default device payments: addcash within the date filter, summed per deviceid.
		String dtaddcash = "select deviceid, sum(cashadd) totalpay from addcash where " + dateCondition + " group by deviceid";
		// When adv_third_media is "fennolor", device payments come from dayaddcash, keyed by
		// advdeviceid for this exact dt and timezone, instead of from addcash.
		if ("fennolor".equalsIgnoreCase(ComputeUtil.getSystemConfig("adv_third_media"))) {
			dtaddcash = "select advdeviceid as deviceid, sum(cashadd) totalpay from dayaddcash where dt = '" + dt + "' and timezone = " + timezone + " group by advdeviceid";
		}
		StringBuilder sql = new StringBuilder();
		// Outer select re-sums the joined rows per dimension set, with null platform turned into
		// '' and null channel into '9'. Columns 1 to 8 are dimensions and 9 to 17 are sums,
		// matching the bind order in selectAndInsertMysql.
		sql.append("select ifnull(cast(platform as string),'') platform, country, tracker, appid, siteid, placement, ifnull(channel, '9'), ifnull(trackername, ''), sum(tdactivate)tdactivate, sum(matchins)matchins, sum(newmac)newmac, sum(newuser)newuser, sum(paymoney)paymoney, sum(payuser)payuser, sum(devicepaymoney)devicepaymoney, sum(paydevice)paydevice, sum(rolecreatedevice)rolecreatedevice");
		sql.append(" from");

		// Every subquery is grouped by the same eight keys, and every ON clause compares only with
		// b. A key set missing from b therefore gives separate rows, for example one from c with
		// cm = 3 and one from d with cu = 2. coalesce fills their dimensions from whichever side
		// exists, nvl sets the other metrics to 0, and the outer group by merges them into one row
		// with newmac 3 and newuser 2.
		sql.append(" (select coalesce(b.platform,b1.platform,c.platform,d.platform,e.platform,f.platform,g.platform) platform, coalesce(b.country,b1.country,c.country,d.country,e.country,f.country,g.country) country, coalesce(b.tracker,b1.tracker,c.tracker,d.tracker,e.tracker,f.tracker,g.tracker) tracker, coalesce(b.appid,b1.appid,c.appid,d.appid,e.appid,f.appid,g.appid) appid, coalesce(b.siteid,b1.siteid,c.siteid,d.siteid,e.siteid,f.siteid,g.siteid) siteid, coalesce(b.placement,b1.placement,c.placement,d.placement,e.placement,f.placement,g.placement) placement, coalesce(b.channel,b1.channel,c.channel,d.channel,e.channel,f.channel,g.channel) channel, coalesce(b.trackername,b1.trackername,c.trackername,d.trackername,e.trackername,f.trackername,g.trackername) trackername, nvl(tdactivate,0)tdactivate, nvl(matchins,0)matchins, nvl(cm,0)newmac, nvl(cu,0)newuser, nvl(tp,0)paymoney, nvl(pu,0)payuser, nvl(dtp,0)devicepaymoney, nvl(pd,0)paydevice, nvl(rcd,0)rolecreatedevice from");
		// 激活
		sql.append(" (select platform, country, tracker, appid, siteid, " + channelCondition + " as placement, ifnull(b.channel, '9') as channel, trackername, nvl(count(distinct a.adid),0) tdactivate from (select * from adevent where " + dateCondition + attributionCondition + " )a left join (select distinct adid, channel from (select adid, channel, row_number() over (partition by adid order by eventtime desc) as rn from addeviceid where " + dateCondition + ")a where a.rn =1)b on a.adid = b.adid group by platform, country, tracker, appid, siteid, placement, ifnull(b.channel, '9'), trackername)b ");
		// 补量激活
		sql.append("full join( ");
		// Matched installs are activation events whose adid also appears in an aggregate table.
		// With an empty condition that table is addeviceidaggregate over all dates; otherwise it
		// is adadiddayaggregate for this dt and timezone.
		sql.append("select platform, country, tracker, appid, siteid, " + channelCondition + " as placement, ifnull(b.channel, '9') as channel, trackername, nvl(count(distinct a.adid),0) matchins from (select * from adevent where " + dateCondition + attributionCondition + " and adid in ");
		if (condition.isEmpty()) {
			sql.append("(select distinct adid from addeviceidaggregate)");
		} else {
			sql.append("(select distinct adid from adadiddayaggregate where dt = '" + dt + "' and timezone = " + timezone + ")");
		}
		// Each adid's channel comes from its latest addeviceid row in the date filter, ranked by
		// eventtime descending. An adid with no such row gets '9', the same rule the activation
		// subquery uses.
		sql.append(" )a left join (select distinct adid, channel from (select adid, channel, row_number() over (partition by adid order by eventtime desc) as rn from addeviceid where " + dateCondition + ")a where a.rn =1)b on a.adid = b.adid group by platform, country, tracker, appid, siteid, placement, ifnull(b.channel, '9'), trackername)b1 on b.platform = b1.platform and b.country = b1.country and b.tracker = b1.tracker and b.appid = b1.appid and b.siteid = b1.siteid and b.placement = b1.placement and b.channel = b1.channel and b.trackername = b1.trackername ");
		// 新增设备
		sql.append("full join( ");
		// New devices come from ad_adv_totalmaccreate with the attribution condition applied. The
		// user-based subqueries d and e read ad_adv_totalusercreate without it.
		sql.append("select platform, country, tracker, appid, siteid, placement, channel, trackername, count(distinct deviceid)cm from ad_adv_totalmaccreate where dt = '" + dt + "' and timezone = " + timezone + condition + " group by platform, country, tracker, appid, siteid, placement, channel, trackername)c on b.platform = c.platform and b.country = c.country and b.tracker = c.tracker and b.appid = c.appid and b.siteid = c.siteid and b.placement = c.placement and b.channel = c.channel and b.trackername = c.trackername ");
		// 新增用户
		sql.append("full join( ");
		sql.append("select platform, country, tracker, appid, siteid, placement, channel, trackername, count(distinct userid)cu from ad_adv_totalusercreate where dt = '" + dt + "' and timezone = " + timezone + " group by platform, country, tracker, appid, siteid, placement, channel, trackername)d on b.platform = d.platform and b.country = d.country and b.tracker = d.tracker and b.appid = d.appid and b.siteid = d.siteid and b.placement = d.placement and b.channel = d.channel and b.trackername = d.trackername ");
		// 收入
		sql.append("full join( ");
		// New users of dt are joined to their addcash payments within the date filter: pu counts
		// them and tp sums their payments. The inner join drops new users who did not pay.
		sql.append("select platform, country, tracker, appid, siteid, placement, channel, trackername, count(distinct userid)pu, sum(totalpay)tp from (select platform, country, tracker, appid, siteid, placement, a.userid, channel, trackername,  totalpay from (select distinct platform, country, tracker, appid, siteid, placement, userid, channel, trackername from ad_adv_totalusercreate where dt = '" + dt + "' and timezone = " + timezone + ")a inner join (select userid, sum(cashadd) totalpay from addcash where " + dateCondition + " group by userid)b on a.userid = b.userid)c group by platform, country, tracker, appid, siteid, placement, channel, trackername)e on b.platform = e.platform and b.country = e.country and b.tracker = e.tracker and b.appid = e.appid and b.siteid = e.siteid and b.placement = e.placement and b.channel = e.channel and b.trackername = e.trackername ");
		// 设备收入
		sql.append("full join( ");
		// Device revenue joins new devices of dt to dtaddcash, so its payment source follows the
		// adv_third_media setting chosen above.
		sql.append("select platform, country, tracker, appid, siteid, placement, channel, trackername, count(distinct deviceid)pd, sum(totalpay)dtp from (select platform, country, tracker, appid, siteid, placement, a.deviceid, totalpay, channel, trackername from (select distinct platform, country, tracker, appid, siteid, placement, deviceid, channel, trackername from ad_adv_totalmaccreate where dt = '" + dt + "' and timezone = " + timezone + condition + ")a inner join (" + dtaddcash + ")b on a.deviceid = b.deviceid)c group by platform, country, tracker, appid, siteid, placement, channel, trackername)f on b.platform = f.platform and b.country = f.country and b.tracker = f.tracker and b.appid = f.appid and b.siteid = f.siteid and b.placement = f.placement and b.channel = f.channel and b.trackername = f.trackername ");
		// 新增角色
		sql.append("full join( ");
		// For "fennolor", a role-creating device is mapped back to its old device id through
		// totalnotracknewdevice_kudu, up to dt, before it is matched to new devices. An unmapped
		// device keeps its own id.
		if ("fennolor".equalsIgnoreCase(ComputeUtil.getSystemConfig("adv_third_media"))) {
			// Each rolecreate device becomes the olddeviceid of a totalnotracknewdevice_kudu row
			// with that newdeviceid and dt up to the requested date, or keeps its own id when no
			// row exists. It is then matched to new devices of dt.
			sql.append(
					"select platform, country, tracker, appid, siteid, placement, channel, trackername, count(distinct deviceid)rcd from (select platform, country, tracker, appid, siteid, placement, a.deviceid, channel, trackername from (select distinct platform, country, tracker, appid, siteid, placement, deviceid, channel, trackername from ad_adv_totalmaccreate where dt = '" + dt + "' and timezone =" + timezone + condition + ")a inner join (select ifnull(b.olddeviceid, a.deviceid) as deviceid from (select distinct deviceid from rolecreate where " + dateCondition + ")a left join (select * from totalnotracknewdevice_kudu where dt <= '" + dt + "')b on a.deviceid = newdeviceid)b on a.deviceid = b.deviceid)c group by platform, country, tracker, appid, siteid, placement, channel, trackername)g on b.platform = g.platform and b.country = g.country and b.tracker = g.tracker and b.appid = g.appid and b.siteid = g.siteid and b.placement = g.placement and b.channel = g.channel and b.trackername = g.trackername)a group by platform, country, tracker, appid, siteid, placement, channel, trackername");
		} else {
			// Role-creating devices are new devices of dt that also appear in rolecreate within
			// the date filter. The closing text ends the joined subquery a and the outer group by.
			sql.append(
					"select platform, country, tracker, appid, siteid, placement, channel, trackername, count(distinct deviceid)rcd from (select platform, country, tracker, appid, siteid, placement, a.deviceid, channel, trackername from (select distinct platform, country, tracker, appid, siteid, placement, deviceid, channel, trackername from ad_adv_totalmaccreate where dt = '" + dt + "' and timezone =" + timezone + condition + ")a inner join (select distinct deviceid from rolecreate where " + dateCondition + ")b on a.deviceid = b.deviceid)c group by platform, country, tracker, appid, siteid, placement, channel, trackername)g on b.platform = g.platform and b.country = g.country and b.tracker = g.tracker and b.appid = g.appid and b.siteid = g.siteid and b.placement = g.placement and b.channel = g.channel and b.trackername = g.trackername)a group by platform, country, tracker, appid, siteid, placement, channel, trackername");
		}

		return sql.toString();
	}

	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments (day, big-data server, timezone) and a day that
		// DateUtil.getDay accepts; otherwise it exits without output.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			AdvActiveTran advActiveTran = new AdvActiveTran();
			advActiveTran.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
