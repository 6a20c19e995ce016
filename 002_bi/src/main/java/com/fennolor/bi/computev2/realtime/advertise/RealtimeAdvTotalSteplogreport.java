/*
 * Assigns an attribution to each device reported on one day and upserts the result into
 * ad_adv_totalsteplogreport_kudu as one big-data statement. Three CTEs are built. Ad-event
 * attribution and in-app-event attribution each take the first event per adid and map it to a
 * device through non-reattributed rows of addeviceidaggregate. The device list for the day comes
 * from totalsteplogreport_view. The final select first applies the ad-event attribution. Devices
 * still left on tracker '1' then take the in-app attribution. Any field that is still missing gets
 * a default. The device list has two variants, depending on whether project channels are
 * configured.
 */
package com.fennolor.bi.computev2.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *	广告业务-广告渠道每个设备的归因数据（实时）
 *  用客户端记载的deviceid进行关联
 */
public class RealtimeAdvTotalSteplogreport extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Upserts the given day's rows into ad_adv_totalsteplogreport_kudu: each device seen on that
     * day in totalsteplogreport_view, with its ad attribution or tracker '1' when none matches.
     * Upsert keeps reruns within the day from doubling rows, so no partition is reset first.
     */
    @Override
    public void selectAndInsertMysql(String cheakDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", cheakDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bigDatastatement = null;
        String ADEventWhere;
        String InAppEventWhere;
       try{
           // In single-zone mode with zone "20", ad events come from every partition up to the
           // day, and in-app events come from that day's partition only. Otherwise ad events may
           // reach into the next partition but are capped at the end of the local day. In-app
           // events are held to the inclusive local-day window.
           if(!is_multi_timezone.equals("true") && time_zone.equals("20")) {
               ADEventWhere = " dt <= '"+cheakDay+"' ";
               InAppEventWhere = " dt = '"+cheakDay+"' ";
           } else {
               String yday = DateUtil.getFewDaysAgoString(cheakDay, -1);
               String tday = DateUtil.getFewDaysAgoString(cheakDay, 1);
               long starttime = TimeUtil.strToTimestamp(cheakDay + " 00:00:00", timezone);
               long endtime = TimeUtil.strToTimestamp(cheakDay + " 23:59:59", timezone);
               // This filter has no lower eventtime bound. Any ad event up to the end of the day
               // can supply a device's first event.
               ADEventWhere = "dt <= '" + tday + "' and eventtime <= " + endtime;
               InAppEventWhere = " dt >= '" + yday  + "' and dt <= '" + tday + "' and eventtime >= " + starttime + " and eventtime <= " + endtime;
           }
           bigDatastatement = getBigDataStatement(statementId);
           StringBuilder bigdataSQL = new StringBuilder();
           // The select below must produce its columns in this order. The first two columns are
           // the literal day and timezone.
           bigdataSQL.append("upsert into ad_adv_totalsteplogreport_kudu " +
                   "(dt, timezone, deviceid, platform, country, tracker, appid, siteid, placement) ");
           //每个adid首次广告事件对应的deviceid归因
           bigdataSQL.append("with adeventdata as (select distinct platform, country, tracker, appid, b.deviceid, siteid, placement from " +
                   "(select * from (select platform, country, tracker, appid, siteid, af_channel as placement, adid, " +
                   "row_number() over (partition by adid order by eventtime) as rn from adevent_view where "+  ADEventWhere +")a " +
                   "where rn=1) a inner join (select adid, deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "' " +
                   "and (reattributed = 0 or reattributed is null))b on a.adid = b.adid), " +

                   //应用内事件的归因
                   "inappeventdata as ( select distinct platform, country, tracker, appid, b.deviceid, siteid, placement from " +
                   "(select * from (select platform, country, tracker, appid, siteid, af_channel as placement, adid, " +
                   "row_number() over (partition by adid order by eventtime) as rn from inappevent_view where "+ InAppEventWhere +")a " +
                   "where rn=1) a inner join (select adid,deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "' " +
                   "and (reattributed = 0 or reattributed is null))b on a.adid = b.adid), " +


                   //获取stl报表
                   "newmacdata as ( ");
           // When project channels are configured, the device list keeps only platform-nonzero,
           // channel '0' devices that also appear that day with platform 0 and a channel in the
           // configured list. In both variants, tagvalue is matched against adv_country names, and
           // the lowest code for a name is used in lower case. An unmatched tagvalue is kept as it
           // is.
           if(project_channel != null && !project_channel.equals("")){
               bigdataSQL.append(" select distinct platform, ifnull(lower(code), tagvalue) tagvalue, a.deviceid from " +
                       "(select distinct deviceid, tagvalue, platform from totalsteplogreport_view where dt = '" + cheakDay + "' and timezone = " + timezone + " " +
                       "and serverid = 0 and platform != 0 and channel = '0')a " +
                       " left join (select min(code)code, name from adv_country group by name) c on a.tagvalue = c.name" +
                       " where a.deviceid in (select deviceid from totalsteplogreport_view where dt = '" + cheakDay + "' " +
                       "and timezone = " + timezone + " and serverid = 0 and platform = 0 and channel in " + getChannel(project_channel)+ ")) " +

                       //汇总归因数据
                       " select distinct '" + cheakDay + "', " + timezone + ", a.deviceid, ifnull(b.platform, a.platform) platform, ifnull(b.country, a.country) country, " +
                       "ifnull(b.tracker, a.tracker) tracker, ifnull(b.appid, a.appid) appid, ifnull(b.siteid, a.siteid) siteid, " +
                       "ifnull(b.placement, a.placement) placement from (select distinct a.deviceid, ifnull(b.platform, a.platform) platform, " +
                       "ifnull(country, tagvalue) country, ifnull(tracker, '1') tracker, " +
                       "ifnull(appid, '1') appid, ifnull(siteid, '') siteid, ifnull(placement, '') placement from newmacdata a " +
                       "left join adeventdata b on a.deviceid = b.deviceid)a left join inappeventdata b " +
                       "on a.deviceid = b.deviceid and a.tracker = '1' ");
           } else {
               // Without configured channels, every platform-nonzero, channel '0' device of the
               // day is kept, with no second lookup.
               bigdataSQL.append(" select distinct platform, ifnull(lower(code), tagvalue) tagvalue, a.deviceid from  " +
                       "(select distinct deviceid, tagvalue, platform from totalsteplogreport_view where dt = '" + cheakDay + "' " +
                       "and timezone = " + timezone + " and serverid = 0 and platform != 0 and channel = '0')a  " +
                       "left join (select min(code)code, name from adv_country group by name) c on a.tagvalue = c.name) " +

                       //汇总归因数据
                       " select distinct '" + cheakDay + "', " + timezone + ", a.deviceid, ifnull(b.platform, a.platform) platform, " +
                       "ifnull(b.country, a.country) country, " +
                       "ifnull(b.tracker, a.tracker) tracker, ifnull(b.appid, a.appid) appid, ifnull(b.siteid, a.siteid) siteid, " +
                       "ifnull(b.placement, a.placement) placement from (select distinct a.deviceid, ifnull(b.platform, a.platform) platform, " +
                       "ifnull(country, tagvalue) country, " +
                       "ifnull(tracker, '1') tracker, ifnull(appid, '1') appid, ifnull(siteid, '') siteid, ifnull(placement, '') placement " +
                       "from  newmacdata a left join adeventdata b on a.deviceid = b.deviceid)a " +
                       "left join inappeventdata b on a.deviceid = b.deviceid and a.tracker = '1' ");
           }
           bigDatastatement.execute(bigdataSQL.toString());
           LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
       }finally {
            closeAllConnection(bigDatastatement);
        }
    }

    /**
     * Turns a comma-separated list into an SQL IN list. Each entry is wrapped in single quotes.
     * Example: "a,b" builds "('a','b'," and then returns "('a','b')". The caller only calls it
     * with a non-empty string.
     */
    private String getChannel(String project_channels){
        String[] channels = project_channels.split(",");
        StringBuilder channel_sql = new StringBuilder();
        channel_sql.append("(");
        for(String channel: channels){
            channel_sql.append("'").append(channel).append("',");
        }
        // Drops the trailing comma added after the last entry and closes the parenthesis.
        channel_sql = new StringBuilder(channel_sql.substring(0, channel_sql.length() - 1) + ")");
        return channel_sql.toString();
    }

    /**
     * Returns without running unless there are exactly three arguments and the first one parses as
     * a day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        RealtimeAdvTotalSteplogreport advacquire = new RealtimeAdvTotalSteplogreport();
        advacquire.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
