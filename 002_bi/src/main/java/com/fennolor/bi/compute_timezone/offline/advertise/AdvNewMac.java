/*
 * Rebuilds one day's partition of a Hive table of new devices for a time zone, in one of two modes
 * chosen by the inherited tracker flag. In tracker mode the ad_adv_totalmaccreate partition is
 * first overwritten with the rows of its 1970-01-01 partition. The day's new devices are then
 * appended, each matched to its earliest ad event for platform, country and tracker, and given
 * tracker '1' when no event matches. Otherwise the previous day's bi_ad_adv_totalmaccreate
 * partition is copied forward and only new devices with ad events are appended, with network,
 * campaign, ad group and creative names. The overwrite must run before the append, so a rerun does
 * not double rows.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvNewMac extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		Statement insertHiveStatement = null;
		try {
			insertHiveStatement = getBigDataStatement(statementId);
			String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
			// tracker must be non-null; any value but "true" selects the second mode.
			if (tracker.equals("true")) {
				// Overwrites the day's partition, which also clears rows from an earlier run; the
				// first column is written as null.
				String sqlTmp = "insert overwrite table ad_adv_totalmaccreate partition(dt='" + day + "', timezone=" + timezone
						+ ") select null, platform, country, tracker, deviceid, serverid, appid, logtime, siteid, placement, channel, trackername "
						+ "from ad_adv_totalmaccreate where dt = '" + "1970-01-01" + "' and timezone = " + timezone;
				insertHiveStatement.execute(sqlTmp);
				
				StringBuilder sqlBuilder = new StringBuilder();
				String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
				// End of the day in the given time zone; ad events after it, or in partitions past
				// the next day, are not used.
				long stamp = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				sqlBuilder.append("insert into table ad_adv_totalmaccreate partition(dt='" + day + "', timezone=" + timezone + ") ");
				sqlBuilder.append("with adeventdata as ( ");
				sqlBuilder.append("select distinct platform, country, tracker, b.deviceid from ");
				sqlBuilder.append("(select * from (select platform, country, tracker, adid, ");
				// Numbers each adid's events by time so that rn=1 keeps only its earliest event.
				sqlBuilder.append("row_number() over (partition by adid order by eventtime) as rn ");
				sqlBuilder.append("from adevent where dt <= '" + dayAfter + "' and eventtime <= " + stamp + ")a where rn=1) a ");
				// Device links from the opening date on, leaving out those flagged as
				// reattributed; a null flag counts as not reattributed.
				sqlBuilder.append("inner join (select adid,deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "' and (reattributed = 0 or reattributed is null))b ");
				sqlBuilder.append("on a.adid = b.adid), ");
				sqlBuilder.append("newmacdata as ( ");

				// With channels configured, a new device is kept only if its total-level row
				// (server 0, platform 0) has one of the listed channels.
				if (project_channel != null && !project_channel.equals("")) {// 按照有渠道来处理
					if(ifornot_country.equals("true")){//国家关联程度为true,则采用关联AdvCountry表来处理
						
						sqlBuilder.append("select distinct createday, platform, serverid, ifnull(lower(code), tagvalue) tagvalue, a.deviceid from ");
						// Rows with a server and platform 0 give each device's earliest tag value
						// and server by logtime; rows with server 0 and a platform give its
						// platform.
						sqlBuilder.append("(select createday, first_value(tagvalue) over (partition by deviceid order by logtime) tagvalue, first_value(serverid) over (partition by deviceid order by logtime) serverid, deviceid from tagtotalmaccreate where dt = '" + day + "' and timezone = " + timezone + " and serverid != 0 and platform = 0 and channel = '0')a ");
						sqlBuilder.append("join (select platform, deviceid from tagtotalmaccreate where dt = '" + day + "' and timezone = " + timezone + " and serverid = 0 and platform != 0 and channel = '0')b on a.deviceid = b.deviceid ");
						// min(code) picks one code per country name; a tag with no matching name
						// is kept as it is.
						sqlBuilder.append("left join (select min(code)code, name from adv_country group by name) c on a.tagvalue = c.name ");
						sqlBuilder.append("where a.deviceid in (select deviceid from tagtotalmaccreate where dt = '" + day + "' and timezone = " + timezone + " and serverid = 0 and platform = 0 and channel in " + getChannel(project_channel) + ")) ");
						// Platform and country from the ad event win over the device's own; the
						// six empty strings fill appid, logtime, siteid, placement, channel and
						// trackername.
						sqlBuilder.append("select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(country, tagvalue) country, ifnull(tracker, '1') tracker, a.deviceid, serverid, '', '', '', '', '', '' from ");
						sqlBuilder.append("newmacdata a left join adeventdata b on a.deviceid = b.deviceid");
						
					}else{//国家关联程度为false,则不关联国家表
						// Same shape as above but from totalmaccreate, which has no tag value, so
						// there is no country source.
						sqlBuilder.append("select distinct createday, platform, serverid, a.deviceid from ");
						sqlBuilder.append("(select createday, first_value(serverid) over (partition by deviceid order by logtime) serverid, deviceid from totalmaccreate where dt = '" + day + "' and timezone = " + timezone + " and serverid != 0 and platform = 0 and channel = '0')a ");
						sqlBuilder.append("join (select platform, deviceid from totalmaccreate where dt = '" + day + "' and timezone = " + timezone + " and serverid = 0 and platform != 0 and channel = '0')b on a.deviceid = b.deviceid ");
						sqlBuilder.append("where a.deviceid in (select deviceid from totalmaccreate where dt = '" + day + "' and timezone = " + timezone + " and serverid = 0 and platform = 0 and channel in " + getChannel(project_channel) + ")) ");
						// Devices without a matching ad event get an empty country and tracker
						// '1'.
						sqlBuilder.append("select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(country, '') country, ifnull(tracker, '1') tracker, a.deviceid, serverid, '', '', '', '', '', '' from ");
						sqlBuilder.append("newmacdata a left join adeventdata b on a.deviceid = b.deviceid");
					}
					
				} else {// 按照没有渠道来处理
					
					if(ifornot_country.equals("true")){
						
						sqlBuilder.append("select distinct createday, platform, serverid, ifnull(lower(code), tagvalue) tagvalue, a.deviceid from ");
						sqlBuilder.append("(select createday, first_value(tagvalue) over (partition by deviceid order by logtime) tagvalue, first_value(serverid) over (partition by deviceid order by logtime) serverid, deviceid from tagtotalmaccreate where dt = '" + day + "' and timezone = " + timezone + " and serverid != 0 and platform = 0 and channel = '0')a ");
						sqlBuilder.append("join (select platform, deviceid from tagtotalmaccreate where dt = '" + day + "' and timezone = " + timezone + " and serverid = 0 and platform != 0 and channel = '0')b on a.deviceid = b.deviceid ");
						sqlBuilder.append("left join (select min(code)code, name from adv_country group by name) c on a.tagvalue = c.name ");
						// Closes newmacdata without a channel filter, so every new device of the
						// day is kept.
						sqlBuilder.append(") ");
						sqlBuilder.append("select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(country, tagvalue) country, ifnull(tracker, '1') tracker, a.deviceid, serverid, '', '', '', '', '', '' from ");
						sqlBuilder.append("newmacdata a left join adeventdata b on a.deviceid = b.deviceid");
						
					}else{
						sqlBuilder.append("select distinct createday, platform, serverid, a.deviceid from ");
						sqlBuilder.append("(select createday, first_value(serverid) over (partition by deviceid order by logtime) serverid, deviceid from totalmaccreate where dt = '" + day + "' and timezone = " + timezone + " and serverid != 0 and platform = 0 and channel = '0')a ");
						sqlBuilder.append("join (select platform, deviceid from totalmaccreate where dt = '" + day + "' and timezone = " + timezone + " and serverid = 0 and platform != 0 and channel = '0')b on a.deviceid = b.deviceid");
						sqlBuilder.append(") ");
						sqlBuilder.append("select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(country, '') country, ifnull(tracker, '1') tracker, a.deviceid, serverid, '', '', '', '', '', '' from ");
						sqlBuilder.append("newmacdata a left join adeventdata b on a.deviceid = b.deviceid");
					}
				}
				insertHiveStatement.execute(sqlBuilder.toString());
			} else {
				// Carries the previous day's partition forward, so each partition holds all
				// devices up to that day.
				String sqlTmp = "insert overwrite table bi_ad_adv_totalmaccreate partition(dt='" + day + "', timezone=" + timezone
						+ ") select createday, platform, country, networkname, campaignname, adgroup, creativename, deviceid "
						+ "from bi_ad_adv_totalmaccreate where dt = '" + dayBefore + "' and timezone = " + timezone;
				insertHiveStatement.execute(sqlTmp);
				
				StringBuilder sqlBuilder = new StringBuilder();
				String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
				long stamp = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				sqlBuilder.append("insert into table bi_ad_adv_totalmaccreate partition(dt='" + day + "', timezone=" + timezone + ") ");
				sqlBuilder.append("with adeventdata as ( ");
				// Unlike the tracker mode, every distinct attribute combination of a device's ad
				// events is kept, not only the earliest.
				sqlBuilder.append("select distinct platform, country, networkname, campaignname, adgroup, creativename, b.deviceid from adevent a ");
				sqlBuilder.append("inner join (select adid,deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "' and (reattributed = 0 or reattributed is null))b ");
				sqlBuilder.append("on a.adid = b.adid ");
				sqlBuilder.append("where dt <= '" + dayAfter + "' and eventtime <= " + stamp + " ), ");
				sqlBuilder.append("newmacdata as ( ");
				// createday is the partition day; only total-level rows are taken, one per device.
				sqlBuilder.append("select dt as createday,deviceid from totalmaccreate where dt = '" + day + "' and timezone = " + timezone + " ");
				sqlBuilder.append("and serverid = 0 and platform = 0 and channel = '0'");
				sqlBuilder.append(") ");
				sqlBuilder.append("select distinct createday, platform, country, networkname, campaignname, adgroup, creativename, a.deviceid from ");
				// An inner join, so devices without ad events are not added.
				sqlBuilder.append("adeventdata a inner join newmacdata b on a.deviceid = b.deviceid");
				insertHiveStatement.execute(sqlBuilder.toString());
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(insertHiveStatement);
		}
	}

	/**
	 * Splits on commas, quotes each piece and drops the final comma: "a,b" gives "('a','b')";
	 * pieces are not trimmed.
	 */
	private String getChannel(String project_channel) {
		
		String[] project_channel_list = project_channel.split(",");
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (String channel : project_channel_list) {
			sb.append(quoteLiteral(channel)).append(",");
		}
		String channel_in = sb.substring(0, sb.length() - 1) + ")";
		return channel_in;
	}

	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
	
	/**
	 * Runs only with exactly day, statementId and timezone and a parsable day; otherwise it does
	 * nothing.
	 */
	public static void main(String[] args) throws Exception {
		
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new AdvNewMac().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
