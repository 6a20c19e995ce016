/*
 * Computes daily reattribution totals per platform, country and tracker for one day and timezone
 * and writes them to a MySQL table. One query string full-joins four per-key subqueries:
 * reattributed adids, those also found in addeviceidaggregate, devices from the back table, and
 * their payments in the event window. The rows are re-summed by key and copied into a batched
 * insert whose first entry deletes that day and timezone. The event filter follows the same
 * is_multi_timezone and time_zone rule as the tracker report.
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

public class AdvActiveTranBack extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlSt = null;
		Statement st = null;
		ResultSet rs = null;

		String beginDate = DateUtil.getFewDaysAgoString(day, -1);
		try {
			String whereSql;
			// With multi-timezone off and time_zone "20", a single dt partition is used. Otherwise
			// the window spans beginDate to endDate and is narrowed to eventtime within the local
			// day, the only branch that reads beginDate.
			if (!is_multi_timezone.equals("true") && time_zone.equals("20")) {
				whereSql = " dt = '" + day + "' ";
			} else {
				String endDate = DateUtil.getFewDaysAgoString(day, 1);
				long minEventTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long maxEventTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				whereSql = " dt >= '" + beginDate + "' and dt <= '" + endDate + "' and eventtime >= " + minEventTime + " and eventtime <= " + maxEventTime + " ";
			}
			st = getBigDataStatement(statementId);

			StringBuilder hiveQL = new StringBuilder();
			hiveQL.append(	  "select ifnull(cast(platform as string),'0') platform, country, tracker"
						    + ", sum(tdactivate)tdactivate"
						    + ", sum(matchins)matchins"
						    + ", sum(newmac)newmac"
						    + ", sum(devicepaymoney)devicepaymoney"
						    + ", sum(paydevice)paydevice"
						    + " from (");
			hiveQL.append("select coalesce(b.platform,b1.platform,c.platform,f.platform) platform" 
					    + ", coalesce(b.country,b1.country,c.country,f.country) country"
					    + ", coalesce(b.tracker,b1.tracker,c.tracker,f.tracker) tracker"
					    + ", nvl(tdactivate,0)tdactivate"
					    + ", nvl(matchins,0)matchins"
					    + ", nvl(cm,0)newmac"
					    + ", nvl(dtp,0)devicepaymoney"
					    + ", nvl(pd,0)paydevice"
					    + " from ( ");
			// Activations here come from adreattribution rather than adevent, and the key has no
			// appid, siteid or placement.
			hiveQL.append("select platform, country, tracker, nvl(count(distinct adid),0)tdactivate from adreattribution where " + whereSql + " group by platform, country, tracker)b ");
			hiveQL.append("full join( ");
			hiveQL.append("select platform, country, tracker, nvl(count(distinct adid),0)matchins from adreattribution where " + whereSql + " and adid in (select distinct adid from addeviceidaggregate) ");
			hiveQL.append("group by platform, country, tracker)b1 ");
			hiveQL.append("on b.platform = b1.platform and b.country = b1.country and b.tracker = b1.tracker ");
			hiveQL.append("full join( ");
			// c and f read ad_adv_totalmacback filtered by dt and timezone only. f keeps devices
			// with at least one addcash row in the window, counting them as pd and summing their
			// totals as dtp.
			hiveQL.append("select platform, country, tracker, count(distinct deviceid)cm from ad_adv_totalmacback ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + " ");
			hiveQL.append("group by platform, country, tracker ");
			hiveQL.append(")c ");
			hiveQL.append("on b.platform = c.platform and b.country = c.country and b.tracker = c.tracker ");
			hiveQL.append("full join( ");
			hiveQL.append("select platform, country, tracker, count(distinct deviceid)pd, sum(totalpay)dtp from ( ");
			hiveQL.append("select platform, country, tracker, a.deviceid, totalpay from ");
			hiveQL.append("(select distinct platform, country, tracker, deviceid from ad_adv_totalmacback ");
			hiveQL.append("where dt = '" + day + "' and timezone = " + timezone + ")a ");
			hiveQL.append("inner join ( ");
			hiveQL.append("select deviceid, sum(cashadd) totalpay from addcash ");
			hiveQL.append("where " + whereSql + " ");
			hiveQL.append("group by deviceid ");
			hiveQL.append(")b on a.deviceid = b.deviceid)c ");
			hiveQL.append("group by platform, country, tracker ");
			hiveQL.append(")f ");
			hiveQL.append("on b.platform = f.platform and b.country = f.country and b.tracker = f.tracker ");
			// Every join compares against b, so a key missing from b can arrive in several rows,
			// and this outer sum merges them.
			hiveQL.append(")a group by platform, country, tracker");

			rs = st.executeQuery(hiveQL.toString());
			mysqlSt = getMysqlStatement("insert into adv_active_back (logdate, timezone, platformid, country, tracker, tdactivate, matchins, newmac, devicepaymoney, paydevice) values (?,?,?,?,?,?,?,?,?,?)");
			// The delete is the first batch entry, so a rerun for the same day and timezone
			// replaces earlier rows.
			mysqlSt.addBatch("delete from adv_active_back where logdate = '" + day + "' and timezone = " + timezone);
			while (rs.next()) {
				mysqlSt.setString(1, day);
				mysqlSt.setInt(2, Integer.valueOf(timezone));
				mysqlSt.setInt(3, rs.getInt(1));
				mysqlSt.setString(4, rs.getString(2));
				mysqlSt.setString(5, rs.getString(3));

				mysqlSt.setInt(6, rs.getInt(4));
				mysqlSt.setInt(7, rs.getInt(5));
				mysqlSt.setInt(8, rs.getInt(6));
				mysqlSt.setInt(9, rs.getInt(7));
				mysqlSt.setInt(10, rs.getInt(8));

				mysqlSt.addBatch();
			}
			mysqlSt.executeBatch();
			mysqlSt.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlSt, st, rs);
		}
	}
	/**
	 * Same check as the tracker job: exactly three arguments and a day accepted by
	 * DateUtil.getDay, otherwise nothing runs.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new AdvActiveTranBack().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
