/*
 * Builds one day's partition of an ad-attributed new-device table in the big-data store. It runs
 * two statements through the Statement returned by getBigDataStatement: an insert overwrite that
 * resets partition dt, then an insert that appends that day's new devices. The tracker flag
 * chooses the target table and the query shape. The inherited settings time_zone, project_channel,
 * ifornot_country and mOpenDate further shape the generated SQL. The statement goes to
 * closeAllConnection in finally whether or not a query fails.
 */
package com.fennolor.bi.compute.offline.advertise.adjust;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能：新增设备
 * 参数：dt,statementId
 */
public class AdvNewMac extends SQLBase {

	private static final Logger logger = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt, String statementId)throws Exception {

		logger.info("start, day={}, statementId={}", dt, statementId);

		TimeUtil timeUtil = new TimeUtil();

		Statement bigDataStatement = null;

		try {

			bigDataStatement = this.getBigDataStatement(statementId);

			// Only the non-tracker branch reads this partition, copying all of its rows into
			// partition dt before the day's new devices are appended.
			String yesterday = DateUtil.getFewDaysAgoString(dt, -1);

			if(tracker.equals("true")) {
				//全量
				bigDataStatement.execute("insert overwrite table ad_adv_totalmaccreate " +
						"partition(dt='" + dt + "') " +
						"select null, " +
						"platform, " +
						"country, " +
						"tracker, " +
						"deviceid, " +
						"serverid, " +
						"appid, " +
						"logtime " +
						"from ad_adv_totalmaccreate " +
						"where dt = '1970-01-01'");


				//增量
				StringBuilder bigDataStringBuilder = new StringBuilder();
				bigDataStringBuilder.append("insert into table ad_adv_totalmaccreate" +
						" partition(dt='" + dt + "') ");

				// Chooses how adeventdata bounds events: with time_zone "20" only the partition
				// value limits adevent, otherwise an event-time cut is added. In both forms
				// row_number over adid ordered by eventtime with rn=1 keeps each adid's earliest
				// event. The join keeps only addeviceidaggregate rows from mOpenDate on whose
				// reattributed is 0 or null, mapping each adid to its deviceids.
				if (time_zone.equals("20")) {

					bigDataStringBuilder.append("with adeventdata as ( ");
					bigDataStringBuilder.append("select distinct platform, country, tracker," +
							" appid, b.deviceid " +

							"from (select * from " +

							"(select platform, country, tracker, appid, adid, " +
							"row_number() over (partition by adid order by eventtime) as rn from adevent " +
							"where dt<=" + "'" + dt + "')a " +
							"where rn=1) a " +

							"inner join " +

							"(select adid,deviceid from addeviceidaggregate " +
							"where dt >= '" + mOpenDate + "' and (reattributed = 0 or reattributed is null))b " +

							"on a.adid = b.adid), ");
				} else {

					String nextDate= DateUtil.getFewDaysAgoString(dt, 1);

					// Partitions up to nextDate are read, but events are cut at 23:59:59 of dt
					// converted to a Unix timestamp for time_zone by TimeUtil.strToTimestamp, so
					// the day boundary follows that zone rather than the partition value.
					long unixEndDt= TimeUtil.strToTimestamp(dt + " 23:59:59", time_zone);

					bigDataStringBuilder.append("with adeventdata as ( ");
					bigDataStringBuilder.append("select distinct platform, country, tracker," +
							" appid, b.deviceid " +

							"from (select * from " +

							"(select platform, country, tracker, appid, adid, " +
							"row_number() over (partition by adid order by eventtime) as rn from adevent " +
							"where dt <= " + "'" + nextDate + "' and eventtime <= " + unixEndDt + ")a " +
							"where rn=1) a " +

							"inner join " +

							"(select adid,deviceid from addeviceidaggregate " +
							"where dt >= '" + mOpenDate + "' and (reattributed = 0 or reattributed is null))b " +

							"on a.adid = b.adid), ");
				}
				// newmacdata takes dt rows with a nonzero serverid, platform 0 and channel '0',
				// and joins each to a row of the same deviceid with serverid 0 and a nonzero
				// platform to attach that platform. first_value ordered by logtime gives each
				// device its earliest logtime, serverid and tagvalue, so a device seen on two
				// servers keeps the server of its first log.
				bigDataStringBuilder.append("newmacdata as ( ");
				// A non-empty project_channel keeps only devices that also have a serverid 0,
				// platform 0 row in one of the listed channels; null or empty skips this filter.
				if(project_channel != null && !project_channel.equals("")) {
					// With ifornot_country "true", tagtotalmaccreate supplies tagvalue;
					// adv_country grouped by name with min(code) maps each name to one code, which
					// is lowercased, and an unmatched tagvalue passes through unchanged.
					if(ifornot_country.equals("true")) {
						bigDataStringBuilder.append("select distinct createday, " +
								"platform, " +
								"serverid, " +
								"ifnull(lower(code), tagvalue) tagvalue, " +
								"a.deviceid, " +
								"a.logtime from  " +

								//目标设备
								"(select createday, " +
								"first_value(logtime) over (partition by deviceid order by logtime) logtime, " +
								"first_value(tagvalue) over (partition by deviceid order by logtime) tagvalue, " +
								"first_value(serverid) over (partition by deviceid order by logtime) serverid, " +
								"deviceid from tagtotalmaccreate " +
								"where dt = '" + dt + "' and serverid != 0 and platform = 0 " +
								"and channel = '0')a " +

								" join " +

								//对应的移动端
								"(select platform, deviceid from tagtotalmaccreate " +
								"where dt = '" + dt + "' and serverid = 0 and platform != 0 " +
								"and channel = '0')b " +

								"on a.deviceid = b.deviceid " +

								"left join (select min(code)code, name from adv_country group by name) c " +
								"on a.tagvalue = c.name " +

								//渠道条件
								" where a.deviceid in (select deviceid from tagtotalmaccreate " +
								"where dt = '" + dt + "' and serverid = 0 and platform = 0 and channel in " +
								getChannel(project_channel) + ")) " +


								//最终数据
								" select distinct createday, " +
								"ifnull(b.platform, a.platform) platform, " +
								"ifnull(country, tagvalue) country, " +
								"ifnull(tracker, '1') tracker, " +
								"a.deviceid, " +
								"serverid, " +
								"ifnull(appid, '1') appid, " +
								"logtime from  " +

								"newmacdata a " +

								"left join adeventdata b " +

								"on a.deviceid = b.deviceid");
					} else {
						// The final select is alike in all four variants: the left join keeps
						// every new device even without an attributed event, platform comes from
						// adeventdata when matched and otherwise from the mobile row, tracker and
						// appid default to '1', and country falls back to the tag value or ''.
						bigDataStringBuilder.append("select distinct createday, " +
								"platform, " +
								"serverid, " +
								"a.deviceid, " +
								"a.logtime from  " +

								//目标设备
								"(select createday, " +
								"first_value(logtime) over (partition by deviceid order by logtime) logtime, " +
								"first_value(serverid) over (partition by deviceid order by logtime) serverid, " +
								"deviceid from totalmaccreate " +
								"where dt = '" + dt + "' and serverid != 0 and platform = 0 " +
								"and channel = '0')a " +

								" join " +

								//对应的移动端
								"(select platform, deviceid from totalmaccreate " +
								"where dt = '" + dt + "' and serverid = 0 and platform != 0 " +
								"and channel = '0')b " +

								"on a.deviceid = b.deviceid " +

								//渠道条件
								" where a.deviceid in (select deviceid from totalmaccreate " +
								"where dt = '" + dt + "' and serverid = 0 and platform = 0 and channel in " +
								getChannel(project_channel) + ")) " +


								//最终数据
								" select distinct createday, " +
								"ifnull(b.platform, a.platform) platform, " +
								"ifnull(country, '') country, " +
								"ifnull(tracker, '1') tracker, " +
								"a.deviceid, " +
								"serverid, " +
								"ifnull(appid, '1') appid, " +
								"logtime from  " +

								"newmacdata a " +

								"left join adeventdata b " +

								"on a.deviceid = b.deviceid");
					}

				} else {

					if(ifornot_country.equals("true")) {
						bigDataStringBuilder.append("select distinct createday, " +
								"platform, " +
								"serverid, " +
								"ifnull(lower(code), tagvalue) tagvalue, " +
								"a.deviceid, " +
								"a.logtime from  " +

								//目标设备
								"(select createday, " +
								"first_value(logtime) over (partition by deviceid order by logtime) logtime, " +
								"first_value(tagvalue) over (partition by deviceid order by logtime) tagvalue, " +
								"first_value(serverid) over (partition by deviceid order by logtime) serverid, " +
								"deviceid from tagtotalmaccreate " +
								"where dt = '" + dt + "' and serverid != 0 and platform = 0 " +
								"and channel = '0')a " +

								" join " +

								//对应的移动端
								"(select platform, deviceid from tagtotalmaccreate " +
								"where dt = '" + dt + "' and serverid = 0 and platform != 0 " +
								"and channel = '0')b " +

								"on a.deviceid = b.deviceid " +

								"left join (select min(code)code, name from adv_country group by name) c " +
								"on a.tagvalue = c.name) " +


								//最终数据
								" select distinct createday, " +
								"ifnull(b.platform, a.platform) platform, " +
								"ifnull(country, tagvalue) country, " +
								"ifnull(tracker, '1') tracker, " +
								"a.deviceid, " +
								"serverid, " +
								"ifnull(appid, '1') appid, " +
								"logtime from  " +

								"newmacdata a " +

								"left join adeventdata b " +

								"on a.deviceid = b.deviceid");
					} else {
						bigDataStringBuilder.append("select distinct createday, " +
								"platform, " +
								"serverid, " +
								"a.deviceid, " +
								"a.logtime from  " +

								//目标设备
								"(select first_value(logtime) over (partition by deviceid order by logtime) logtime, " +
								"first_value(serverid) over (partition by deviceid order by logtime) serverid, " +
								"createday, " +
								"deviceid from totalmaccreate " +
								"where dt = '" + dt + "' and serverid != 0 and platform = 0 " +
								"and channel = '0')a " +

								" join " +

								//对应的移动端
								"(select platform, deviceid from totalmaccreate " +
								"where dt = '" + dt + "' and serverid = 0 and platform != 0 " +
								"and channel = '0')b " +

								"on a.deviceid = b.deviceid) " +


								//最终数据
								" select distinct createday, " +
								"ifnull(b.platform, a.platform) platform, " +
								"ifnull(country, '') country, " +
								"ifnull(tracker, '1') tracker, " +
								"a.deviceid, " +
								"serverid, " +
								"ifnull(appid, '1') appid, " +
								"logtime from  " +

								"newmacdata a " +

								"left join adeventdata b " +

								"on a.deviceid = b.deviceid");
					}
				}
				// Echoes the complete generated statement to standard output before it runs.
				System.out.println(bigDataStringBuilder);
				bigDataStatement.execute(bigDataStringBuilder.toString());

			}else {
				//全量
				bigDataStatement.execute(
						"insert overwrite table bi_ad_adv_totalmaccreate " +
								"partition(dt='" + dt + "') " +
								"select createday, " +
								"platform, " +
								"country, " +
								"networkname, " +
								"campaignname, " +
								"adgroup, " +
								"creativename, " +
								"deviceid " +
								"from bi_ad_adv_totalmaccreate where dt = '" + yesterday + "'");

				//增量
				StringBuilder bigDataStringBuilder = new StringBuilder();
				bigDataStringBuilder.append("insert into table bi_ad_adv_totalmaccreate" +
						" partition(dt='" + dt + "') ");

				// Unlike the tracker branch there is no row_number step here, so each distinct
				// attribute combination among an adid's events is kept; a device with events under
				// two campaigns yields two rows.
				if(time_zone.equals("20")) {

					bigDataStringBuilder.append("with adeventdata as ( ");
					bigDataStringBuilder.append("select distinct platform, country, networkname," +
							" campaignname, adgroup, creativename, b.deviceid " +

							"from adevent a " +
							"inner join " +

							"(select adid,deviceid from addeviceidaggregate " +
							"where dt >= '" + mOpenDate + "' and (reattributed = 0 or reattributed is null))b " +

							"on a.adid = b.adid " +
							"where dt <= '" + dt + "'), ");
				} else {

					String nextDate= DateUtil.getFewDaysAgoString(dt, 1);

					long unixEndDt= TimeUtil.strToTimestamp(dt + " 23:59:59", time_zone);

					bigDataStringBuilder.append("with adeventdata as ( ");
					bigDataStringBuilder.append("select distinct platform, country, networkname," +
							" campaignname, adgroup, creativename, b.deviceid " +

							"from adevent a " +
							"inner join " +

							"(select adid,deviceid from addeviceidaggregate " +
							"where dt >= '" + mOpenDate + "' and (reattributed = 0 or reattributed is null))b " +

							"on a.adid = b.adid " +
							"where dt <= '" + nextDate + "' and eventtime <= " + unixEndDt + "), ");
				}
				bigDataStringBuilder.append("newmacdata as ( ");
				// New devices are the dt rows of totalmaccreate at serverid 0, platform 0 and
				// channel '0', with createday set to dt; the inner join below then drops any
				// device without an adeventdata match, so only attributed devices are appended.
				bigDataStringBuilder.append("select dt as createday, deviceid from totalmaccreate " +
						"where dt = '" + dt + "' " +
						"and serverid = 0 and platform = 0 and channel = '0'");
				bigDataStringBuilder.append(") ");

				bigDataStringBuilder.append("select distinct createday, " +
						"platform, " +
						"country, " +
						"networkname, " +
						"campaignname, " +
						"adgroup, " +
						"creativename, " +
						"a.deviceid from " +
						"adeventdata a " +
						"inner join newmacdata b " +
						"on a.deviceid = b.deviceid");

				bigDataStatement.execute(bigDataStringBuilder.toString());
			}

			logger.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			closeAllConnection(bigDataStatement);
		}
	}

	/*
	获取渠道
	 */
	private String getChannel(String channel) {
		// Turns a comma-separated list into a quoted SQL IN list: "a,b" gives "('a','b')", and the
		// substring cuts the comma left after the last item. Items are not trimmed, so "a, b"
		// gives "('a',' b')".
		String[] split= channel.split(",");

		StringBuilder s =new StringBuilder();
		s.append("(");

		for (String aSplit : split) {
			s.append("'").append(aSplit).append("',");
		}

		return s.substring(0,s.length()-1)+")";
	}

	public static void main(String[] args) throws Exception {
		// Needs exactly dt and statementId; it returns silently when the count differs or
		// DateUtil.getDay returns null for dt.
		if(args.length != 2) return;

		String dt = args[0];

		if( DateUtil.getDay(dt) == null ) return;

		AdvNewMac advNewMac = new AdvNewMac();

		advNewMac.selectAndInsertMysql(dt, args[1]);
	}
}
