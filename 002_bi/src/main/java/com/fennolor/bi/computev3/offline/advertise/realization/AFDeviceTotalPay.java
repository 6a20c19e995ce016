/*
 * Rebuilds the day's timezone partition of af_device_totalpay in one big-data statement. It sums
 * ad monetization revenue by device creation date, platform, country, segment, ad unit, network
 * and tracker. Revenue is first summed per device from the day's appsflyerrealization rows, mapped
 * to devices through afaddeviceidaggregate. It is then joined to each device's creation records
 * from mOpenDate through day.
 */
package com.fennolor.bi.computev3.offline.advertise.realization;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备广告变现收入(按创建日期汇总)
 * 
 */
public class AFDeviceTotalPay extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil t = new TimeUtil();
		Statement psInsert = null;
		Statement psSelect = null;
		ResultSet rsSelect = null;
		try {
			psSelect = getBigDataStatement(statementId);
			
			// insert overwrite replaces the whole partition, so rerunning a day yields the same
			// rows instead of adding to them. Devices with no creation record in the range fall
			// out of the inner join. The final sum is cast to float.
			String insertSql = "insert overwrite table af_device_totalpay partition(dt = '" + day + "', timezone = " + timezone + ")" +
					" select createdate, platform, b.country, segment, adunit, monetizationnetwork, tracker, cast(sum(pays) as float) as totalpay from" + 
					" (select b.deviceid, segment, adunit, monetizationnetwork, sum(eventrevenueusd) as pays from appsflyerrealization a inner join afaddeviceidaggregate b" +
					" on a.appsflyerid = b.adid where a.dt = '" + day + "' and b.dt > = '" + mOpenDate + "'" +
					" group by b.deviceid, segment, adunit, monetizationnetwork) a" + 
					" inner join (select distinct a.dt as createdate, a.platform, b.tracker, b.country, a.deviceid from totalmaccreate a inner join ad_adv_totalmaccreate b" +
					" on a.deviceid = b.deviceid where a.dt >= '" + mOpenDate + "' and a.dt <= '" + day + "' and a.timezone = " + timezone + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' and b.timezone = " + timezone + ")b on b.deviceid = a.deviceid" +
					" group by createdate, platform, b.country, segment, adunit, monetizationnetwork, tracker";
			psSelect.execute(insertSql);
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(psInsert, psSelect, rsSelect);
		}
	}

	/**
	 * Runs only with three arguments and a day DateUtil.getDay can parse.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			AFDeviceTotalPay r = new AFDeviceTotalPay();
			r.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
