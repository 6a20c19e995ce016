/*
 * Builds one day's device-activation attribution table, ad_adv_totalmaccreate, for a given day and
 * timezone, then derives ad_adv_totalmaccreate_type, which sorts those devices into active, lapsed
 * and new user types. It does this by running a chain of SQL statements on one big-data Statement.
 * selectAndInsertMysql turns the day and timezone into partition and eventtime filters, then picks
 * one of two pipelines from a system config: a self-tracking chain, or a first-attribution plus
 * window-attribution chain. In each chain the first step overwrites the day's partition and later
 * steps append to it or rewrite it in place, so the call order matters. Settings such as
 * mOpenDate, attributionWindowPeriod and the project flags are inherited fields, not declared
 * here.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds no state of its own beyond the logger; every method works on the Statement it is handed and
 * on inherited configuration fields.
 */
public class AdvNewMac extends SQLBase {
    /**
     * Logs to the "calculate" logger rather than one named after this class, so these lines share
     * that logger's output.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Entry point for one day. It builds the WHERE fragments adWhere1, adWhere2 and sqlDay1Ago and
     * the logtime expression, opens the big-data statement, and runs the chosen pipeline. The
     * statement is closed in the finally block even when a step throws. adWhere2 covers exactly
     * currentDay. adWhere1 covers everything up to currentDay. sqlDay1Ago covers the attribution
     * window before currentDay and stays empty when the window is zero.
     */
    @Override
    public void selectAndInsertMysql(String currentDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", currentDay, statementId, timezone);

        // Started here so the end log reports the elapsed time of the whole run.
        TimeUtil timeUtil = new TimeUtil();

        // Kept outside the try so the finally block can close it; it is still null if an exception
        // is thrown before the connection is opened.
        Statement statementBigdata = null;
        try {

            String adWhere1, adWhere2, timeSql;
            // oneDayAgo is the upper bound of the window fragment in the single-timezone branch;
            // the multi-timezone branch recomputes its own bounds.
            String oneDayAgo = DateUtil.getFewDaysAgoString(currentDay, -1);
            // Stays empty when attributionWindowPeriod is 0. Every consumer of it checks the
            // window first, because an empty string would leave a bare "where" in the SQL.
            String sqlDay1Ago = "";
            // Single-timezone case: the dt partition already matches the day, so plain dt
            // comparisons are enough and logtime is read as stored.
            if (!is_multi_timezone.equals("true") && time_zone.equals("20")) {
                adWhere1 = " dt <= '" + currentDay + "' ";
                adWhere2 = " dt = '" + currentDay + "' ";
                timeSql = " logtime ";

                if (attributionWindowPeriod != 0) {
                    // Window of N days ending the day before currentDay. For example, with
                    // attributionWindowPeriod 7 the lower offset is -7 + 1 = -6, so dt runs from
                    // six days back to oneDayAgo, which is six partitions.
                    sqlDay1Ago = " dt >= '" + DateUtil.getFewDaysAgoString(currentDay, -attributionWindowPeriod + 1) + "' " +
                            "and dt <= '" + oneDayAgo + "'" ;
                }
            } else {
                // Multi-timezone case: a local day may fall into neighbouring dt partitions, so dt
                // is widened by a day on each side and the exact local day is cut out by eventtime
                // bounds computed in the requested timezone.
                String oneDaysBefore = DateUtil.getFewDaysAgoString(currentDay, -1);
                String dayAfter = DateUtil.getFewDaysAgoString(currentDay, 1);
                long dayStartTs = TimeUtil.strToTimestamp(currentDay + " 00:00:00", timezone);
                long dayEndTs = TimeUtil.strToTimestamp(currentDay + " 23:59:59", timezone);

                // Everything up to the end of the local currentDay; dt is allowed up to dayAfter
                // so that late-partitioned events of the local day are still read.
                adWhere1 = "dt <= '" + dayAfter + "' and eventtime <= " + dayEndTs;
                // Exactly the local currentDay: three dt partitions, narrowed by eventtime between
                // the local start and end of the day.
                adWhere2 = " dt >= '" + oneDaysBefore + "' and dt <= '" + dayAfter + "' and eventtime >= " + dayStartTs + " and eventtime <= " + dayEndTs;
                // Rebuilds logtime from eventtime shifted by the timezone hours, so logtime
                // matches the local day used in the filters above; timezone must be a number for
                // hours_add.
                timeSql = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone +") as String) as logtime ";

                if (attributionWindowPeriod != 0) {
                    // The dt range starts a full window back and ends at currentDay, one partition
                    // wider on each side than the eventtime range below, for the same spill-over
                    // reason as adWhere2.
                    String oneDayAgo2 = DateUtil.getFewDaysAgoString(currentDay, -attributionWindowPeriod);
                    // With a window of 7, eventtime runs from the start of day -6 to the end of
                    // day -1 in the local timezone, the same six days as the single-timezone
                    // fragment.
                    long oneDayAgoStartTs = TimeUtil.strToTimestamp(DateUtil.getFewDaysAgoString(currentDay, -attributionWindowPeriod + 1) + " 00:00:00", timezone);
                    long oneDayAgoEndTs = TimeUtil.strToTimestamp(DateUtil.getFewDaysAgoString(currentDay, -1) + " 23:59:59", timezone);

                    sqlDay1Ago = " dt >= '" + oneDayAgo2 + "' " +
                            "and dt <= '" + currentDay + "' " +
                            "and eventtime >= " + oneDayAgoStartTs + " " +
                            "and eventtime <= " + oneDayAgoEndTs;
                }
            }
            // Column expression spliced into the adevent selects as the placement value.
            String placement = "af_channel";

            //项目，placement为空
            if (china_project.equals("true")) {
                // An empty string literal keeps the select lists the same width when placement is
                // not wanted.
                placement = " ''";
            }

            // 大数据库连接
            statementBigdata = getBigDataStatement(statementId);

            //广告三方接入zulong
            if ("fennolor".equalsIgnoreCase(ComputeUtil.getSystemConfig("adv_third_media"))) {
                // 自投
                selfTracking(statementBigdata, currentDay, timezone, timeSql, adWhere2);
                // asa归因
                asaAndPcTracking(statementBigdata, currentDay, timezone, adWhere2, sqlDay1Ago, placement, true);
                // pc归因
                asaAndPcTracking(statementBigdata, currentDay, timezone, adWhere2, sqlDay1Ago, placement, false);
                // 删除与asa归因重复的自然归因
                deleteOrganic(statementBigdata, currentDay, timezone);
                // 补充实名信息和ip地区属性
                updateTable(statementBigdata, currentDay, timezone);
                // 去刷
                removeDeviceid(statementBigdata, currentDay, timezone);

                // 计算总体激活
                Integer[] userVersionList = new Integer[] {7, 30};
                // Each value is a look-back in days; each run overwrites its own activeday
                // partition, 7 and 30.
                for (Integer userVersion : userVersionList) {
                    // A null returnDays disables the return-user split, so the partition key is
                    // the plain activeDays value.
                    totalMacCreateByType(statementBigdata, currentDay, timezone, userVersion, null);
                }

            }else{
                //首次归因
                attributionFirst(statementBigdata, currentDay, timezone, adWhere2, adWhere1, placement);
                // Without an attribution window there is no re-attribution and no type table; the
                // day ends after attributionFirst.
                if(attributionWindowPeriod != 0) {
                    //归因窗口期归因
                    attributionAgain(statementBigdata, currentDay, timezone, adWhere2, sqlDay1Ago, placement);

                    // 计算总体激活
                    Integer[] userVersionList = new Integer[] {7, 30};
                    // Same 7 and 30 day passes as the self-tracking chain, run only when a window
                    // is set.
                    for (Integer userVersion : userVersionList) {
                        // Runs before the 30/14 pass below; the two write different activeday
                        // partitions.
                        totalMacCreateByType(statementBigdata, currentDay, timezone, userVersion, null);
                    }

                    //计算近期回流
                    totalMacCreateByType(statementBigdata, currentDay, timezone, 30, 14);
                }
            }

            // Not reached when a step throws; only the finally block runs then.
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs whether or not the steps succeeded, so the connection is released on failure
            // too.
            closeAllConnection(statementBigdata);
        }
    }

    //去刷-用户激活去除设备ID
    public void removeDeviceid(Statement statement,String currentDay, String timezone) throws Exception {
        // Filtering happens only when adid_deviceid_num is set; otherwise the partition is left as
        // the earlier steps wrote it.
        if (adid_deviceid_num != null) {
            // Rewrites the day's partition from itself, keeping only rows whose deviceid has no
            // devicetype 1 entry in remove_deviceid_kudu since mOpenDate. The left join plus "is
            // null" test is an anti-join. Must run after every insert into the partition, or later
            // rows would escape the filter.
            statement.execute("insert overwrite table ad_adv_totalmaccreate "
                    + "partition(dt='" + currentDay + "', timezone=" + timezone
                    + ") select createday, platform, country, tracker, a.deviceid, serverid, "
                    + "appid, logtime, siteid, placement, attribution, adid, channel, trackername, userid, "
                    + "mediacategory, networkname, ip, birthday, gender, ipprovince, ipcity "
                    + "from (select * from ad_adv_totalmaccreate where dt = '" + currentDay + "' and timezone=" + timezone + ")a "
                    + " left join (select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid where b.deviceid is null");
        }
    }

    //自投,导入数据传过来的归因数据处理并与服务器数据join
    public void selfTracking(Statement statement,String currentDay, String timezone, String timeSql, String adWhere2) throws Exception {
        // First statement of the chain and the only overwrite, so it resets the day's partition
        // before anything appends. It loads the day's non-CPA rows from adnewdevice and maps
        // attributionType to 1 for install or new device, 2 for reattribution and 4 for
        // conditioned-upload reattribution; any other type also becomes 2. The "is null" test is
        // needed because "!= 'CPA'" alone drops rows with a null media_category.
        statement.execute("insert overwrite table ad_adv_totalmaccreate partition(dt='" + currentDay + "', timezone=" + timezone + ") "
                + "select distinct NULL, platform, country, tracker, a.deviceid, serverid, appid, " + timeSql + ", siteid, '', "
                + "case when attributionType = 'attribution_install' or attributionType = 'attribution_new_device' then 1 "
                + "when attributionType = 'reattribution' then 2 "
                + "when attributionType = 'reattribution_conditioned_upload' then 4 "
                + "else 2 end, adid, bichannel, trackername, a.userid, ifnull(a.media_category, ''), a.networkname, a.ip, '', 0, '', '' from "
                + "(select * from adnewdevice where " + adWhere2 + " and (media_category != 'CPA' or media_category is null))a "
                + "left join (select * from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid where b.deviceid is null");

        // CPA rows take the same path but keep media_category 'CPA' only when their userid is a
        // new user of the day in totalusercreate (platform 0, channel '0', serverid 0); otherwise
        // the left join yields null and the column becomes ''.
        statement.execute("insert into table ad_adv_totalmaccreate partition(dt='" + currentDay + "', timezone=" + timezone + ") "
                + "select distinct NULL, a.platform, country, tracker, a.deviceid, serverid, appid, " + timeSql + ", siteid, '', "
                + "case when attributionType = 'attribution_install' or attributionType = 'attribution_new_device' then 1 "
                + "when attributionType = 'reattribution' then 2 "
                + "when attributionType = 'reattribution_conditioned_upload' then 4 "
                + "else 2 end, adid, bichannel, trackername, a.userid, ifnull(b.media_category, ''), a.networkname, a.ip, '', 0, '', '' "
                + "from (select a.* from (select * from adnewdevice where " + adWhere2 + " and media_category = 'CPA')a "
                + "left join (select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid where b.deviceid is null)a "
                + "left join (select distinct userid, 'CPA' as media_category from totalusercreate where dt = '" + currentDay + "' and timezone = " + timezone
                + " and platform = 0 and channel = '0' and serverid=0)b on a.userid = b.userid");

        //补充自然用户量
        statement.execute("insert into table ad_adv_totalmaccreate "
                + "partition(dt='" + currentDay + "', timezone=" + timezone
                + ") select distinct NULL, b.platform, b.country, b.tracker, b.deviceid, 0, "
                + "b.appid, a.logtime, b.siteid, '', 1, b.adid, b.bichannel, b.trackername, b.userid, ifnull(b.media_category, ''), b.networkname, b.ip, '', 0, '', '' "
                + "from "
                + "(select a.logtime, a.deviceid from "
                + "(select a.logtime, ifnull(b.olddeviceid, a.deviceid) as deviceid from "
                + "(select a.* from "
                + "(select min(logtime) as logtime, deviceid from dayuseractive where dt = '" + currentDay + "' and timezone = " + timezone
                + " group by deviceid)a "
                + "left join "
                + "(select distinct deviceid from ad_adv_totalmaccreate where dt <= '" + currentDay + "' and timezone = " + timezone
                + " union all "
                + "select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid "
                + "where b.deviceid is null)a "
                + "left join (select * from totalnotracknewdevice_kudu where dt <= '" + currentDay + "' and (trackdt = '' or trackdt >= '" + currentDay + "'))b on a.deviceid = b.newdeviceid)a "
                + "left join "
                + "(select distinct deviceid from ad_adv_totalmaccreate where dt <= '" + currentDay + "' and timezone = " + timezone
                + " union all "
                + "select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid "
                + "where b.deviceid is null)a inner join "
                + "(select distinct platform, country, tracker, deviceid, appid, siteid, adid, bichannel, trackername, userid, media_category, networkname, ip from "
                + "(select platform, country, tracker, deviceid, appid, siteid, adid, bichannel, trackername, userid, media_category, networkname, ip, "
                + "row_number() over (partition by deviceid order by dt desc, eventtime desc) as rn from adnewdevice where dt <= '" + currentDay + "')a where rn = 1)b on a.deviceid = b.deviceid");

        // 补充asa自然激活
        statement.execute("insert into table ad_adv_totalmaccreate "
                + "partition(dt='" + currentDay + "', timezone=" + timezone
                + ") select distinct NULL, b.platform, b.country, b.tracker, b.deviceid, 0, "
                + "b.appid, a.logtime, b.siteid, '', 1, b.adid, b.bichannel, b.trackername, a.userid, ifnull(b.media_category, ''), b.networkname, b.ip, '', 0, '', '' "
                + "from "
                + "(select a.* from "
                + "(select distinct logtime, advdeviceid as deviceid, userid from "
                + "(select logtime, advdeviceid, userid, row_number() over (partition by advdeviceid order by logtime) as rn "
                + "from dayuseractive where dt = '" + currentDay + "' and timezone = " + timezone + ")a where rn = 1)a "
                + "left join "
                + "(select distinct deviceid from ad_adv_totalmaccreate where dt <= '" + currentDay + "' "
                + "and timezone = " + timezone + " and (networkname is null or networkname not in ('Apple Search Ads', 'organic')) "
                + "union all "
                + "select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid "
                + "where b.deviceid is null)a "
                + "inner join "
                + "(select a.* from "
                + "(select distinct dt, platform, country, tracker, deviceid, appid, siteid, adid, '' as bichannel, trackername, '' as media_category, networkname, ip from "
                + "(select dt, platform, country, tracker, deviceid, appid, siteid, adid, trackername, networkname, ip, "
                + "row_number() over (partition by deviceid order by dt desc, eventtime desc) as rn from adevent "
                + "where dt <= '" + currentDay + "' and networkname = 'Apple Search Ads' and deviceid != '')a where rn = 1)a "
                + "left join "
                + "(select * from ad_adv_totalmaccreate where dt <= '" + currentDay + "' "
                + "and timezone = " + timezone + " and networkname != 'organic')b on a.deviceid = b.deviceid and b.dt >= a.dt where b.deviceid is null)b on a.deviceid = b.deviceid");

        //补充自然激活
        statement.execute("insert into table ad_adv_totalmaccreate "
                + "partition(dt='" + currentDay + "', timezone=" + timezone
                + ") select distinct NULL, a.platform, '', '1', a.deviceid, 0, '', a.logtime, '', '', 1, '', a.channel, '', a.userid, '', '无归因', '', '', 0, '', '' from "
                + "(select distinct logtime, platform, channel, deviceid, userid from "
                + "(select logtime, platform, channel, deviceid, userid, row_number() over (partition by deviceid order by dt desc, logtime desc) as rn "
                + "from dayuseractive where dt = '" + currentDay + "' and timezone = " + timezone + ")a where rn = 1)a "
                + "left join (select distinct deviceid from "
                + "(select distinct deviceid from adevent where dt <= '" + currentDay + "' "
                + "union all "
                + "select distinct deviceid from remove_deviceid_kudu where devicetype =1 "
                + "union all "
                + "select distinct deviceid from adnewdevice where dt <= '" + currentDay + "' "
                + "union all "
                + "select distinct deviceid from ad_adv_totalmaccreate where dt <= '" + currentDay + "' and timezone = " + timezone + " "
                + "union all "
                + "select distinct deviceid from reinstall where dt <= '" + currentDay + "' "
                + "union all "
                + "select distinct newdeviceid as deviceid from totalnotracknewdevice_kudu where dt <= '" + currentDay + "')a)b on a.deviceid = b.deviceid where b.deviceid is null");

    }

    //asa与pc归因
    public void asaAndPcTracking(Statement statement,String currentDay, String timezone, String adWhere2, String sqlDay1Ago, String placement, Boolean needAsa) throws Exception {
        // Defaults select the platform 4 run, which appends to the main table. needAsa swaps the
        // source filter and target table, so the Apple Search Ads run writes to
        // ad_adv_totalmaccreate_asa instead.
        String sourcePlatform = " and platform = 4 ";
        // Same-day statement; in the platform 4 run it appends, so it depends on selfTracking
        // having already reset the partition.
        String insertSql = " insert into table ad_adv_totalmaccreate partition(dt='" + currentDay + "', timezone=" + timezone + ") ";
        // Window statement target; it always appends, so it adds to the same-day rows written by
        // the first statement.
        String timeTableSql = " insert into table ad_adv_totalmaccreate partition(dt='" + currentDay + "', timezone=" + timezone + ") ";
        // Table read by the window statement to skip devices already recorded in this run's target
        // at an event date or later.
        String secondInsertType = "ad_adv_totalmaccreate";
        if (needAsa) {
            sourcePlatform = " and networkname = 'Apple Search Ads' and deviceid != '' ";
            // The ASA run overwrites its own table's partition, so rerunning a day replaces rather
            // than duplicates those rows.
            insertSql = " insert overwrite table ad_adv_totalmaccreate_asa partition(dt='" + currentDay + "', timezone=" + timezone + ") ";
            timeTableSql = " insert into table ad_adv_totalmaccreate_asa partition(dt='" + currentDay + "', timezone=" + timezone + ") ";
            secondInsertType = "ad_adv_totalmaccreate_asa";
        }
        //当日归因
        statement.execute(insertSql
                + "select distinct NULL, a.platform, a.country, a.tracker, a.deviceid, ifnull(c.serverid, -1), "
                + "a.appid, c.logtime, a.siteid, a.placement, "
                + "case when attributionType = 'attribution_install' or attributionType = 'attribution_new_device' then 1 "
                + "when attributionType = 'reattribution' then 2 "
                + "when attributionType = 'reattribution_conditioned_upload' then 4 "
                + "else 2 end, "
                + "a.adid, c.channel, a.trackername, c.userid, "
                + "a.media_category, a.networkname, a.ip, '', 0, '', '' "
                + "from (select * from"
                + " (select platform, country, tracker, appid, siteid, " + placement + " as placement, adid, trackername, deviceid, media_category, networkname, attributiontype, ip, "
                + "row_number() over (partition by deviceid order by eventtime desc) as rn from adevent where " + adWhere2 + sourcePlatform + " )a where rn=1) a "
                + "inner join (select a.* from (select * from "
                + "(select logtime, advdeviceid as deviceid, serverid, channel, userid, row_number() over (partition by advdeviceid order by logtime) as rn "
                + "from dayuseractive where dt = '" + currentDay + "' and timezone = " + timezone + ")a where rn = 1)a "
                + "left join "
                + "(select * from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid where b.deviceid is null)c on a.deviceid = c.deviceid");
        // 延迟归因; none without an attribution window, where sqlDay1Ago is empty
        if (attributionWindowPeriod == 0) {
            // Stops before the window statement, which would otherwise splice an empty sqlDay1Ago
            // after "where".
            return;
        }
        // For each (dt, adid), takes the latest adevent in the window. It drops devices that
        // already have a row in the target table at that dt or later, then keeps those whose first
        // advdeviceid activity today is not on the removal list. Their logtime, serverid, channel
        // and userid come from today's activity.
        statement.execute(timeTableSql
                + "select distinct NULL, a.platform, a.country, a.tracker, a.deviceid, ifnull(c.serverid, -1), "
                + "a.appid, c.logtime, a.siteid, a.placement, "
                + "case when attributionType = 'attribution_install' or attributionType = 'attribution_new_device' then 1 "
                + "when attributionType = 'reattribution' then 2 "
                + "when attributionType = 'reattribution_conditioned_upload' then 4 "
                + "else 2 end, "
                + "a.adid, c.channel, a.trackername, c.userid, "
                + "a.media_category, a.networkname, a.ip, '', 0, '', '' "
                + "from (select distinct a.* from (select * from"
                + " (select dt, platform, country, tracker, appid, siteid, " + placement + " as placement, adid, trackername, deviceid, media_category, networkname, attributiontype, ip, "
                + "row_number() over (partition by dt, adid order by eventtime desc) as rn from adevent where " + sqlDay1Ago + sourcePlatform + ")a where rn=1) a "
                + "left join (select * from " + secondInsertType + " where dt <= '" + currentDay + "' and timezone = " + timezone + ")b "
                + "on a.deviceid = b.deviceid and b.dt >= a.dt where b.deviceid is null)a "
                + "inner join (select a.* from (select * from "
                + "(select logtime, advdeviceid as deviceid, serverid, channel, userid,  "
                + "row_number() over (partition by advdeviceid order by logtime) as rn "
                + "from dayuseractive where dt = '" + currentDay + "' and timezone = " + timezone + ")a where rn = 1)a "
                + "left join "
                + "(select * from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid where b.deviceid is null)c on a.deviceid = c.deviceid");

    }

    /**
     * Rewrites the day's partition without the rows of devices that have both an 'Apple Search
     * Ads' row and an 'organic' row. Rows are dropped by matching deviceid and the organic row's
     * tracker, so the organic row goes, and an ASA row goes only if it shares that tracker. It
     * must run after both attribution passes have appended.
     */
    public void deleteOrganic(Statement statement, String currentDay, String timezone) throws Exception {
        statement.execute("insert overwrite table ad_adv_totalmaccreate partition(dt='" + currentDay + "', timezone = " + timezone + ") "
                + "select a.createday, a.platform, a.country, a.tracker, a.deviceid, a.serverid, a.appid, a.logtime, a.siteid, a.placement, "
                + "a.attribution, a.adid, a.channel, a.trackername, a.userid, a.mediacategory, a.networkname, a.ip, a.birthday, a.gender, a.ipprovince, a.ipcity "
                + "from (select * from ad_adv_totalmaccreate where dt = '" + currentDay + "' and timezone = " + timezone + ")a "
                + "left join (select b.tracker, b.deviceid from "
                + "(select * from ad_adv_totalmaccreate where dt = '" + currentDay + "' and timezone = " + timezone + " and networkname = 'Apple Search Ads')a "
                + "inner join (select * from ad_adv_totalmaccreate where dt = '" + currentDay + "' and timezone = " + timezone + " and networkname = 'organic')b on a.deviceid = b.deviceid)b "
                + "on a.tracker = b.tracker and a.deviceid = b.deviceid where b.deviceid is null");
    }

    // 补充实名信息和ip地区属性
    public void updateTable(Statement statement, String currentDay, String timezone) throws Exception {
        // Stays empty when sdkServerAppid is null or empty, which skips the update entirely;
        // birthday, gender and IP fields then keep the placeholders written earlier.
        String sqlSdkServerAppidFormat = "";
        if(sdkServerAppid != null && !sdkServerAppid.isEmpty()) {
            // The setting is pipe-separated; split takes a regex, so the pipe is escaped.
            String[] appidArray = sdkServerAppid.split("\\|");
            // For example, "a|b" becomes " ('a','b') ", used as the appid IN list in both
            // real-name sources.
            sqlSdkServerAppidFormat = " ('" + String.join("','", appidArray) + "') ";
        }

        if(!sqlSdkServerAppidFormat.isEmpty()) {
            // Rewrites the partition in place, adding birthday and gender per userid and the IP
            // province and city. The userid key is the SDK openid with a fixed suffix. When a user
            // appears in both real-name sources, max() picks one value per field. Province comes
            // from ipareacz_view. City comes from ipareacz_view when non-empty, else from
            // iparea_view when not 'UNKNOWN'; with neither, ipcity stays null.
            statement.execute("insert overwrite table ad_adv_totalmaccreate partition(dt='" + currentDay + "', timezone = " + timezone + ") "
                    + "select a.createday, a.platform, a.country, a.tracker, a.deviceid, a.serverid, a.appid, a.logtime, a.siteid, a.placement, "
                    + "a.attribution, a.adid, a.channel, a.trackername, a.userid, a.mediacategory, a.networkname, a.ip, "
                    + "ifnull(b.birthday, ''), ifnull(b.gender, 0), ifnull(c.ipprovince, ''), ifnull(d.ipcity, e.ipcity) from "
                    + "(select * from ad_adv_totalmaccreate where dt = '" + currentDay + "' and timezone = " + timezone + ")a "
                    + "left join (select userid, max(birthday) as birthday, max(gender) as gender from "
                    + "(select concat(cast(b.openid as string), '$fennolor') as userid, a.birthday, a.gender from "
                    + "(select * from sdk_parquet.sdk_account_realname_kudu)a inner join "
                    + "(select * from sdk_parquet.sdk_game_user_kudu where appid in " + sqlSdkServerAppidFormat + ")b "
                    + "on a.userid = b.userid union all "
                    + "select concat(cast(openid as string), '$fennolor') as userid, birthday, gender from sdk_parquet.sdk_third_account_realname_kudu where appid in " + sqlSdkServerAppidFormat + ")a "
                    + "group by userid)b on a.userid = b.userid "
                    + "left join (select distinct ip, ipprovince from ipareacz_view)c on a.ip = c.ip "
                    + "left join (select distinct ip, ipcity from ipareacz_view where ipcity !='')d on a.ip = d.ip "
                    + "left join (select distinct ip, ipcity from iparea_view where ipcity !='UNKNOWN')e on a.ip = e.ip");
        }

    }

    /**
     * 首次归因，attribution 记为 1
     */
    public void attributionFirst(Statement statement, String currentDay, String timezone, String adWhere2, String adWhere1, String placement) throws Exception {
        // Built in pieces because the newmacdata CTE and the final select differ by whether
        // project_channel is set.
        StringBuilder insertSqlBuilder = new StringBuilder();
        // Overwrites the day's partition, so it must run before attributionAgain appends.
        // adeventdata takes the latest adevent per adid up to the end of the day. It pairs each
        // adid with the device whose most recent adid, by dt descending since mOpenDate, is that
        // adid. inappeventdata does the same from inappevent, but for the day only.
        insertSqlBuilder.append("insert overwrite table ad_adv_totalmaccreate partition(dt='" + currentDay + "', timezone=" + timezone + ") "
                + "with adeventdata as ("
                + "select distinct platform, country, tracker, appid, b.deviceid, siteid, placement, a.adid, a.trackername from "
                + "(select * from (select platform, country, tracker, appid, siteid, " + placement + " as placement, adid, trackername, "
                + "row_number() over (partition by adid order by eventtime desc) as rn from adevent where " + adWhere1 + ")a "
                + "where rn=1) a inner join (select distinct adid, deviceid from (select deviceid, first_value(adid) over (partition by deviceid order by dt desc) as adid from adadiddayaggregate "
                + "where dt >= '" + mOpenDate + "' and dt <= '" + currentDay + "' and timezone = " + timezone + ")a)b on a.adid = b.adid), "
                + "inappeventdata as ( "
                + "select distinct platform, country, tracker, appid, b.deviceid, siteid, placement, a.adid, a.trackername from "
                + "(select * from (select platform, country, tracker, appid, siteid, " + placement + " as placement, adid, trackername, "
                + "row_number() over (partition by adid order by eventtime desc) as rn from inappevent where " + adWhere2 + ")a "
                + "where rn=1) a inner join (select distinct adid, deviceid from (select deviceid, first_value(adid) over (partition by deviceid order by dt desc) as adid from adadiddayaggregate "
                + "where dt >= '" + mOpenDate + "' and dt <= '" + currentDay + "' and timezone = " + timezone + ")a)b on a.adid = b.adid), "
                + "newmacdata as ( ");

        // 多渠道处理
        if (project_channel != null && !project_channel.equals("")) {
            // Multi-channel case: a device must have a server row (serverid != 0), a platform row
            // and a channel row in the day's totalmaccreate, plus a row in one of the configured
            // channels. Its logtime, tagvalue and serverid come from its earliest server row.
            // tagvalue becomes a lower-case country code via adv_country when the name matches,
            // else it stays as is. Then ad event fields fill in, with defaults tracker '1' and
            // appid '1'. Devices still at tracker '1' get a second chance from in-app events.
            insertSqlBuilder.append("select distinct createday, platform, serverid, ifnull(lower(code), tagvalue) tagvalue, a.deviceid, a.logtime, a.channel from (select distinct createday, logtime, tagvalue, "
                            + "serverid, a.deviceid, platform, channel from "
                            + " (select createday, first_value(logtime) over (partition by deviceid order by logtime) logtime, "
                            + "      first_value(tagvalue) over (partition by deviceid order by logtime) tagvalue, "
                            + "      first_value(serverid) over (partition by deviceid order by logtime) serverid, "
                            + "      deviceid from totalmaccreate where dt = '" + currentDay + "' and timezone = " + timezone + " and serverid != 0 and platform = 0 and channel = '0')a "
                            + "inner join "
                            + "(select platform, deviceid from totalmaccreate where dt = '" + currentDay + "' and timezone = " + timezone + " and serverid = 0 and platform != 0 and channel = '0')b on a.deviceid = b.deviceid "
                            + "inner join "
                            + "(select channel, deviceid from totalmaccreate where dt = '" + currentDay + "' and timezone = " + timezone + " and serverid = 0 and platform = 0 and channel != '0')c on a.deviceid = c.deviceid"
                            + ")a "
                            + "left join (select min(code)code, name from adv_country group by name) c on a.tagvalue = c.name "
                            + "where a.deviceid in (select deviceid from totalmaccreate where dt = '" + currentDay + "' and timezone = " + timezone + " and serverid = 0 and platform = 0 and channel in "+ getChannel(project_channel) +"))"
                            + " select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(b.country, a.country) country, ifnull(b.tracker, a.tracker) tracker, a.deviceid, serverid, "
                            + "ifnull(b.appid, a.appid) appid, logtime, ifnull(b.siteid, a.siteid) siteid, ifnull(b.placement, a.placement) placement, 1, "
                            + "ifnull(b.adid, a.adid) adid, channel, ifnull(b.trackername, a.trackername) trackername, '', '', '', '', '', 0, '', '' from "
                            + "(select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(country, tagvalue) country, ifnull(tracker, '1') tracker, a.deviceid, serverid, channel, "
                            + "ifnull(appid, '1') appid, logtime, ifnull(siteid, '') siteid, ifnull(placement, '') placement, ifnull(b.adid, '') as adid, ifnull(b.trackername, '') as trackername from newmacdata a "
                            + "left join adeventdata b on a.deviceid = b.deviceid)a "
                            + "left join inappeventdata b on a.deviceid = b.deviceid and a.tracker = '1' ");
        } else {
            // Single-channel case: no server row is required and serverid is fixed at -1; the rest
            // of the fill and fallback logic matches the multi-channel branch.
            insertSqlBuilder.append("select distinct createday, platform, serverid, ifnull(lower(code), tagvalue) tagvalue, a.deviceid, a.logtime, a.channel from (select distinct createday, logtime, tagvalue, "
                            + "-1 as serverid, a.deviceid, platform, channel from "
                            + "(select createday, logtime, tagvalue, platform, deviceid from totalmaccreate where dt = '" + currentDay + "' and timezone = " + timezone + " and serverid = 0 and platform != 0 and channel = '0')a "
                            + "inner join "
                            + "(select channel, deviceid from totalmaccreate where dt = '" + currentDay + "' and timezone = " + timezone + " and serverid = 0 and platform = 0 and channel != '0')b on a.deviceid = b.deviceid)a "
                            + "left join (select min(code)code, name from adv_country group by name) c on a.tagvalue = c.name) "
                            + " select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(b.country, a.country) country, ifnull(b.tracker, a.tracker) tracker, a.deviceid, serverid, "
                            + "ifnull(b.appid, a.appid) appid, logtime, ifnull(b.siteid, a.siteid) siteid, ifnull(b.placement, a.placement) placement, 1, "
                            + "ifnull(b.adid, a.adid) adid, channel, ifnull(b.trackername, a.trackername) trackername, '', '', '', '', '', 0, '', '' from "
                            + "(select distinct createday, ifnull(b.platform, a.platform) platform, ifnull(country, tagvalue) country, ifnull(tracker, '1') tracker, a.deviceid, serverid, channel, "
                            + "ifnull(appid, '1') appid, logtime, ifnull(siteid, '') siteid, ifnull(placement, '') placement, ifnull(b.adid, '') as adid, ifnull(b.trackername, '') as trackername from newmacdata a "
                            + "left join adeventdata b on a.deviceid = b.deviceid)a "
                            + "left join inappeventdata b on a.deviceid = b.deviceid and a.tracker = '1' ");
        }
        // One statement writes the whole first-attribution set with attribution 1.
        statement.execute(insertSqlBuilder.toString());
    }

    /**
     * Appends attribution 2 rows for devices that already have a first attribution in an earlier
     * partition since mOpenDate and were active today. Device details come from their latest
     * activity of the day, skipping removed devices. serverid falls back to -1 and userid stays
     * empty.
     */
    public void attributionAgain(Statement statement, String currentDay, String timezone, String adWhere2, String sqlDay1Ago, String placement) throws Exception {
        // Today's ad events are matched to devices through their earliest adid in
        // adadiddayaggregate, over dt from currentDay to the offset +attributionWindowPeriod; only
        // devices recorded before today qualify.
        statement.execute("insert into table ad_adv_totalmaccreate partition(dt='" + currentDay + "', timezone=" + timezone + ") "
                + "with adeventdata as (select distinct platform, country, tracker, appid, b.deviceid, siteid, placement, a.adid, a.trackername from "
                + "(select * from (select platform, country, tracker, appid, siteid, " + placement + " as placement, adid, trackername, "
                + " row_number() over (partition by adid order by eventtime desc) as rn from adevent where " + adWhere2 + ")a "
                + "where rn=1) a inner join (select distinct adid, deviceid from (select deviceid, first_value(adid) over (partition by deviceid order by dt) as adid from adadiddayaggregate "
                + "where dt >= '" + currentDay + "' and dt <= '" + DateUtil.getFewDaysAgoString(currentDay, attributionWindowPeriod) + "' and timezone = " + timezone + ")a)b on a.adid = b.adid)"
                + " select distinct NULL, a.platform, a.country, a.tracker, a.deviceid, ifnull(c.serverid, -1), a.appid, c.logtime, a.siteid, a.placement, 2, "
                + "a.adid, c.channel, a.trackername, '', '', '', '', '', 0, '', '' "
                + "from (select * from adeventdata)a "
                + " inner join (select * from ad_adv_totalmaccreate where dt >= '" + mOpenDate + "' and dt < '" + currentDay + "' and timezone = " + timezone + ")b on a.deviceid = b.deviceid "
                + "inner join (select a.* from (select * from (select logtime, deviceid, serverid, channel, "
                + "row_number() over (partition by deviceid order by logtime desc) as rn from dayuseractive where dt = '" + currentDay + "' and timezone = " + timezone + ")a where rn = 1)a left join "
                + "(select * from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid where b.deviceid is null)c on a.deviceid = c.deviceid");
        // Window pass: events in sqlDay1Ago, latest per (dt, adid), matched on the same dt. A
        // device qualifies if it has a row before the event date and none at or after it, so each
        // event date re-attributes a device at most once.
        statement.execute("insert into table ad_adv_totalmaccreate partition(dt='" + currentDay + "', timezone=" + timezone + ") "
                + "with adeventdata as (select distinct a.dt, platform, country, tracker, appid, b.deviceid, siteid, placement, a.adid, a.trackername from "
                + "(select * from (select dt, platform, country, tracker, appid, siteid, " + placement + " as placement, adid, trackername, "
                + "row_number() over (partition by dt, adid order by eventtime desc) as rn from adevent where " + sqlDay1Ago + " )a where rn=1) a "
                + "inner join "
                + "(select distinct dt, adid, deviceid from (select dt, deviceid, first_value(adid) over (partition by deviceid order by dt) as adid "
                + "from adadiddayaggregate where dt >= '" + DateUtil.getFewDaysAgoString(currentDay, -attributionWindowPeriod) + "' and dt <= '" + currentDay + "' and timezone = " + timezone + ")a)b on a.adid = b.adid and a.dt = b.dt)"
                + " select distinct NULL, a.platform, a.country, a.tracker, a.deviceid, ifnull(c.serverid, -1), a.appid, c.logtime, a.siteid, a.placement, 2, "
                + "a.adid, c.channel, a.trackername, '', '', '', '', '', 0, '', '' "
                + "from (select distinct a.* from (select a.* from (select * from adeventdata)a "
                + " inner join (select * from ad_adv_totalmaccreate where dt >= '" + mOpenDate + "' and dt < '" + currentDay + "' and timezone = " + timezone + ")b on a.deviceid = b.deviceid and b.dt < a.dt)a "
                + "left join (select * from ad_adv_totalmaccreate where dt >= '" + mOpenDate + "' and dt <= '" + currentDay + "' and timezone = " + timezone + ")b on a.deviceid = b.deviceid and b.dt >= a.dt where b.deviceid is null)a "
                + "inner join (select a.* from (select * from (select logtime, deviceid, serverid, channel, "
                + "row_number() over (partition by deviceid order by logtime desc) as rn from dayuseractive where dt = '" + currentDay + "' and timezone = " + timezone + ")a where rn = 1)a left join "
                + "(select * from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid where b.deviceid is null)c on a.deviceid = c.deviceid");
    }

    /**
     *
     * @param currentDay 计算日期
     * @param activeDays 激活时间间隔
     * @param returnDays 回流时间间隔
     */
    public void totalMacCreateByType(Statement statement, String currentDay, String timezone, Integer activeDays, Integer returnDays) throws Exception {
        // tmpBeforeDay keeps this raw look-back start for the activity-gap window, while leastday
        // may be moved to mOpenDate for the lapsed-user window.
        String leastday = DateUtil.getFewDaysAgoString(currentDay, -activeDays);
        String tmpBeforeDay = leastday;
        // Clamps the lapsed-user window to mOpenDate when the look-back reaches a date DateUtil
        // does not report as opened; the later check tests leastday after this replacement.
        if(!DateUtil.isOpenedDate(leastday)) {
            leastday = mOpenDate;
        }

        StringBuilder insertSqlBuilder = new StringBuilder();
        // Partition key: with returnDays null it is activeDays, for example 7; with returnDays 14
        // and activeDays 30 it is the digits joined as text, "14" + "30" = 1430.
        insertSqlBuilder.append("insert overwrite table ad_adv_totalmaccreate_type partition " +
                "(dt='" + currentDay + "', timezone=" + timezone + ", activeday = " + (returnDays != null ? (returnDays+""+activeDays) : activeDays) +")");
        // The day's attributed rows joined to today's (deviceid, userid) pairs; a device used by
        // several userids yields one row per userid.
        insertSqlBuilder.append("with baseTable as ( " +
                        "select distinct a.*, b.userid from (select createday, platform, country, tracker, deviceid, serverid, appid, logtime, siteid, placement, attribution, adid, channel, trackername from ad_adv_totalmaccreate where dt = '" + currentDay + "' and timezone = "+ timezone +")a " +
                        "inner join (select distinct deviceid, userid from dayuseractive where dt = '" + currentDay + "' and timezone = "+ timezone +")b " +
                        "on a.deviceid = b.deviceid), ");

        // Attribution 1 users created before today and active between tmpBeforeDay and yesterday.
        // tinternal is days since their last active day, and rn keeps each device's smallest gap.
        // With returnDays 14, a gap of 10 gives type 7 and a gap of 20 gives type 1. With
        // returnDays null the text reads "null > 0", which is not true, so the type is 1.
        insertSqlBuilder.append("thirtyActiveTable as ( " +
                        "select distinct a.createday, a.platform, a.country, a.tracker, a.deviceid, a.serverid, a.appid, a.logtime, a.siteid, a.placement, a.attribution, a.adid, a.channel, a.trackername, a.userid, " +
                        "case when "+returnDays +" > 0 and tinternal <= "+returnDays +" then 7 else 1 end as usertype from (select a.* from "
                        + "(select a.*, b.tinternal, row_number() over(partition by deviceid order by tinternal) as rn from "
                        + "(select * from baseTable where attribution = 1)a inner join "
                        + "(select userid, datediff('" + currentDay + "', max(dt)) as tinternal from dayuseractive where dt >= '"+tmpBeforeDay+"' and dt < '" + currentDay + "' and timezone = "+ timezone +" group by userid)b "
                        + "on a.userid = b.userid)a where rn=1)a "
                        + "inner join (select distinct userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + currentDay + "' and timezone = "+ timezone +" and platform = 0 and serverid = 0 and channel = '0')c "
                        + "on a.userid = c.userid), ");

        // Same selection for attribution 2 rows, with types 8 and 4 in place of 7 and 1.
        insertSqlBuilder.append("thirtyActiveAgainTable as ( " +
                        "select distinct a.createday, a.platform, a.country, a.tracker, a.deviceid, a.serverid, a.appid, a.logtime, a.siteid, a.placement, a.attribution, a.adid, a.channel, a.trackername, a.userid, " +
                        "case when "+returnDays +" > 0 && tinternal <= "+returnDays +" then 8 else 4 end as usertype from (select a.* from "
                        + "(select a.*, b.tinternal, row_number() over(partition by deviceid order by tinternal) as rn from "
                        + "(select * from baseTable where attribution = 2)a inner join "
                        + "(select userid, datediff('" + currentDay + "', max(dt)) as tinternal from dayuseractive where dt >= '"+tmpBeforeDay+"' and dt < '" + currentDay + "' and timezone = "+ timezone +" group by userid)b "
                        + "on a.userid = b.userid)a where rn=1)a "
                        + "inner join (select distinct userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + currentDay + "' and timezone = "+ timezone +" and platform = 0 and serverid = 0 and channel = '0')c "
                        + "on a.userid = c.userid),");

        // Lapsed users need a valid window start; otherwise the two lapsed CTEs are defined with
        // "1=2" so they return no rows but keep the same columns for the union.
        if(DateUtil.isOpenedDate(leastday)) {
            // Type 2, or 5 for attribution 2: users created before today with no activity since
            // leastday who are not already in the matching active table.
            insertSqlBuilder.append(" thirtyNoActiveTable as ( "
                            + " select distinct a.*, 2 as usertype from (select a.* from "
                            + "(select * from baseTable where attribution = 1)a inner join "
                            + "(select distinct userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + currentDay + "' and timezone = "+ timezone +" and platform = 0 and serverid = 0 and channel = '0')b "
                            + "on a.userid = b.userid)a "
                            + "left join "
                            + "(select distinct userid from dayuseractive where dt >= '" + leastday + "' and dt < '" + currentDay + "' and timezone = "+ timezone +")b on a.userid = b.userid "
                            + "left join "
                            + "(select distinct deviceid from thirtyActiveTable)c on a.deviceid = c.deviceid where b.userid is null and c.deviceid is null), "
                            + "thirtyNoActiveAgainTable as ( "
                            + " select distinct a.*, 5 as usertype from (select a.* from "
                            + "(select * from baseTable where attribution = 2)a inner join "
                            + "(select distinct userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + currentDay + "' and timezone = "+ timezone +" and platform = 0 and serverid = 0 and channel = '0')b "
                            + "on a.userid = b.userid)a "
                            + "left join "
                            + "(select distinct userid from dayuseractive where dt >= '" + leastday + "' and dt < '" + currentDay + "' and timezone = "+ timezone +")b on a.userid = b.userid "
                            + "left join "
                            + "(select distinct deviceid from thirtyActiveAgainTable)c on a.deviceid = c.deviceid where b.userid is null and c.deviceid is null),");
        }else{
            insertSqlBuilder.append(" thirtyNoActiveTable as (select *, 2 as usertype from baseTable where 1=2), " +
                            "thirtyNoActiveAgainTable as (select *, 3 as usertype from baseTable where 1=2)");
        }

        // Type 3: attribution 1 users created today and in neither the active nor the lapsed
        // table.
        insertSqlBuilder.append(" newUserTable as ( " +
                        "select distinct a.*, 3 as usertype from (select a.* from "
                        + "(select * from baseTable where attribution = 1)a inner join "
                        + "(select distinct userid from totalusercreate where dt = '" + currentDay + "' and timezone = "+ timezone +" and platform = 0 and serverid = 0 and channel = '0')b "
                        + "on a.userid = b.userid)a "
                        + "left join "
                        + "(select distinct deviceid from thirtyActiveTable)b on a.deviceid = b.deviceid "
                        + "left join "
                        + "(select distinct deviceid from thirtyNoActiveTable)c on a.deviceid = c.deviceid where b.deviceid is null and c.deviceid is null), ");

        // Type 6: the attribution 2 counterpart, excluded against the "Again" tables.
        insertSqlBuilder.append("newUserAgainTable as ( " +
                        "select distinct a.*, 6 as usertype from (select a.* from "
                        + "(select * from baseTable where attribution = 2)a inner join "
                        + "(select distinct userid from totalusercreate where dt = '" + currentDay + "' and timezone = "+ timezone +" and platform = 0 and serverid = 0 and channel = '0')b "
                        + "on a.userid = b.userid)a "
                        + "left join "
                        + "(select distinct deviceid from thirtyActiveAgainTable)b on a.deviceid = b.deviceid "
                        + "left join "
                        + "(select distinct deviceid from thirtyNoActiveAgainTable)c on a.deviceid = c.deviceid where b.deviceid is null and c.deviceid is null)");

        // usertype is placed between adid and channel to match the type table's columns. Rows with
        // attribution 4 fall into none of the CTEs and are not written.
        insertSqlBuilder.append(" select distinct createday, platform, country, tracker, deviceid, serverid, appid, logtime, siteid, placement, attribution, adid, \n" +
                        "usertype, channel, trackername from (select * from thirtyActiveTable union all select * from thirtyNoActiveTable union all select * from newUserTable union all select * from thirtyActiveAgainTable union all select * from thirtyNoActiveAgainTable "
                        + "union all select * from newUserAgainTable)a");

        statement.execute(insertSqlBuilder.toString());
    }

    /**
     * Turns a comma-separated channel list into an SQL IN list; for example "a,b" gives
     * "('a','b')". The last character is cut to drop the trailing comma. Callers pass only a
     * non-empty value.
     */
    private String getChannel(String project_channel) {
        String[] cArray = project_channel.split(",");
        StringBuilder inSQL = new StringBuilder();
        inSQL.append("(");
        for (String channel : cArray) {
            inSQL.append("'").append(channel).append("',");
        }
        return inSQL.substring(0, inSQL.length() - 1) + ")";
    }

    /**
     * Expects exactly three arguments, the day, the statement id and the timezone. With any other
     * count, or a day DateUtil.getDay rejects, it returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvNewMac().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
