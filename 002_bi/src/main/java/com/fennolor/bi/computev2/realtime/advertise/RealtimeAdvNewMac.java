/*
 * Builds one day's new-device attribution rows for advertising reports by running SQL upserts and
 * deletes on Kudu tables through one statement obtained from getBigDataStatement.
 * selectAndInsertMysql turns the day and timezone into partition and event-time filter fragments.
 * It then follows one of two paths, chosen by the adv_third_media system setting: self-tracking,
 * ASA and PC passes followed by profile enrichment, or first attribution optionally followed by
 * re-attribution. Every step receives the same open statement, and the order matters because later
 * queries skip devices already present in ad_adv_totalmaccreate_view.
 */
package com.fennolor.bi.computev2.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings such as mOpenDate, time_zone, adid_deviceid_num and attributionWindowPeriod are not
 * declared here and come from SQLBase; every query below reads them.
 */
public class RealtimeAdvNewMac extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * The statementId is only logged. The timezone string is spliced into the SQL both as a filter
     * value and as an hour offset, and the statement is closed in the finally block even when a
     * query throws.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil time = new TimeUtil();
        Statement statement = null;
        try {
            String beforeTime;
            String nowTime;
            String logTime;
            // The multi-timezone branch cannot rely on dt partitions matching the local day. It
            // scans dt across offsets -1 and 1 from day, then narrows to the local day with
            // eventtime bounds. logtime is rebuilt from eventtime shifted by timezone hours, so
            // timezone 8 gives hours_add(..., 8).
            if ("true".equals(is_multi_timezone) || !"20".equals(time_zone)) {
                String day_last = DateUtil.getFewDaysAgoString(day, -1);
                String day_next = DateUtil.getFewDaysAgoString(day, 1);

                // These are the first and last second of day in the given timezone. nowTime keeps
                // events between them, and beforeTime keeps everything up to the end of that day.
                long end_timestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                long begin_timestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                beforeTime = "  dt <= '" + day_next + "'  and eventtime <= " + end_timestamp;
                nowTime = " dt >= '" + day_last + "' and dt <= '" + day_next + "' and eventtime >= " + begin_timestamp + " and eventtime <= " + end_timestamp;
                logTime = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) as logtime ";
            } else {
                // With a single timezone that equals "20", the dt partition is used directly and
                // the stored logtime column is read unchanged.
                beforeTime = " dt <= '" + day + "' ";
                nowTime = " dt = '" + day + "' ";
                logTime = " logtime ";
            }

            // This one statement is shared by every query in the run and released by
            // closeAllConnection below.
            statement = getBigDataStatement("3");
            // The "fennolor" configuration takes the self-tracking path; any other value, including
            // a missing one, takes the attribution path.
            if ("fennolor".equalsIgnoreCase(ComputeUtil.getSystemConfig("adv_third_media"))) {
                // The ASA pass writes to ad_adv_totalmaccreate_asa_kudu, and the PC pass (platform
                // 4) writes to the main table. updateTable runs last so that it enriches every row
                // written for the day.
                selfTracking(statement, day, timezone, logTime, nowTime);
                asaAndPcTracking(statement, day, timezone, nowTime, true);
                asaAndPcTracking(statement, day, timezone, nowTime, false);
                updateTable(statement, day, timezone);
            } else {
                attributionFirst(statement, day, timezone, nowTime, beforeTime);
                // Re-attribution runs only for a non-zero window. Its date range comes from
                // DateUtil with attributionWindowPeriod as the offset.
                if (attributionWindowPeriod!=0){
                    attributionAgain(statement, day, timezone, nowTime);
                }
            }

            // Whichever path ran, the day's rows for this timezone are purged of devices listed in
            // remove_deviceid_kudu since mOpenDate with devicetype 1, but only when
            // adid_deviceid_num is set.
            if (adid_deviceid_num != null) {
                statement.execute("delete from ad_adv_totalmaccreate_kudu where dt = '" + day + "' and timezone = " + timezone
                        + " and deviceid in (select distinct a.deviceid from (select distinct deviceid from ad_adv_totalmaccreate_kudu where dt = '" + day + "' and timezone=" + timezone
                        + ")a  inner join (select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid)");
            }
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(statement);
        }
    }

    /*自主统计*/
    public void selfTracking(Statement statement, String day, String timezone, String logTime, String nowTime) throws Exception {
        // Four upserts run in order. The first two copy the day's adnewdevice_kudu rows, and the
        // last two add devices active today that still have no row.
        String sql;
        /*自主统计*/
        sql = "upsert into ad_adv_totalmaccreate_kudu (dt, timezone, deviceid, attribution, createday, platform, " +
                "country, tracker, serverid, appid, logtime, siteid, placement, adid, channel, trackername, userid, " +
                "mediacategory, networkname, ip, birthday, gender, ipprovince, ipcity) select distinct '" + day + "', " +
                timezone + ", a.deviceid, case when attributionType = '" + "attribution_install" + "' or " +
                "attributionType = '" + "attribution_new_device" + "' then " + 1 + " " +
                "when attributionType = '" + "reattribution" + "' then " + 2 + " when " +
                "attributionType = '" + "reattribution_conditioned_upload" + "' then " +
                4 + " else " + 2 + " end, NULL, platform, country, tracker, serverid, " +
                "appid, " + logTime + ", siteid, '', adid, bichannel, trackername, a.userid, ifnull(a.media_category, ''), " +
                "a.networkname, a.ip, '', 0, '', '' from (select * from adnewdevice_kudu where " + nowTime + " and " +
                "(media_category != 'CPA' or media_category is null))a left join (select distinct deviceid from " +
                "remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1 union all select distinct " +
                "deviceid from ad_adv_totalmaccreate_view where dt = '" + day + "' and timezone = " + timezone + " and " +
                "networkname= 'Apple Search Ads')b on a.deviceid = b.deviceid where b.deviceid is null";

        // This covers non-CPA or null-category new devices. It maps attributionType install or
        // new_device to 1, reattribution to 2, reattribution_conditioned_upload to 4 and anything
        // else to 2. Removed devices are skipped, as are devices that already have an Apple Search
        // Ads row for the day.
        statement.execute(sql);

        sql = "upsert into ad_adv_totalmaccreate_kudu (dt, timezone, deviceid, attribution, createday, platform, " +
                "country, tracker, serverid, appid, logtime, siteid, placement, adid, channel, trackername, userid, " +
                "mediacategory, networkname, ip, birthday, gender, ipprovince, ipcity) select distinct '" + day + "', " +
                timezone + ", a.deviceid, case when attributionType = '" + "attribution_install" + "' or " +
                "attributionType = '" + "attribution_new_device" + "' then " + 1 + " " +
                "when attributionType = '" + "reattribution" + "' then " + 2 + " when " +
                "attributionType = '" + "reattribution_conditioned_upload" + "' then " +
                4 + " else " + 2 + " end, NULL, platform, country, " +
                "tracker, serverid, appid, " + logTime + ", siteid, '', adid, bichannel, trackername, a.userid, " +
                "ifnull(b.media_category, ''), a.networkname, a.ip, '', 0, '', '' from (select a.* from (select * " +
                "from adnewdevice_kudu where " + nowTime + " and media_category = 'CPA')a left join (select * from " +
                "remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid " +
                "where b.deviceid is null)a left join (select distinct a.userid, 'CPA' as media_category from (select " +
                "distinct userid from dayuseractive_kudu where dt = '" + day + "' and timezone = " + timezone + ")a " +
                "left join (select * from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + day + "' and " +
                "timezone = " + timezone + " and platform = 0 and channel = '0' and serverid=0)b on a.userid = " +
                "b.userid where b.userid is null)b on a.userid = b.userid";

        // CPA rows keep mediacategory 'CPA' only when the user is active today and has no
        // totalusercreate row before day for platform 0, channel '0', server 0. Otherwise the left
        // join yields null and ifnull writes ''.
        statement.execute(sql);

        /*当日活跃且尚无归因记录的设备，取其最近一条新设备记录*/
        sql = "upsert into ad_adv_totalmaccreate_kudu (dt, timezone, deviceid, attribution, createday, platform, " +
                "country, tracker, serverid, appid, logtime, siteid, placement, adid, channel, trackername, userid, " +
                "mediacategory, networkname, ip, birthday, gender, ipprovince, ipcity) select distinct '" + day + "'," +
                " " + timezone + ", b.deviceid, " + 1 + ",  NULL, b.platform, b.country, " +
                "b.tracker, 0, b.appid, a.logtime, b.siteid, '', b.adid, b.bichannel, b.trackername, b.userid, " +
                "ifnull(b.media_category, ''), b.networkname, b.ip, '', 0, '', '' from (select a.platform, a.deviceid," +
                " null as createday, min(a.logtime) as logtime from (select advdeviceid as deviceid, logtime, " +
                "first_value(platform) over (partition by advdeviceid order by logtime) platform from dayuseractive_kudu" +
                " where dt = '" + day + "' and timezone = " + timezone + ")a left join (select distinct deviceid from " +
                "ad_adv_totalmaccreate_view where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " +
                timezone + " union all select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate +
                "' and devicetype = 1)b on a.deviceid = b.deviceid where b.deviceid is null group by a.deviceid," +
                " a.platform)a inner join (select distinct platform, country, tracker, deviceid, appid, siteid, adid," +
                " trackername, userid, media_category, networkname, bichannel, ip from (select platform, country, " +
                "tracker, deviceid, appid, siteid, adid, trackername, media_category, userid, networkname, bichannel," +
                " ip, row_number() over (partition by deviceid order by dt desc, eventtime desc) as rn from " +
                "adnewdevice_view where dt >= '" + mOpenDate + "' and dt <= '" + day + "')a where rn = 1)b on " +
                "a.deviceid = b.deviceid";

        // The earliest activity logtime of each device is combined with the device's newest
        // adnewdevice_view record since mOpenDate, ranked by dt then eventtime descending. The
        // inner join drops active devices with no such record.
        statement.execute(sql);

        sql = "upsert into ad_adv_totalmaccreate_kudu (dt, timezone, deviceid, attribution, createday, platform, " +
                "country, tracker, serverid, appid, logtime, siteid, placement, adid, channel, trackername, userid, " +
                "mediacategory, networkname, ip, birthday, gender, ipprovince, ipcity) select distinct '" + day + "'," +
                " " + timezone + ", b.deviceid, " + 1 + ",  NULL, b.platform, b.country, " +
                "b.tracker, 0, b.appid, a.logtime, b.siteid, '', b.adid, b.bichannel, b.trackername, a.userid, " +
                "ifnull(b.media_category, ''), b.networkname, b.ip, '', 0, '', '' from (select a.* from (select " +
                "distinct logtime, advdeviceid as deviceid, userid from (select logtime, advdeviceid, userid, row_number() " +
                "over (partition by advdeviceid order by logtime) as rn from dayuseractive_kudu where dt = '" + day +
                "' and timezone = " + timezone + ")a where rn = 1)a left join (select distinct deviceid from " +
                "ad_adv_totalmaccreate_view where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " +
                timezone + " and (networkname is null or networkname not in ('Apple Search Ads', 'organic')) union all " +
                "select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b" +
                " on a.deviceid = b.deviceid where b.deviceid is null)a inner join (select a.* from (select distinct dt," +
                " platform, country, tracker, deviceid, appid, siteid, adid, '' as bichannel, trackername, '' as " +
                "media_category, networkname, ip from (select dt, platform, country, tracker, deviceid, appid, siteid, " +
                "adid, trackername, networkname, ip, row_number() over (partition by deviceid order by dt desc, " +
                "eventtime desc) as rn from adevent_view where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and " +
                "networkname = 'Apple Search Ads' and deviceid != '')a where rn = 1)a left join (select * from " +
                "ad_adv_totalmaccreate_view where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " +
                timezone + " and networkname != 'organic')b on a.deviceid = b.deviceid and b.dt >= a.dt where b.deviceid " +
                "is null)b on a.deviceid = b.deviceid";

        // Active devices without a non-ASA, non-organic row get their newest ASA ad event since
        // mOpenDate. That event is used only if no non-organic row exists on the same or a later
        // dt. bichannel and media_category are written as '', and userid comes from the device's
        // first activity row.
        statement.execute(sql);
    }

    /*pc与asa归因*/
    public void asaAndPcTracking(Statement statement, String day, String timezone, String nowTime, Boolean isAsa) throws Exception {
        // isAsa selects both the filter and the target table. false keeps platform 4 events and
        // writes to the main table, while true keeps Apple Search Ads events with a non-empty
        // deviceid and writes to the ASA table.
        String sql;

        String po = " and platform = 4 ";
        String tablename = "ad_adv_totalmaccreate_kudu";
        if (isAsa) {
            po = " and networkname = 'Apple Search Ads' and deviceid != '' ";
            tablename = "ad_adv_totalmaccreate_asa_kudu";
        }

        // Each device's latest ad event in nowTime, ranked by eventtime descending, is joined to
        // its first activity of the day. The activity row supplies serverid, logtime, channel and
        // userid, so devices with an event but no activity today are dropped.
        sql = "upsert into " + tablename + " (dt, timezone, deviceid, attribution, createday, platform, country, " +
                "tracker, serverid, appid, logtime, siteid, placement," +
                "adid, channel, trackername, userid, mediacategory, networkname, ip, birthday, gender, ipprovince, " +
                "ipcity) select distinct '" + day + "', " + timezone + ", a.deviceid, case when attributionType = '" +
                "attribution_install" + "' or attributionType = '" + "attribution_new_device" +
                "' then " + 1 + " when attributionType = '" + "reattribution" + "' " +
                "then " + 2 + " when attributionType = '" + "reattribution_conditioned_upload" + "' " +
                "then " + 4 + " else " + 2 + " end, NULL, " +
                "a.platform, a.country, a.tracker, c.serverid, a.appid, c.logtime, '', '', a.adid, c.channel, '', " +
                "c.userid, a.media_category, a.networkname, a.ip, '', 0, " +
                "'', '' from (select * from (select platform, country, tracker, appid, adid, deviceid, media_category, " +
                "networkname, attributiontype, ip, row_number() over (partition by deviceid order by eventtime desc) " +
                "as rn from adevent_kudu where " + nowTime + po + ")a where rn=1) a " +
                "inner join (select a.* from (select * from (select logtime, advdeviceid as deviceid, serverid, " +
                "channel, userid,  row_number() over (partition by advdeviceid order by logtime) as rn from " +
                "dayuseractive_kudu where dt = '" + day + "' and timezone = "+timezone+")a where rn = 1)a left join " +
                "(select * from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on " +
                "a.deviceid = b.deviceid where b.deviceid is null)c on a.deviceid = c.deviceid";

        statement.execute(sql);

        // This delete covers every row of the day and timezone in the target table, not only those
        // just upserted. Rows from earlier steps or runs for removed devices are cleared as well.
        sql = "delete from " + tablename + " where dt = '" + day + "' and timezone = " + timezone + " and deviceid in " +
                "(select distinct a.deviceid from (select distinct deviceid from " + tablename + " where dt = '" + day + "'" +
                " and timezone=" + timezone + ")a inner join (select distinct deviceid from remove_deviceid_kudu " +
                "where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid)";

        statement.execute(sql);


    }

    public void updateTable(Statement statement, String day, String timezone) throws Exception {
        String sql;

        // sdkServerAppid is split on a literal pipe, which must be escaped because split takes a
        // regex. For example, "a|b" becomes " ('a','b') ", and null or empty means no enrichment
        // runs.
        String appids = "";
        if (sdkServerAppid != null && !sdkServerAppid.isEmpty()) {
            String[] ids = sdkServerAppid.split("\\|");
            appids = " ('" + String.join("','", ids) + "') ";
        }

        if (!appids.isEmpty()) {
            // This rewrites each of the day's rows with profile and location fields. Birthday and
            // gender come from the real-name tables, taking the max per userid built as openid
            // plus '$fennolor'. The province comes from ipareacz_view, and the city comes from
            // ipareacz_view or, failing that, from iparea_view.
            sql = "upsert into ad_adv_totalmaccreate_kudu (dt, timezone, deviceid, attribution, createday, platform, " +
                    "country, tracker, serverid, appid, logtime, siteid," +
                    " placement, adid, channel, trackername, userid, mediacategory, networkname, ip, birthday, gender, " +
                    "ipprovince, ipcity) select a.dt, a.timezone, a.deviceid, a.attribution, a.createday, a.platform, " +
                    "a.country, a.tracker, a.serverid, a.appid, a.logtime, a.siteid, a.placement, a.adid, a.channel, " +
                    "a.trackername, a.userid, a.mediacategory, a.networkname, a.ip, ifnull(b.birthday, ''), " +
                    "ifnull(b.gender, 0), ifnull(c.ipprovince, ''), ifnull(d.ipcity, e.ipcity) from " +
                    "(select * from ad_adv_totalmaccreate_view where dt = '" + day + "' and timezone = " + timezone + ")a " +
                    "left join (select userid, max(birthday) as birthday, max(gender) as gender " +
                    "from (select concat(cast(b.openid as string), '$fennolor') as userid, a.birthday, a.gender from " +
                    "(select * from sdk_parquet.sdk_account_realname_kudu)a " +
                    "inner join (select * from sdk_parquet.sdk_game_user_kudu " +
                    "where appid in " + appids + ")b " +
                    "on a.userid = b.userid union all select concat(cast(openid as string), '$fennolor') as userid, " +
                    "birthday, gender " +
                    "from sdk_parquet.sdk_third_account_realname_kudu where appid in " + appids + ")a " +
                    "group by userid)b on a.userid = b.userid left join " +
                    "(select distinct ip, ipprovince from ipareacz_view)c on a.ip = c.ip " +
                    "left join (select distinct ip, ipcity from ipareacz_view where ipcity !='')d on a.ip = d.ip " +
                    "left join (select distinct ip, ipcity from iparea_view where ipcity !='UNKNOWN')e on a.ip = e.ip";

            statement.execute(sql);
        }
    }

    /*新归因*/
    public void attributionFirst(Statement statement, String day, String timezone, String nowTime, String beforeTime) throws Exception {
        String sql;
        // When adid_deviceid_num is set, these fragments left-join remove_deviceid_kudu into
        // newmacdata and keep only unmatched devices. When it is not set, both stay empty and
        // removed devices are not filtered here.
        String removeTable = "";
        String removeWhere = "";
        if (adid_deviceid_num != null) {
            removeTable = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '" + mOpenDate + "' and c.devicetype = 1 ";
            removeWhere = " and c.deviceid is null ";
        }

        String channelWhere = "";
        // For example, project_channel "1,2" adds " and channel in ('1','2') " to the activity
        // scan. A null or empty value means no channel filter.
        if (project_channel != null && !project_channel.equals("")) {
            channelWhere = " and channel in " + getChannel(project_channel) + " ";
        }

        String placement ;
        // placement reads as an empty literal when china_project is "true"; otherwise the
        // af_channel column is read. china_project must not be null here, since equals is called
        // on it.
        if (china_project.equals("true")){
             placement = " ''";
        }else {
            placement = " af_channel";
        }

        // adeventdata maps each device to the adid on its most recent dt in
        // adadiddayaggregate_view, then to that adid's latest ad event up to beforeTime.
        // newmacdata holds devices active today that have no row before day, with their earliest
        // logtime and first platform and channel. inappeventdata takes each adid's earliest in-app
        // event in nowTime.
        sql = "upsert into ad_adv_totalmaccreate_kudu (dt, timezone, deviceid, attribution, createday, platform, " +
                "country, tracker, serverid, appid, logtime, siteid, placement," +
                "adid, channel, trackername, userid, mediacategory, networkname, ip, birthday, gender, ipprovince, " +
                "ipcity) " +
                " with adeventdata as (select distinct platform, country, tracker, appid, b.deviceid, a.adid " +
                "from (select * from (select platform, country, tracker, appid, adid, row_number() over (partition by" +
                " adid order by eventtime desc) as rn from adevent_view where " + beforeTime + ")a where rn=1) a " +
                " inner join (" +
                "select distinct adid, deviceid from (select deviceid, first_value(adid) over (partition by deviceid" +
                " order by dt desc) as adid from adadiddayaggregate_view where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and " +
                "timezone = " + timezone + ")a)b on a.adid = b.adid), " +
                " newmacdata as (select a.platform, a.deviceid, null as createday, min(a.logtime) as logtime, a.channel" +
                " from " +
                "(select first_value(platform) over (partition by deviceid order by logtime) platform, first_value" +
                "(channel) over (partition by deviceid order by logtime) channel, deviceid, logtime from dayuseractive_view where " +
                "dt = '" + day + "' and timezone = " + timezone + channelWhere + " )a left join " +
                "(select distinct deviceid from ad_adv_totalmaccreate_view where dt >= '" + mOpenDate + "' and dt < '" + day + "' and " +
                "timezone = " + timezone + ")b on" +
                " a.deviceid = b.deviceid" + removeTable +" where b.deviceid is null" + removeWhere+
                " group by a.deviceid, " +
                "a.platform, a.channel), " +
                "inappeventdata as ( select distinct platform, country, tracker, appid, b.deviceid, siteid, " +
                "placement, a.adid from (select * from (select platform, country, tracker, appid, siteid, "+placement+" as placement" +
                ", adid, row_number() over " +
                "(partition by adid order by eventtime) as rn from inappevent_view where " + nowTime + ")a where rn=1) a " +
                "inner join (select distinct adid, deviceid from (select deviceid, first_value(adid) over (partition" +
                " by deviceid order by dt desc) as adid from adadiddayaggregate_view where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " + timezone + ")a)b on a.adid = b.adid) " +
                "select distinct '" + day + "', " + timezone + ", a.deviceid, " + 1 + ", createday," +
                " ifnull(b.platform, a.platform) platform, ifnull(b.country, a.country) country, ifnull(b.tracker, " +
                "a.tracker) tracker, 0, ifnull(b.appid, a.appid) appid, logtime, '', '', ifnull(b.adid, a.adid) adid, " +
                "channel, '', '', '', '', '', '', 0, '', '' from (select distinct createday, ifnull(b.platform, " +
                "a.platform) platform, ifnull(country, 'unknown') country, ifnull(tracker, '1') tracker, a.deviceid, " +
                "ifnull(appid, '1') appid, ifnull(b.adid, '') as adid, logtime, channel from newmacdata a left join " +
                "adeventdata b on a.deviceid = b.deviceid)a left join inappeventdata b on a.deviceid = b.deviceid and " +
                "a.tracker = '1' ";

        statement.execute(sql);
    }

    /*归因回流*/
    public void attributionAgain(Statement statement, String day, String timezone, String nowTime) throws Exception {
        String sql;
        // Only devices that already have a row before day are re-attributed, with value 2. Each
        // device's adid comes from its earliest dt in the window between day and the DateUtil
        // offset date, and that adid's latest ad event in nowTime supplies the ad fields. The
        // device's last activity today provides logtime, serverid and channel.
        sql = "upsert into ad_adv_totalmaccreate_kudu (dt, timezone, deviceid, attribution, createday, platform, " +
                "country, tracker, serverid, appid, logtime, siteid, placement,adid, channel, trackername, userid, " +
                "mediacategory, networkname, ip, birthday, gender, ipprovince, ipcity) with adeventdata as " +
                "(select distinct platform, country, tracker, appid, b.deviceid, a.adid from (select * from (select " +
                "platform, country, tracker, appid, adid, row_number() over (partition by adid order by eventtime desc)" +
                " as rn from adevent_view where " + nowTime + ")a where rn=1) a inner join (select distinct adid, " +
                "deviceid from (select deviceid, first_value(adid) over (partition by deviceid order by dt) as adid from" +
                " adadiddayaggregate_view where dt >= '" + day + "' and dt <= '" + DateUtil.getFewDaysAgoString(day, attributionWindowPeriod) + "' and " +
                "timezone = " + timezone + ")a)b on a.adid = b.adid)" +
                " select distinct '" + day + "', " + timezone + ", a.deviceid, " + 2 + ", NULL, " +
                "a.platform, a.country, a.tracker, c.serverid, a.appid, c.logtime, '', '', a.adid, c.channel, '', '', " +
                "'', '', '', '', 0, '', '' from (select * from adeventdata)a  " +
                "inner join (select * from ad_adv_totalmaccreate_view where dt >= '" + mOpenDate + "' and dt < '" + day + "' and " +
                "timezone = " + timezone + ")b on a.deviceid = b.deviceid " +
                "inner join (select * from (select logtime, deviceid, serverid, channel, row_number() over (partition" +
                " by deviceid order by logtime desc) as rn from dayuseractive_view where dt = '" + day + "' and " +
                "timezone = " + timezone + ")a where rn = 1)c on a.deviceid = c.deviceid";

        statement.execute(sql);
    }

    /**
     * Builds a quoted SQL list: "a,b" gives "('a','b')". The entries are not trimmed, so "a, b"
     * gives "('a',' b')". The trailing comma is cut by the substring before the closing
     * parenthesis is added.
     */
    private String getChannel(String project_channel) {
        StringBuilder stringBuilder = new StringBuilder();
        String[] channelList = project_channel.split(",");
        stringBuilder.append("(");
        for (String i : channelList) {
            stringBuilder.append("'").append(i).append("',");
        }
        String channels = stringBuilder.substring(0, stringBuilder.length() - 1);
        channels += ")";
        return channels;
    }

    public static void main(String[] args) throws Exception {
        // Expects exactly day, statementId and timezone. It returns without output when the count
        // differs or when DateUtil cannot parse the day.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealtimeAdvNewMac().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
