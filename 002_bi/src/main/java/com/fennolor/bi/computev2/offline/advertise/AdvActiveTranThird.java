/*
 * Computes one day's third-party payment totals per platform, country, tracker, app, site and
 * placement, and replaces that day and timezone in the MySQL table ad_adv_activethird_tracker. One
 * subquery attributes payments to users listed in ad_adv_totalusercreate, and another attributes
 * them to devices listed in ad_adv_totalmaccreate. A full join and an outer group by merge the two
 * per key. selectAndInsertMysql runs the query on the big-data statement and batches a delete
 * ahead of the inserts.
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

public class AdvActiveTranThird extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement pstatement = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			String timeCondition = "";
			// As in the Asa and Back jobs, several timezones or a log timezone other than 20 widen
			// the range to the dt partitions around day and trim it by eventtime.
			if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
				String start_dt = DateUtil.getFewDaysAgoString(day, -1);
				String end_dt = DateUtil.getFewDaysAgoString(day, 1);
				// The eventtime bounds come from day's 00:00:00 and 23:59:59 read in the timezone
				// argument, so the same day gives different bounds per timezone.
				long statisticsStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long statisticsEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				timeCondition = " dt >= '" + start_dt + "' and dt <= '" + end_dt + "' and eventtime >= "
						+ statisticsStartTime + " and eventtime <= " + statisticsEndTime + " ";
			} else {
				timeCondition = " dt = '" + day + "' ";
			}
			statement = getBigDataStatement(statementId);
			StringBuilder sql = new StringBuilder();

			sql.append(
					"select ifnull(cast(platform as string),'') platform, country, tracker, appid, siteid, placement, sum(paymoney)paymoney, sum(payuser)payuser, sum(devicepaymoney)devicepaymoney, sum(paydevice)paydevice from (");
			// Both e and f already turn a null platform into '', so rows without a platform still
			// meet in the join. A key found only in f takes its values through coalesce and gets 0
			// for paymoney and payuser.
			sql.append("select coalesce(e.platform,f.platform) platform, coalesce(e.country,f.country) country, coalesce(e.tracker,f.tracker) tracker, coalesce(e.appid,f.appid) appid, coalesce(e.siteid,f.siteid) siteid, coalesce(e.placement,f.placement) placement, ");
			sql.append("nvl(tp,0)paymoney, nvl(pu,0)payuser, nvl(dtp,0)devicepaymoney, nvl(pd,0)paydevice from ( ");
			// e sums each user's qualifying payments and counts distinct paying users; for
			// example, two users paying 30 and 20 under one key give tp 50 and pu 2.
			sql.append("select ifnull(cast(platform as string),'') platform, country, tracker, appid, siteid, placement, sum(totalpay)tp, count(distinct userid)pu from ( ");
			sql.append("select platform, country, tracker, appid, siteid, placement, a.userid, totalpay from ");
			sql.append("(select distinct platform, country, tracker, appid, siteid, placement, userid from ad_adv_totalusercreate ");
			sql.append("where dt = '" + day + "' and timezone = " + timezone + ")a ");
			sql.append("inner join ( ");
			sql.append("select userid, sum(cashadd) totalpay from addcash ");
			sql.append("where " + timeCondition + " ");
			// Only payments whose thirdpay_channel is not '0' count, and f repeats the filter so
			// both sides measure the same payments.
			sql.append("and thirdpay_channel != '0' group by userid ");
			sql.append(")b on a.userid = b.userid)c ");
			sql.append("group by platform, country, tracker, appid, siteid, placement");
			sql.append(")e ");


			sql.append("full join( ");
			// f does the same per device, giving the device-based amount dtp and the paying-device
			// count pd.
			sql.append("select ifnull(cast(platform as string),'') platform, country, tracker, appid, siteid, placement, sum(totalpay)dtp, count(distinct deviceid)pd from ( ");
			sql.append("select platform, country, tracker, appid, siteid, placement, a.deviceid, totalpay from ");
			sql.append("(select distinct platform, country, tracker, appid, siteid, placement, deviceid from ad_adv_totalmaccreate ");
			sql.append("where dt = '" + day + "' and timezone = " + timezone + ")a ");
			sql.append("inner join ( ");
			sql.append("select deviceid, sum(cashadd) totalpay from addcash ");
			sql.append("where " + timeCondition + " ");
			sql.append("and thirdpay_channel != '0' group by deviceid ");
			sql.append(")b on a.deviceid = b.deviceid)c ");
			sql.append("group by platform, country, tracker, appid, siteid, placement");
			sql.append(")f ");
			sql.append("on e.platform = f.platform and e.country = f.country and e.tracker = f.tracker and e.appid = f.appid and e.siteid = "
					+ "f.siteid and e.placement = f.placement ");
			sql.append(")a group by platform, country, tracker, appid, siteid, placement");

			rs = statement.executeQuery(sql.toString());
			pstatement = getMysqlStatement("insert into ad_adv_activethird_tracker values (?,?,?,?,?,?,?,?,?,?,?,?)");

			// The delete is queued first, so a rerun replaces the day's rows and an empty result
			// just clears them.
			pstatement.addBatch(
					"delete from ad_adv_activethird_tracker where logdate = '" + day + "' and timezone = " + timezone);

			while (rs.next()) {
				pstatement.setString(1, day);
				pstatement.setInt(2, Integer.valueOf(timezone));
				// Columns 1 to 6 are the key strings for parameters 3 to 8, and columns 7 to 10
				// are paymoney, payuser, devicepaymoney and paydevice for parameters 9 to 12.
				// getInt returns 0 for a SQL NULL.
				pstatement.setString(3, rs.getString(1));
				pstatement.setString(4, rs.getString(2));
				pstatement.setString(5, rs.getString(3));
				pstatement.setString(6, rs.getString(4));
				pstatement.setString(7, rs.getString(5));
				pstatement.setString(8, rs.getString(6));

				pstatement.setInt(9, rs.getInt(7));
				pstatement.setInt(10, rs.getInt(8));
				pstatement.setInt(11, rs.getInt(9));
				pstatement.setInt(12, rs.getInt(10));
				pstatement.addBatch();
			}
			pstatement.executeBatch();
			pstatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(pstatement, statement, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Exactly three arguments and a day that DateUtil.getDay accepts are required; otherwise
		// main returns without doing anything.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null)
			new AdvActiveTranThird().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
