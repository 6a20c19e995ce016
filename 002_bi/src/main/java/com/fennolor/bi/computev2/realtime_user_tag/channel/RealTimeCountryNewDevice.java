/*
 * Counts, per channel and tag, the devices active on one day that have no totalmaccreate row
 * created from mOpenDate up to before that day in the timezone. Each count is upserted into
 * realtime_new_device_tag with an "HH:mm" label taken from the latest activity, rounded down to a
 * multiple of 300 seconds. The day filter uses a three-logday range with eventtime bounds in
 * multi-timezone mode, or a single logday otherwise. An optional join excludes devices listed in
 * remove_deviceid, and by-hour mode counts creations from totalmaccreate directly.
 */
package com.fennolor.bi.computev2.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewDevice extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	private final static String TABLE = "realtime_new_device_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}" , day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;
		try {
			String join = "";
			String where = "";
			// Any non-null adid_deviceid_num enables the exclusion; the value itself is not read.
			// Devices with a remove_deviceid row of devicetype 1 dated on or after mOpenDate are
			// left out.
			if ((adid_deviceid_num != null)) {
				join = " left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '" + mOpenDate + "' and d.devicetype = 1 ";
				where = " and d.deviceid is null ";
			}
			String time;
			String logTime;
			// For a day D, logday runs from D-1 to D+1 and eventtime is bounded to D in the given
			// timezone.
			if (is_multi_timezone.equals("true")) {
				String beforeOneDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String nextOneDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long stamp_st2	= TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long stamp_et2 	= TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// The latest eventtime is floored to a multiple of 300 seconds (1000 becomes 900)
				// and shifted by (timezone - 8) * 60 minutes.
				time = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
				logTime = " a.logday >=" + beforeOneDay + " and a.logday <=" + nextOneDay + " and a.eventtime >=" + stamp_st2 + " and a.eventtime <=" + stamp_et2 + " ";
			} else {
				String logDay = day.replaceAll("-", "");
				time = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300)  as fiveMinute ";
				logTime = " a.logday = " + logDay + " ";
			}

			// The left join on totalmaccreate with "c.deviceid is null" keeps only devices that
			// have no creation row from mOpenDate up to before day. day is compared in the form it
			// was given, since it is not reformatted here. Subquery b supplies one label per
			// channel.
			String sql = "select b.fiveMinute, a.channelid, a.tagvalue, a.nums from " +
					"(select b.tagvalue, a.channelid,count(distinct a.deviceid) as nums from realtime_activeuser a force index(activeuser_logday_index) " +
					"inner join realtime_deviceid_tag b on a.deviceid = b.deviceid " +
					"left join totalmaccreate c on a.deviceid = c.deviceid and c.createday >='" + mOpenDate + "' and c.createday <'" + day +"' and c.timezone = " + timezone + join +
					" where " + logTime + where + " and c.deviceid is null group by a.channelid, b.tagvalue)a " +
					"inner join (select channelid, " + time + " from realtime_activeuser a force index(activeuser_logday_index) where " + logTime + " group by channelid)b on a.channelid = b.channelid";

			// By-hour mode counts the devices created on day straight from totalmaccreate and
			// skips empty tags. Its label always comes from max(logtime), whichever timezone mode
			// is set.
			if ("true".equals(realtime_compute_byHour)){
				//按小时计算
				sql = "select (select from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) from totalmaccreate where createday = '" + day + "' and timezone = " + timezone + ") as fiveminute," +
						" channel, tagvalue, count(distinct deviceid) from totalmaccreate where createday = '" + day + "' and timezone = " + timezone + " and tagvalue != '' group by channel, tagvalue";
			}
			selectStatement = getMysqlReadStatement(sql);
			resultSet = selectStatement.executeQuery();
			// When a row with the same unique key already exists, only new_device is replaced.
			insertStatement = getMysqlStatement("insert into " + TABLE + " (day, timezone, time, serverid, channelid, platformid, tagvalue, new_device) values (?," + timezone + ",?,'0',?,'0',?,?) ON DUPLICATE KEY UPDATE new_device=VALUES(new_device)");
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				insertStatement.setTimestamp(1, ts);//day
				// Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" value give "HH:mm".
				insertStatement.setString(2, resultSet.getString(1).substring(11, 16));
				insertStatement.setString(3, resultSet.getString(2));
				// A null tag is stored as "Unknown".
				insertStatement.setString(4, (resultSet.getString(3) == null ? "Unknown" : resultSet.getString(3)));
				insertStatement.setInt(5, resultSet.getInt(4));
				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
			// The batch is committed in one step on the insert statement's connection.
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selectStatement, insertStatement, resultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		// The job runs only with three arguments whose first parses as a date.
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) == null) {
				return;
			}
			new RealTimeCountryNewDevice().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
