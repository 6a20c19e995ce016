/*
 * Records each day's new devices together with their ad attribution on the big-data side. When
 * tracker is "true", a single upsert is built from two parts. adeventdata gives each attributed
 * device the platform, country and tracker of the first event of its adid. newmacdata lists the
 * day's new devices, and its source depends on project_channel and ifornot_country. The left join
 * of the two keeps unattributed devices and gives them tracker '1'. Otherwise, the previous day's
 * partition of bi_ad_adv_totalmaccreate is copied into the day's partition, and attributed devices
 * created that day are added to it.
 */
package com.fennolor.bi.compute.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  新设备数：
 *  1.同一deviceid在某天的所有日志中最早启动日志就是当天最早启动日志
 *  2.系统设备id在平台设备id之前生成，以系统设备id为准，反之以平台设备id为准
 *  3.平台设备数按照deviceid去重统计
 */
public class RealtimeAdvNewMac extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(final String currentDay, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", currentDay, statementId); // end 需要重置，start不用
        TimeUtil tu = new TimeUtil();
        Statement stockStat = null;
        try {
            StringBuilder querySql;
            stockStat = getBigDataStatement(statementId);
            final String previousDay = DateUtil.getFewDaysAgoString(currentDay, -1);
            if (tracker.equals("true")) {
                //点量的tracker去表adevent_view里取
                querySql = new StringBuilder();

                // Attribution events are read up to the next day's partition, because an event for
                // a local day can land in a later dt partition. The eventtime bound then cuts them
                // back to the end of currentDay in the project time zone (time_zone).
                String tempDay = DateUtil.getFewDaysAgoString(currentDay, 1);
                // Epoch bound for 23:59:59 of currentDay in the project time zone, matched against
                // adevent eventtime.
                long endTime = TimeUtil.strToTimestamp(currentDay +" 23:59:59",time_zone);

                querySql.append("upsert into ad_adv_totalmaccreate_kudu (dt, deviceid,  createday, platform, country, tracker, serverid, appid, logtime, siteid, placement, channel, trackername) ");
                // row_number over adid, ordered by eventtime, with rn=1 keeps one event per adid:
                // the earliest one up to endTime. Devices are then reached through
                // addeviceidaggregate rows since mOpenDate that are not reattributed (0 or null).
                querySql.append(" with adeventdata as ( select distinct platform, country, tracker, b.deviceid from (select * from (select platform, country, tracker, adid, row_number() over (partition by adid order by eventtime) as rn from adevent_view where dt <= '"+tempDay+"' and eventtime <= "+endTime+")a where rn=1) a inner join (select adid,deviceid from addeviceidaggregate where dt >= '"+mOpenDate+"' and (reattributed = 0 or reattributed is null))b on a.adid = b.adid),");
                // The adeventdata CTE ends in a comma, so each of the four branches below appends
                // exactly one newmacdata CTE followed by the final select.
                if (project_channel != null && !project_channel.equals("")) {
                    //自然流量增加一个调整，系统设备id在平台设备id之前产生，按照系统设备id的渠道号
                    if (ifornot_country.equals("true")) {
                        // Country names from the tag table are mapped to the lowercased smallest
                        // adv_country code with that name. A name with no match keeps the tag
                        // value itself.
                        querySql.append(" newmacdata as (select distinct createday, platform, serverid, ifnull(lower(code), tagvalue) tagvalue, a.deviceid from ");
                        // For each device, the tag value and server come from its earliest
                        // non-zero-server creation row. The join with b supplies the platform from
                        // its platform-level row (server 0, platform not 0). A device that lacks
                        // either row is dropped.
                        querySql.append("(select createday, first_value(tagvalue) over (partition by deviceid order by logtime) tagvalue, first_value(serverid) over (partition by deviceid order by logtime) serverid, deviceid from tagtotalmaccreate where dt = '"+currentDay+"' " +
                                "and serverid != 0 and platform = 0 and channel = '0')a ");
                        querySql.append("join (select platform, deviceid from tagtotalmaccreate where dt = '"+currentDay+"' " +
                                "and serverid = 0 and platform != 0 and channel = '0')b on a.deviceid = b.deviceid left join (select min(code)code, name from adv_country group by name) c on a.tagvalue = c.name ");
                        // Only devices whose server-0, platform-0 creation row is in one of the
                        // project channels are kept.
                        querySql.append("where a.deviceid in ");
                        querySql.append("(select deviceid from tagtotalmaccreate where dt = '"+currentDay+"' " +
                                "and serverid = 0 and platform = 0 and channel in "+getChannel(project_channel)+")) ");
                        // Platform and country from the ad event take precedence over the creation
                        // data, and a device with no attributed event gets tracker '1'. The six
                        // trailing empty strings fill the columns from appid to trackername.
                        querySql.append("select distinct '"+currentDay+"', a.deviceid, createday, ifnull(b.platform, a.platform) platform, ifnull(country, tagvalue) country, ifnull(tracker, '1') tracker, serverid, '', '', '', '', '', '' from ");
                        querySql.append("newmacdata a left join adeventdata b on a.deviceid = b.deviceid");
                    }
                    else {
                        // Works like the branch above but reads totalmaccreate, which has no tag
                        // values, so country is '' unless the ad event supplies one.
                        querySql.append(" newmacdata as (select distinct createday, platform, serverid, a.deviceid from ");
                        querySql.append("(select createday, first_value(serverid) over (partition by deviceid order by logtime) serverid, deviceid from totalmaccreate where dt = '"+currentDay+"' " +
                                "and serverid != 0 and platform = 0 and channel = '0')a ");
                        querySql.append("join (select platform, deviceid from totalmaccreate where dt = '"+currentDay+"' " +
                                "and serverid = 0 and platform != 0 and channel = '0')b on a.deviceid = b.deviceid ");
                        querySql.append("where a.deviceid in ");
                        querySql.append("(select deviceid from totalmaccreate where dt = '"+currentDay+"' " +
                                "and serverid = 0 and platform = 0 and channel in "+getChannel(project_channel)+")) ");
                        querySql.append("select distinct '"+currentDay+"', a.deviceid, createday, ifnull(b.platform, a.platform) platform, ifnull(country, '') country, ifnull(tracker, '1') tracker, serverid, '', '', '', '', '', '' from ");
                        querySql.append("newmacdata a left join adeventdata b on a.deviceid = b.deviceid");
                    }

                }
                else {
                    if(ifornot_country.equals("true")){
                        // With no project channel and country enabled, new devices come from the
                        // day's active rows instead. Devices seen in totalmaccreate from mOpenDate
                        // up to the day before are excluded. Each remaining device keeps its first
                        // platform, channel, tag value and server by logtime, and createday is
                        // written as null.
                        querySql.append(" newmacdata as (select a.platform, a.deviceid, null as createday, min(a.logtime) as logtime, a.channel, a.tagvalue, a.serverid from ");
                        querySql.append("(select first_value(platform) over (partition by deviceid order by logtime) platform, first_value(channel) over (partition by deviceid order by logtime) channel, deviceid, first_value(tagvalue) over (partition by deviceid order by logtime) tagvalue, first_value(serverid) over (partition by deviceid order by logtime) serverid, logtime from dayuseractive_view " +
                                "where dt = '"+currentDay+"')a left join " +
                                "(select distinct deviceid from totalmaccreate where dt >= '"+mOpenDate+"' and dt < '"+currentDay+"')b on a.deviceid = b.deviceid where b.deviceid is null group by a.deviceid, a.platform, a.channel, a.serverid, a.tagvalue)");
                        // As in the other branches, dt is written explicitly here
                        // to match the upsert column list.
                        querySql.append("select distinct '"+currentDay+"', a.deviceid, createday, ifnull(b.platform, a.platform) platform, ifnull(country, tagvalue) country, ifnull(tracker, '1') tracker, serverid, '', '', '', '', '', '' from ");
                        querySql.append("newmacdata a left join adeventdata b on a.deviceid = b.deviceid");
                    }
                    else {
                        // Without channel or country settings, every device that has both a
                        // non-zero-server creation row and a platform row on this day is taken,
                        // with no channel restriction.
                        querySql.append(" newmacdata as (select distinct createday, platform, serverid, a.deviceid from ");
                        querySql.append("(select createday, first_value(serverid) over (partition by deviceid order by logtime) serverid, deviceid from totalmaccreate where dt = '"+currentDay+"' " +
                                "and serverid != 0 and platform = 0 and channel = '0')a ");
                        querySql.append("join (select platform, deviceid from totalmaccreate where dt = '"+currentDay+"' " +
                                "and serverid = 0 and platform != 0 and channel = '0')b on a.deviceid = b.deviceid" +
                                ") ");
                        querySql.append("select distinct '"+currentDay+"', a.deviceid, createday, ifnull(b.platform, a.platform) platform, ifnull(country, '') country, ifnull(tracker, '1') tracker, serverid, '', '', '', '', '', '' from ");
                        querySql.append("newmacdata a left join adeventdata b on a.deviceid = b.deviceid");
                    }

                }

                stockStat.execute(querySql.toString());
            } else {
                // The table is cumulative per partition. insert overwrite first replaces the day's
                // partition with the previous day's full contents, so a rerun starts over. The
                // insert below must follow it, since running it first would have its rows wiped.
                stockStat.execute("insert overwrite table bi_ad_adv_totalmaccreate partition(dt='" + currentDay + "') select createday, platform, country, networkname, campaignname, adgroup, creativename, deviceid from bi_ad_adv_totalmaccreate "
                        + "where dt = '" + previousDay + "'");
                querySql = new StringBuilder();
                String tempDay = DateUtil.getFewDaysAgoString(currentDay, 1);
                // Uses the same bounds as the tracker branch: partitions up to the next day, and
                // events up to the end of currentDay.
                long endTime = TimeUtil.strToTimestamp(currentDay +" 23:59:59",time_zone);
                querySql.append("insert into table bi_ad_adv_totalmaccreate partition(dt='"+currentDay+"') ");
                querySql.append("with adeventdata as ( ");
                // The where clause below applies to adevent a, so each event of an attributed adid
                // up to endTime yields a row. distinct removes only exact duplicates, so a device
                // whose events differ in these fields gets several rows.
                querySql.append("select distinct platform, country, networkname, campaignname, adgroup, creativename, b.deviceid from adevent a inner join (select adid,deviceid from addeviceidaggregate where dt >= '"+mOpenDate+"' and (reattributed = 0 or reattributed is null))b on a.adid = b.adid ");
                querySql.append("where dt <= '"+tempDay+"' and eventtime <= "+endTime+" ), ");
                querySql.append("newmacdata as ( ");
                // Only the day's device-level creations (server 0, platform 0, channel '0') count
                // as new here, and the inner join below drops any that have no attributed event.
                querySql.append("select dt as createday,deviceid from totalmaccreate where dt = '"+currentDay+"' ");
                querySql.append("and serverid = 0 and platform = 0 and channel = '0'");
                querySql.append(") ");
                querySql.append("select distinct createday, platform, country, networkname, campaignname, adgroup, creativename, a.deviceid from ");
                querySql.append("adeventdata a inner join newmacdata b on a.deviceid = b.deviceid");
                stockStat.execute(querySql.toString());
            }
            LOGGER.info("end, useTime={}", tu.getTimeAndReset()); // end 需要重置
        } finally {
            closeAllConnection(stockStat);
        }
    }

    /**
     * Builds the quoted IN list, for example "a,b" becomes ('a','b'); substring drops the final
     * comma.
     */
    private String getChannel(String channel) {
        String[] str = channel.split(",");
        StringBuilder channels = new StringBuilder();
        channels.append("(");
        for (String c : str) {
            channels.append("'").append(c).append("',");
        }
        return channels.substring(0, channels.length() - 1) + ")";
    }

    public static void main(String[] args) throws Exception {
        // Exits silently unless there are exactly two arguments and the first parses as a day.
        if(!(args.length  == 2 && DateUtil.getDay(args[0]) != null)){
            return;
        }
        RealtimeAdvNewMac model = new RealtimeAdvNewMac();
        model.selectAndInsertMysql(args[0], args[1]);
    }
}
