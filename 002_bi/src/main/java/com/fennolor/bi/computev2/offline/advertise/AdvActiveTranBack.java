/*
 * Computes, per platform, country and tracker, one day's distinct adid counts from
 * adreattribution, the subset also found in addeviceidaggregate, new devices and device payments,
 * and replaces that day and timezone in the MySQL table adv_active_back. The single query
 * full-joins four grouped sources on the three keys. selectAndInsertMysql then batches a delete
 * ahead of one insert per result row before committing.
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

public class AdvActiveTranBack extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement pstatement = null;
		Statement statement = null;
		ResultSet rs = null;
		String start_dt = DateUtil.getFewDaysAgoString(day, -1);//起始日期
		try {
			String timeCondition = "";
			// Several timezones, or a log timezone other than 20, spans the dt partitions from
			// start_dt to end_dt and trims by eventtime to day's first and last second; otherwise
			// only dt = day is read.
			if (is_multi_timezone.equals("true") || (!is_multi_timezone.equals("true") && !time_zone.equals("20"))) {
				String end_dt = DateUtil.getFewDaysAgoString(day, 1);
				long statisticsStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long statisticsEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				timeCondition = " dt >= '" + start_dt + "' and dt <= '" + end_dt + "' and eventtime >= " + statisticsStartTime + " and eventtime <= " + statisticsEndTime + " ";
			} else {
				timeCondition = " dt = '" + day + "' ";
			}

			statement = getBigDataStatement(statementId);
			StringBuilder sql = new StringBuilder();
			sql.append("select ifnull(cast(platform as string),'') platform, country, tracker, sum(tdactivate)tdactivate, sum(matchins)matchins, sum(newmac)newmac, sum(devicepaymoney)devicepaymoney, sum(paydevice)paydevice from (");
			// Every join matches on b only, so a key absent from b can appear once per other
			// source. coalesce fills its keys and the outer group by sums those rows into one; for
			// example, newmac 4 from c and paydevice 1 from f merge into a single row.
			sql.append("select coalesce(b.platform,b1.platform,c.platform,f.platform) platform, coalesce(b.country,b1.country,c.country,f.country) country, coalesce(b.tracker,b1.tracker,c.tracker,f.tracker) tracker, ");
			sql.append("nvl(tdactivate,0)tdactivate, nvl(matchins,0)matchins, nvl(cm,0)newmac, nvl(dtp,0)devicepaymoney, nvl(pd,0)paydevice from ( ");
			sql.append("select platform, country, tracker, nvl(count(distinct adid),0)tdactivate from adreattribution where " + timeCondition + " group by platform, country, tracker)b ");
			sql.append("full join( ");
			// b1 keeps only adid values that appear anywhere in addeviceidaggregate, which is read
			// without a time filter.
			sql.append("select platform, country, tracker, nvl(count(distinct adid),0)matchins from adreattribution where " + timeCondition + " and adid in (select distinct adid from addeviceidaggregate) ");
			sql.append("group by platform, country, tracker)b1 ");
			sql.append("on b.platform = b1.platform and b.country = b1.country and b.tracker = b1.tracker ");

			sql.append("full join( ");
			sql.append("select platform, country, tracker, count(distinct deviceid)cm from ad_adv_totalmacback ");
			sql.append("where dt = '" + day + "' and timezone = " + timezone + " ");
			sql.append("group by platform, country, tracker ");
			sql.append(")c ");
			sql.append("on b.platform = c.platform and b.country = c.country and b.tracker = c.tracker ");

			sql.append("full join( ");
			// f sums each device's addcash within the time filter and counts paying devices,
			// limited to devices in the day's ad_adv_totalmacback rows for this timezone.
			sql.append("select platform, country, tracker, count(distinct deviceid)pd, sum(totalpay)dtp from ( ");
			sql.append("select platform, country, tracker, a.deviceid, totalpay from ");
			sql.append("(select distinct platform, country, tracker, deviceid from ad_adv_totalmacback ");
			sql.append("where dt = '" + day + "' and timezone = " + timezone + ")a ");
			sql.append("inner join ( ");
			sql.append("select deviceid, sum(cashadd) totalpay from addcash ");
			sql.append("where " + timeCondition + " ");
			sql.append("group by deviceid ");
			sql.append(")b on a.deviceid = b.deviceid)c ");
			sql.append("group by platform, country, tracker ");
			sql.append(")f ");
			sql.append("on b.platform = f.platform and b.country = f.country and b.tracker = f.tracker ");
			sql.append(")a group by platform, country, tracker");


			rs = statement.executeQuery(sql.toString());
			pstatement = getMysqlStatement("insert into adv_active_back values (?,?,?,?,?,?,?,?,?,?)");

			// The delete is queued first, so the batch replaces the day and timezone slice; with
			// no result rows it only clears it.
			pstatement.addBatch("delete from adv_active_back where logdate = '" + day + "' and timezone = " + timezone);

			while (rs.next()) {
				pstatement.setString(1, day);
				pstatement.setInt(2, Integer.valueOf(timezone));
				// Columns 1 to 3 are the keys for parameters 3 to 5, and columns 4 to 8 are the
				// five counts for parameters 6 to 10. A non-numeric timezone fails in
				// Integer.valueOf before the batch runs.
				pstatement.setString(3, rs.getString(1));
				pstatement.setString(4, rs.getString(2));
				pstatement.setString(5, rs.getString(3));
				
				pstatement.setInt(6, rs.getInt(4) );
				pstatement.setInt(7, rs.getInt(5) );
				pstatement.setInt(8, rs.getInt(6) );
				pstatement.setInt(9, rs.getInt(7) );
				pstatement.setInt(10, rs.getInt(8) );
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
		// Needs exactly three arguments and a day DateUtil.getDay accepts; otherwise it does
		// nothing.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null)
			new AdvActiveTranBack().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
