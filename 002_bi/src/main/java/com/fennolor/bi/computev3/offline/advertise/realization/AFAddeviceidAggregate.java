/*
 * Maintains the day's partition of adid-to-deviceid pairs for the timezone. The partition is first
 * reset to the contents of the '1970-01-01' partition. New pairs are then appended, but only for
 * adids absent from every partition dated from mOpenDate on. The pairs come from matching
 * appsflyerrealization ids to addeviceid records around the day.
 */
package com.fennolor.bi.computev3.offline.advertise.realization;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 广告ID与设备ID对应关系(累积)
 * 
 */
public class AFAddeviceidAggregate extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil t = new TimeUtil();
		Statement psSelect = null;

		try {
			psSelect = getBigDataStatement(statementId);
			
			// Overwriting first gives a rerun the same starting point, so the append below cannot
			// stack a second copy of the day's pairs.
			psSelect.execute("insert overwrite table afaddeviceidaggregate partition(dt='" + day + "',timezone=" + timezone + ")" 
					+ " select adid,deviceid from afaddeviceidaggregate where dt = '" + "1970-01-01" + "' and timezone = " + timezone);
			
			String dtStart = DateUtil.getFewDaysAgoString(day, -1); //当地时间是美国时 需要多获取前一天数据
			String dtEnd = DateUtil.getFewDaysAgoString(day, 1); //当地时间是亚州时 需要多获取下一天数据
			TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
			TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
			// The left join with "b.adid is null" drops any adid already mapped in a partition
			// from mOpenDate on, across every timezone. appsflyerrealization has only an upper dt
			// bound. addeviceid is limited to one day on either side of day, and empty adids are
			// excluded.
			String insertSql = "insert into table afaddeviceidaggregate partition(dt='" + day + "',timezone=" + timezone + ") select distinct a.adid, a.deviceid" +
					" from" + 
					" (select distinct d.deviceid, a.appsflyerid as adid from appsflyerrealization a inner join addeviceid d on a.appsflyerid = d.adid where a.dt <= '" + dtEnd + "'" +
					" and d.dt >= '" + dtStart + "' and d.dt <= '" + dtEnd + "'" + 
					" and d.adid != '')" +
					" as a" +
					" left join" +
					" (select distinct adid from afaddeviceidaggregate where dt >= '" + mOpenDate + "')b on a.adid = b.adid where b.adid is null";
			System.out.println(insertSql);
			psSelect.execute(insertSql);
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(psSelect);
		}
	}
	
	/**
	 * Turns a comma list into a quoted SQL list: "a,b" gives "('a','b')". An empty string gives
	 * "('')", because split returns one empty element.
	 */
	private String getChannel(String str) {
		String[] arr = str.split(",");
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (String s : arr) {
			sb.append("'").append(s).append("',");
		}
		return sb.substring(0, sb.length() - 1) + ")";
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			AFAddeviceidAggregate r = new AFAddeviceidAggregate();
			r.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
