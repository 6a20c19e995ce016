/*
 * Builds one day's partition of ad_adv_totalmaccreate, holding each device that is new in that
 * day's totalmaccreate rows together with the ad attribution found for it. selectAndInsertMysql
 * first overwrites the day and timezone partition with the rows of a fixed-date partition of the
 * same table. It then appends the result of one SQL statement assembled in a StringBuilder. That
 * statement maps each adid's earliest ad event and earliest in-app event to devices and left-joins
 * them onto the day's new devices, using ad events first and in-app events only as a fallback;
 * both statements share one statement object, which is closed in finally.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 广告业务-广告渠道每个活跃mac的第一次登录、同时关联appsflyer归因到广告渠道的维度数据
 */
public class AdvNewMac extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * The overwrite has to run before the append: the second statement uses insert into, so
     * rerunning a day without the overwrite would add its rows to the partition a second time.
     */
    @Override
    public void selectAndInsertMysql(String cheakDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", cheakDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bigDatastatement = null;
        String ADEventWhere;
        String InAppEventWhere;
        try{
            // When is_multi_timezone is not "true" and time_zone is "20", events are filtered by
            // dt alone; otherwise dt is widened by a day on each side and eventtime bounds cut the
            // range back to cheakDay in the given timezone.
            if(!is_multi_timezone.equals("true") && time_zone.equals("20")) {
                ADEventWhere = " dt <= '"+cheakDay+"' ";
                InAppEventWhere = " dt = '"+cheakDay+"' ";
            } else {
                String yday = DateUtil.getFewDaysAgoString(cheakDay, -1);
                String tday = DateUtil.getFewDaysAgoString(cheakDay, 1);
                // starttime and endtime are the first and last second of cheakDay in timezone, as
                // TimeUtil.strToTimestamp converts them, and eventtime is compared with them
                // directly.
                long starttime = TimeUtil.strToTimestamp(cheakDay + " 00:00:00", timezone);
                long endtime = TimeUtil.strToTimestamp(cheakDay + " 23:59:59", timezone);
                // Ad events have no lower bound, so an adid's earliest event may fall on any
                // earlier day; in-app events are read for cheakDay only.
                ADEventWhere = "dt <= '" + tday + "' and eventtime <= " + endtime;
                InAppEventWhere = " dt >= '" + yday  + "' and dt <= '" + tday + "' and eventtime >= " + starttime + " and eventtime <= " + endtime;
            }
            bigDatastatement = getBigDataStatement(statementId);
            // Copies the fixed-date partition into the day's partition, replacing whatever an
            // earlier run left there; its null first column is the one the append fills with
            // createday.
            bigDatastatement.execute("insert overwrite table ad_adv_totalmaccreate partition " +
                    "(dt='" + cheakDay + "', timezone=" + timezone + ") " +
                    " select null, platform, country, tracker, deviceid, serverid, appid, logtime, siteid, placement" +
                    " from ad_adv_totalmaccreate where dt = '" + "1970-01-01" + "' and timezone = " + timezone);
            // The SQL is built in pieces: the insert header, the adeventdata and inappeventdata
            // CTEs, and an opened newmacdata CTE whose closing parenthesis and final select come
            // from the channel branch below.
            StringBuilder bigdataSQL = new StringBuilder();
            bigdataSQL.append("insert into table ad_adv_totalmaccreate " +
                    "partition(dt='"+ cheakDay + "', timezone=" + timezone +") " );
            // row_number over adid ordered by eventtime keeps each adid's earliest event (rn=1).
            // The inner join with addeviceidaggregate rows from mOpenDate on, whose reattributed
            // is 0 or null, turns adids into deviceids and drops adids without such a row.
            bigdataSQL.append("with adeventdata as (" +
                    "select distinct platform, country, tracker, appid, b.deviceid, siteid, placement from (" +
                    "select * from (select platform, country, tracker, appid, siteid, af_channel as placement, adid, " +
                    "row_number() over (partition by adid order by eventtime) as rn from adevent where "+  ADEventWhere +")a " +
                    "where rn=1) a inner join (select adid,deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "' " +
                    "and (reattributed = 0 or reattributed is null))b on a.adid = b.adid), " +

                    //应用内事件的归因
                    "inappeventdata as ( select distinct platform, country, tracker, appid, b.deviceid, siteid, placement from (" +
                    "select * from (select platform, country, tracker, appid, siteid, af_channel as placement, adid, " +
                    "row_number() over (partition by adid order by eventtime) as rn from inappevent where "+ InAppEventWhere +")a " +
                    "where rn=1) a inner join (select adid,deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "' " +
                    "and (reattributed = 0 or reattributed is null))b on a.adid = b.adid), " +

                    //聚合新增数据
                    "newmacdata as ( ");

            // New devices come from cheakDay's channel '0' rows. Rows with a serverid give each
            // device's first logtime, tagvalue and serverid by first_value over logtime, rows with
            // serverid 0 and a platform give the platform, and adv_country swaps a tagvalue name
            // for its lowercased smallest code. With project_channel set, only devices that also
            // have a serverid 0, platform 0 row in one of the listed channels are kept.
            if(project_channel != null && !project_channel.equals("")){
                //若计算渠道包，则包含渠道也是当前渠道的所有渠道
                bigdataSQL.append("select distinct createday, platform, serverid, ifnull(lower(code), tagvalue) tagvalue, a.deviceid, a.logtime from (select createday, first_value(logtime) over (partition by deviceid order by logtime) logtime, " +
                        "first_value(tagvalue) over (partition by deviceid order by logtime) tagvalue, first_value(serverid) over (partition by deviceid order by logtime) serverid, " +
                        "deviceid from totalmaccreate where dt = '" + cheakDay + "' and timezone = " + timezone + " and serverid != 0 and platform = 0 " +
                        "and channel = '0')a join (select platform, deviceid from totalmaccreate where dt = '" + cheakDay + "' and timezone = " + timezone + " " +
                        "and serverid = 0 and platform != 0 and channel = '0')b on a.deviceid = b.deviceid left join" +
                        " (select min(code)code, name from adv_country group by name) c on a.tagvalue = c.name " +
                        " where a.deviceid in (select deviceid from totalmaccreate where dt = '" + cheakDay + "' " +
                        "and timezone = " + timezone + " and serverid = 0 and platform = 0 and channel in " + getChannel(project_channel) + ")) " +

                        //汇总归因数据
                        " select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(b.country, a.country) country, " +
                        "ifnull(b.tracker, a.tracker) tracker, a.deviceid, " +
                        "serverid, ifnull(b.appid, a.appid) appid, logtime, ifnull(b.siteid, a.siteid) siteid, " +
                        "ifnull(b.placement, a.placement) placement from " +
                        "(select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(country, tagvalue) country, " +
                        "ifnull(tracker, '1') tracker, a.deviceid, serverid, ifnull(appid, '1') appid, logtime, ifnull(siteid, '') siteid, ifnull(placement, '') placement " +
                        "from newmacdata a left join adeventdata b on a.deviceid = b.deviceid)a " +
                        "left join inappeventdata b on a.deviceid = b.deviceid and a.tracker = '1' ");
            } else {
                // The final select, the same in both branches, prefers adeventdata values; an
                // unmatched device keeps its platform and country and gets tracker '1', appid '1'
                // and an empty siteid and placement. inappeventdata is joined only onto rows still
                // carrying tracker '1', so a device with no ad event match but an in-app match
                // takes the in-app values, and one with neither stays at '1'.
                bigdataSQL.append( "select distinct createday, platform, serverid, ifnull(lower(code), tagvalue) tagvalue, a.deviceid, a.logtime from " +
                        " (select createday, first_value(logtime) over (partition by deviceid order by logtime) logtime, " +
                        "first_value(tagvalue) over (partition by deviceid order by logtime) tagvalue, " +
                        "first_value(serverid) over (partition by deviceid order by logtime) serverid, " +
                        "deviceid from totalmaccreate where dt = '" + cheakDay + "' and timezone = " + timezone + " " +
                        "and serverid != 0 and platform = 0 and channel = '0')a  " +
                        "join (select platform, deviceid from totalmaccreate where dt = '" + cheakDay + "' " +
                        "and timezone = " + timezone + " and serverid = 0 and platform != 0 and channel = '0')b " +
                        "on a.deviceid = b.deviceid left join (select min(code)code, name from adv_country group by name) c on a.tagvalue = c.name) " +

                        //汇总归因数据
                        " select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(b.country, a.country) country, " +
                        "ifnull(b.tracker, a.tracker) tracker, a.deviceid, " +
                        "serverid, ifnull(b.appid, a.appid) appid, logtime, ifnull(b.siteid, a.siteid) siteid, " +
                        "ifnull(b.placement, a.placement) placement from " +
                        "(select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(country, tagvalue) country, " +
                        "ifnull(tracker, '1') tracker, a.deviceid, serverid, ifnull(appid, '1') appid, logtime, ifnull(siteid, '') siteid, ifnull(placement, '') placement " +
                        "from newmacdata a left join adeventdata b on a.deviceid = b.deviceid)a " +
                        "left join inappeventdata b on a.deviceid = b.deviceid and a.tracker = '1' ");
            }
            bigDatastatement.execute(bigdataSQL.toString());
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            // bigDatastatement is still null here if getBigDataStatement threw.
            closeAllConnection(bigDatastatement);
        }
    }

    /**
     * Turns the comma list into a quoted IN list: "a,b" gives ('a','b', and cutting the last
     * character then yields ('a','b'). Values are not trimmed, so "a, b" gives ('a',' b').
     */
    private String getChannel(String project_channels){
        String[] channels = project_channels.split(",");
        StringBuilder channel_sql = new StringBuilder();
        channel_sql.append("(");
        for(String channel: channels){
            channel_sql.append("'").append(channel).append("',");
        }
        channel_sql = new StringBuilder(channel_sql.substring(0, channel_sql.length() - 1) + ")");
        return channel_sql.toString();
    }

    /**
     * Runs only when given exactly three arguments (day, statementId and timezone) and a day that
     * DateUtil.getDay accepts; otherwise it returns silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        AdvNewMac advNewMac = new AdvNewMac();
        advNewMac.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
