/*
 * Rebuilds, for one log date and time zone, the Hive partitions of re-attributed devices: devices
 * already recorded in ad_adv_totalmaccreate before logDate that match an ad event in the
 * attribution window. selectAndInsertMysql first builds the date filters. It then resets the
 * ad_adv_totalmaccreate_back partition and lets attributionAgain append matched devices to it.
 * Finally totalMacCreateByType runs twice to sort every device active on logDate into user types.
 * Each step reads partitions written by the step before it, and nothing is written when
 * attributionWindowPeriod is 0.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @PackName: com.fennolor.bi.compute_timezone.offline.advertise
 * @ClassName: AdvNewMacBack
 * @Description: 回捞新增设备
 **/
public class AdvNewMacBack extends SQLBase {

    /**
     * Logger named "calculate"; the other jobs in this package log under the same name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Builds two where-clauses, baseAttWhere for ad events of logDate itself and attWhere for the
     * window days before it. It then runs the reset, the re-attribution and both classifications
     * on one statement, which is closed in finally even when a query throws.
     */
    @Override
    public void selectAndInsertMysql(String logDate, String bigDataConnection, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", logDate, bigDataConnection, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bigDataStatement = null;
        String attWhere = "";
        String tableColumnList = "null, platform, country, tracker, deviceid, serverid, appid";
        try {
            bigDataStatement = getBigDataStatement(bigDataConnection);
            String baseAttWhere;

            // When is_multi_timezone is "true" or time_zone is not "20", dt partitions are not
            // taken to match the local day. The scan widens to the partitions at offsets -1 and +1
            // of logDate, and the eventtime bounds keep only events from 00:00:00 to 23:59:59 of
            // logDate in timeZone.
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                String minDay = DateUtil.getFewDaysAgoString(logDate, -1);
                String maxDay = DateUtil.getFewDaysAgoString(logDate, 1);
                long start = TimeUtil.strToTimestamp(logDate + " 00:00:00", timeZone);
                long end = TimeUtil.strToTimestamp(logDate + " 23:59:59", timeZone);
                baseAttWhere = " dt >= '" + minDay + "' and dt <= '" + maxDay + "'" + " and eventtime >= " + start + " and eventtime <= " + end;

                if (attributionWindowPeriod != 0) {
                    minDay = DateUtil.getFewDaysAgoString(logDate, -attributionWindowPeriod);
                    maxDay = DateUtil.getFewDaysAgoString(logDate, -1);
                    // Example with attributionWindowPeriod 7: dt runs from offset -7 to logDate,
                    // and eventtime from the start of the offset -6 day to the end of the offset
                    // -1 day. That covers the six local days before logDate; logDate's own events
                    // are left to baseAttWhere.
                    start = TimeUtil.strToTimestamp(DateUtil.getFewDaysAgoString(logDate, -attributionWindowPeriod + 1) + " 00:00:00", timeZone);
                    end = TimeUtil.strToTimestamp(maxDay + " 23:59:59", timeZone);
                    attWhere = " dt >= '" + minDay + "' and dt <= '" + logDate + "'" + " and eventtime >= " + start + " and eventtime <= " + end;
                }
            } else {
                // Here the dt partition alone selects the day, so no eventtime bounds are added.
                baseAttWhere = " dt = '" + logDate + "' ";
                if (attributionWindowPeriod != 0) {
                    // Same window as the other branch, without eventtime: for period 7, dt runs
                    // from offset -6 to offset -1.
                    String minDay = DateUtil.getFewDaysAgoString(logDate, -attributionWindowPeriod + 1);
                    String maxDay = DateUtil.getFewDaysAgoString(logDate, -1);
                    attWhere = " dt >= '" + minDay + "' and dt <= '" + maxDay + "'";
                }
            }
            // attWhere is only filled when the period is non-zero, and this guard ensures the
            // second attributionAgain statement is only built when it has been.
            if (attributionWindowPeriod != 0) {
                // insert overwrite empties the logDate partition and reseeds it with the rows of
                // the 1970-01-01 partition. Reruns of the same day therefore start from that seed
                // instead of adding to earlier output.
                bigDataStatement.execute("insert overwrite table ad_adv_totalmaccreate_back partition (dt='" + logDate + "', timezone="
                        + timeZone + ")" + "  select " + tableColumnList + " from ad_adv_totalmaccreate_back where dt = '"
                        + "1970-01-01" + "' and timezone = " + timeZone);
                // Must follow the reset and precede totalMacCreateByType, which reads this
                // partition as attribution 2.
                attributionAgain(bigDataStatement, logDate, timeZone, baseAttWhere, attWhere);
                // activeday 30 with beforeDay null gives the plain active, inactive and new split.
                // The next call with 14 writes partition 1430 and also separates users seen within
                // the last 14 days.
                totalMacCreateByType(bigDataStatement, logDate, timeZone, 30, null);
                totalMacCreateByType(bigDataStatement, logDate, timeZone, 30, 14);

            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(bigDataStatement);
        }
    }

    /**
     * 回捞新增设备
     *
     * @param bigDataStatement 大数据连接
     * @param logDate          日期
     * @param timeZone         时区
     * @param baseAttWhere     当日广告事件过滤条件
     * @param attWhere         归因窗口期内广告事件过滤条件
     * @throws Exception
     */
    public void attributionAgain(Statement bigDataStatement, String logDate, String timeZone, String baseAttWhere, String attWhere) throws Exception {
        // First pass: take each adid's latest ad event of logDate. Map the adid to a device
        // through adadiddayaggregate from logDate to offset +attributionWindowPeriod, using each
        // device's earliest-dated adid. Keep only devices that ad_adv_totalmaccreate lists from
        // mOpenDate to the day before logDate and that appear in dayuseractive on logDate;
        // serverid comes from their last login that day, or -1 when null.
        bigDataStatement.execute("insert into table ad_adv_totalmaccreate_back partition(dt='" + logDate + "', timezone=" + timeZone
                + ") with adeventdata as (select distinct platform, country, tracker, appid, b.deviceid from" +
                " (select * from (select platform, country, tracker, appid, adid, row_number() over (partition by adid order by eventtime desc) as rn from adevent where"
                + baseAttWhere + ")a where rn=1) a " +
                "inner join (select distinct adid, deviceid from (select deviceid, first_value(adid) over (partition by deviceid order by dt) as adid from adadiddayaggregate" +
                " where dt >= '" + logDate + "' and dt <= '" + DateUtil.getFewDaysAgoString(logDate, attributionWindowPeriod) + "' and timezone = " + timeZone
                + ")a)b on a.adid = b.adid) "
                + "select distinct NULL, a.platform, a.country, a.tracker, a.deviceid, ifnull(c.serverid, -1), a.appid from " +
                "(select * from adeventdata)a  " +
                "inner join (select * from ad_adv_totalmaccreate where dt >= '" + mOpenDate + "' and dt < '" + logDate + "' and timezone = " + timeZone + ")b on a.deviceid = b.deviceid " +
                "inner join (select * from (select logtime, deviceid, serverid, row_number() over (partition by deviceid order by logtime desc) as rn from dayuseractive " +
                "where dt = '" + logDate + "' and timezone = " + timeZone + ")a where rn = 1)c on a.deviceid = c.deviceid");
        // Second pass does the same per window day, joining events and adid rows on equal dt and
        // taking each device's latest-dated adid. A device qualifies only if its
        // ad_adv_totalmaccreate row predates the event day and no ad_adv_totalmaccreate_back row
        // is dated on or after it. That range reaches logDate, so the rows the first pass just
        // wrote also exclude a device, which makes the order of the two statements matter.
        bigDataStatement.execute("insert into table ad_adv_totalmaccreate_back partition(dt='" + logDate + "', timezone=" + timeZone
                + ") with adeventdata as (select distinct a.dt, platform, country, tracker, appid, b.deviceid from" +
                " (select * from (select dt, platform, country, tracker, appid, adid, row_number() over (partition by dt, adid order by eventtime desc) as rn from adevent where"
                + attWhere + " )a where rn=1) a " +
                "inner join (select distinct dt, adid, deviceid from (select dt, deviceid, first_value(adid) over (partition by deviceid order by dt desc) as adid from adadiddayaggregate" +
                " where dt >= '" + DateUtil.getFewDaysAgoString(logDate, -attributionWindowPeriod) + "' and dt <= '" + logDate + "' and timezone = " + timeZone
                + ")a)b on a.adid = b.adid and a.dt = b.dt) "
                + "select distinct NULL, a.platform, a.country, a.tracker, a.deviceid, ifnull(c.serverid, -1), a.appid from " +
                "(select distinct a.* from " +
                "(select a.* from (select * from adeventdata)a  " +
                "inner join (select * from ad_adv_totalmaccreate where dt >= '" + mOpenDate + "' and dt < '" + logDate + "' and timezone = " + timeZone + ")b on a.deviceid = b.deviceid and b.dt < a.dt)a " +
                "left join (select * from ad_adv_totalmaccreate_back where dt >= '" + mOpenDate + "' and dt <= '" + logDate + "' and timezone = " + timeZone + ")b on a.deviceid = b.deviceid and b.dt >= a.dt " +
                "where b.deviceid is null)a " +
                "inner join (select * from (select logtime, deviceid, serverid, row_number() over (partition by deviceid order by logtime desc) as rn from dayuseractive " +
                "where dt = '" + logDate + "' and timezone = " + timeZone + ")a where rn = 1)c on a.deviceid = c.deviceid");


    }

    /**
     * Writes one activeday partition classifying each device active on logDate. baseTable tags
     * devices from ad_adv_totalmaccreate as attribution 1 and from ad_adv_totalmaccreate_back as
     * 2, joined to their users in dayuseractive that day. Attribution 1 then yields types 1, 2, 3
     * or 7, and attribution 2 yields 4, 5, 6 or 8.
     */
    public void totalMacCreateByType(Statement bigDataStatement, String logDate, String timeZone, Integer activeDay, Integer beforeDay) throws Exception {
        // Both dates start at offset -activeDay of logDate. startDate keeps that value for the
        // active tables, while minDay falls back to mOpenDate when DateUtil.isOpenedDate rejects
        // it.
        String minDay = DateUtil.getFewDaysAgoString(logDate, -activeDay);
        String startDate = minDay;
        if (!DateUtil.isOpenedDate(minDay)) {
            minDay = mOpenDate;
        }
        StringBuilder sql = new StringBuilder();
        // Partition key is activeDay alone when beforeDay is null, else the two numbers as text
        // joined: 14 and 30 give 1430.
        sql.append("insert overwrite table ad_adv_totalmaccreate_type partition (dt='" + logDate + "', timezone=" + timeZone + ", activeday = " + (beforeDay != null ? beforeDay + "" + activeDay : activeDay) + ")");
        sql.append("with baseTable as ( " +
                "select distinct a.*, b.userid from (" +
                "select distinct createday, platform, country, tracker, deviceid, serverid, appid, 1 as attribution from ad_adv_totalmaccreate where dt = '" + logDate + "' and timezone = " + timeZone + " " +
                "union all " +
                "select distinct createday, platform, country, tracker, deviceid, serverid, appid, 2 as attribution from ad_adv_totalmaccreate_back where dt = '" + logDate + "' and timezone = " + timeZone + ")a " +
                "inner join (select distinct deviceid, userid from dayuseractive where dt = '" + logDate + "' and timezone = " + timeZone + ")b on a.deviceid = b.deviceid), ");
        // Active users are registered in totalusercreate before logDate and logged in
        // dayuseractive between startDate and the day before. tinternal is the day gap from their
        // last such login to logDate, and rn=1 keeps each device's smallest gap. With beforeDay
        // 14, a gap of 3 gives 7 and a gap of 20 gives 1; with beforeDay null the text reads "null
        // > 0", which never holds, so every row gets 1.
        sql.append("thirtyActiveTable as ( " +
                "select distinct a.createday, a.platform, a.country, a.tracker, a.deviceid, a.serverid, a.appid, a.attribution, a.userid, " +
                "case when " + beforeDay + " > 0 and tinternal <= " + beforeDay + " then 7 else 1 end as usertype " +
                "from (" +
                "select a.* from " +
                "(select a.*, b.tinternal, row_number() over(partition by deviceid order by tinternal) as rn from " +
                "(select * from baseTable where attribution = 1)a " +
                "inner join (select userid, datediff('" + logDate + "', max(dt)) as tinternal from dayuseractive " +
                "where dt >= '" + startDate + "' and dt < '" + logDate + "' and timezone = " + timeZone + " " +
                "group by userid)b on a.userid = b.userid)a where rn=1)a " +
                "inner join (select distinct userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + logDate + "' and timezone = " + timeZone + " and platform = 0 and serverid = 0 and channel = '0')c on a.userid = c.userid), ");
        // Same selection for attribution 2 rows, giving 8 for a gap within beforeDay and 4
        // otherwise.
        sql.append("thirtyActiveAgainTable as ( " +
                "select distinct a.createday, a.platform, a.country, a.tracker, a.deviceid, a.serverid, a.appid, a.attribution, a.userid, " +
                "case when " + beforeDay + " > 0 && tinternal <= " + beforeDay + " then 8 else 4 end as usertype " +
                "from (" +
                "select a.* from " +
                "(select a.*, b.tinternal, row_number() over(partition by deviceid order by tinternal) as rn from " +
                "(select * from baseTable where attribution = 2)a " +
                "inner join (select userid, datediff('" + logDate + "', max(dt)) as tinternal from dayuseractive " +
                "where dt >= '" + startDate + "' and dt < '" + logDate + "' and timezone = " + timeZone + " " +
                "group by userid)b on a.userid = b.userid)a where rn=1)a " +
                "inner join (select distinct userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + logDate + "' and timezone = " + timeZone + " and platform = 0 and serverid = 0 and channel = '0')c on a.userid = c.userid), ");
        // Inactive users are registered before logDate and absent from dayuseractive since minDay.
        // The left join to the matching active table keeps a device out of both classes at once.
        if (DateUtil.isOpenedDate(minDay)) {
            sql.append("thirtyNoActiveTable as ( " +
                    "select distinct a.*, 2 as usertype from" +
                    " (select a.* from (select * from baseTable where attribution = 1)a " +
                    "inner join (select distinct userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + logDate + "' and timezone = " + timeZone + " and platform = 0 and serverid = 0 and channel = '0')b on a.userid = b.userid)a " +
                    "left join (select distinct userid from dayuseractive where dt >= '" + minDay + "' and dt < '" + logDate + "' and timezone = " + timeZone + ")b on a.userid = b.userid " +
                    "left join (select distinct deviceid from thirtyActiveTable)c on a.deviceid = c.deviceid " +
                    "where b.userid is null and c.deviceid is null), ");
            sql.append("thirtyNoActiveAgainTable as ( " +
                    "select distinct a.*, 5 as usertype from" +
                    " (select a.* from (select * from baseTable where attribution = 2)a " +
                    "inner join (select distinct userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + logDate + "' and timezone = " + timeZone + " and platform = 0 and serverid = 0 and channel = '0')b on a.userid = b.userid)a " +
                    "left join (select distinct userid from dayuseractive where dt >= '" + minDay + "' and dt < '" + logDate + "' and timezone = " + timeZone + ")b on a.userid = b.userid " +
                    "left join (select distinct deviceid from thirtyActiveAgainTable)c on a.deviceid = c.deviceid " +
                    "where b.userid is null and c.deviceid is null), ");
        } else {
            // When minDay fails isOpenedDate, both inactive tables keep the baseTable columns but
            // 1=2 leaves them empty. The later joins and the union still run and simply get no
            // rows from them.
            sql.append("thirtyNoActiveTable as (select *, 2 as usertype from baseTable where 1=2), ");
            sql.append("thirtyNoActiveAgainTable as (select *, 3 as usertype from baseTable where 1=2), ");
        }
        // New users were registered on logDate itself and are kept only when not already in the
        // active or inactive table of the same attribution.
        sql.append("newUserTable as ( " +
                "select distinct a.*, 3 as usertype from" +
                " (select a.* from (select * from baseTable where attribution = 1)a " +
                "inner join (select distinct userid from totalusercreate where dt = '" + logDate + "' and timezone = " + timeZone + " and platform = 0 and serverid = 0 and channel = '0')b on a.userid = b.userid)a " +
                "left join (select distinct deviceid from thirtyActiveTable)b on a.deviceid = b.deviceid " +
                "left join (select distinct deviceid from thirtyNoActiveTable)c on a.deviceid = c.deviceid " +
                "where b.deviceid is null and c.deviceid is null), ");
        sql.append("newUserAgainTable as ( " +
                "select distinct a.*, 6 as usertype from" +
                " (select a.* from (select * from baseTable where attribution = 2)a " +
                "inner join (select distinct userid from totalusercreate where dt = '" + logDate + "' and timezone = " + timeZone + " and platform = 0 and serverid = 0 and channel = '0')b on a.userid = b.userid)a " +
                "left join (select distinct deviceid from thirtyActiveAgainTable)b on a.deviceid = b.deviceid " +
                "left join (select distinct deviceid from thirtyNoActiveAgainTable)c on a.deviceid = c.deviceid " +
                "where b.deviceid is null and c.deviceid is null) ");
        // The empty string literals pad each row to the target table's column count, and distinct
        // drops identical rows coming from different tables.
        sql.append("select distinct createday, platform, country, tracker, deviceid, serverid, appid, usertype, '', '', '', '', '' from " +
                "(select * from thirtyActiveTable union all " +
                "select * from thirtyNoActiveTable union all " +
                "select * from newUserTable union all " +
                "select * from thirtyActiveAgainTable union all " +
                "select * from thirtyNoActiveAgainTable union all " +
                "select * from newUserAgainTable)a");

        bigDataStatement.execute(sql.toString());

    }

    /**
     * Entry point taking logDate, connection id and time zone. With another argument count, or a
     * date DateUtil.getDay returns null for, it returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvNewMacBack().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
