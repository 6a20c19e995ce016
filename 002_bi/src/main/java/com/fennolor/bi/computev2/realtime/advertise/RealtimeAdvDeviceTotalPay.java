/*
 * Computes, for one day and one timezone, the payment total and payment count of each install
 * cohort and attribution combination, and writes them to ad_adv_device_totalpay_tracker_kudu. It
 * does this in a single upsert-select that runs on the big-data connection. The method first
 * builds a time filter for addcash_view and then places it in all three unioned branches, so every
 * branch counts the same payment window. No rows come back into Java. main is the entry point and
 * passes the day, statement id and timezone straight through.
 */
package com.fennolor.bi.computev2.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upserts one day/timezone of ad_adv_device_totalpay_tracker_kudu with payments made on dt, read
 * from the realtime views.
 * The second column tags the source: 0 is created devices, 1 is the latest back attribution, 2 is
 * created devices that never came back.
 */
public class RealtimeAdvDeviceTotalPay extends SQLBase {

    /**
     * Named logger "calculate", used by every job in this package, so their start and end lines
     * and elapsed times go to one log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();

        Statement mysqlStatement = null;
        Statement statement = null;

        ResultSet rs = null;

        try {

            String timeFilter;
            // A local day can span two dt partitions in multi-timezone mode, or when the
            // configured zone is not "20". In that case dt is widened to the partitions at offsets
            // -1 and +1 from dt, and eventtime then cuts the rows down to the local day. In
            // single-zone mode with zone "20", the partition alone selects the day.
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                String dt_before = DateUtil.getFewDaysAgoString(dt, -1);
                String dt_after = DateUtil.getFewDaysAgoString(dt, 1);
                // Both bounds are inclusive and come from the same day string in the requested
                // timezone. The window therefore runs from the first second to the last second of
                // that local day.
                long stime = TimeUtil.strToTimestamp(dt + " 00:00:00", timezone);
                long etime = TimeUtil.strToTimestamp(dt + " 23:59:59", timezone);
                timeFilter = " dt >= '" + dt_before + "' and dt <= '" + dt_after + "' "
                        + "and eventtime >= " + stime + " and eventtime <= " + etime + " ";
            } else {
                timeFilter = " dt = '" + dt + "' ";
            }

            // The statement id is fixed at "3". In this method the statementId argument is only
            // logged.
            statement = getBigDataStatement("3");
            // upsert makes a rerun replace the day's rows. Cohorts reach back to
            // mOpenDate. Branch 1 groups payments by device and serverid, while branches 0 and 2
            // group by device only and take serverid from the create record. union also drops rows
            // that are exact duplicates.
            statement.execute("upsert into ad_adv_device_totalpay_tracker_kudu (dt, timezone, createdate, platform, country, tracker, tp, paytype, nums, serverid, appid, siteid, placement) "
                    + "select '" + dt + "', " + timezone + ", createdate, ifnull(cast(platform as string),'') platform, country, tracker, sum(tp) as tp, 0, sum(nums) as nums, serverid, appid, siteid, placement from ("
                    + "select deviceid, sum(cashadd) as tp, count(distinct logid) as nums from addcash_view where "
                    + " " + timeFilter
                    + " group by deviceid ) a "
                    + "inner join ("
                    + "select distinct dt as createdate, platform, country, tracker, appid, siteid, placement, deviceid ,serverid from ad_adv_totalmaccreate_view where dt >= '" + mOpenDate + "' and dt <= '"
                    + dt + "' and timezone = " + timezone + ")b on b.deviceid = a.deviceid "
                    + "group by createdate, platform, country, tracker, serverid, appid, siteid, placement "

                    + "union "

                    + "select '" + dt + "', " + timezone + ", createdate, ifnull(cast(platform as string),'') platform, country, tracker, sum(tp) as tp, 1, sum(nums) as nums, serverid, appid, siteid, placement from ("
                    + "select deviceid, sum(cashadd) as tp, count(distinct logid) as nums,serverid from addcash_view where "
                    + timeFilter
                    + " group by deviceid,serverid ) a "
                    + "inner join ("
                    + "select dt as createdate, platform, country, tracker, appid, siteid, placement, deviceid, row_number() over (partition by deviceid order by dt desc) as rn from ad_adv_totalmacback "
                    + "where dt >= '" + mOpenDate + "' and dt <= '" + dt + "' and timezone = " + timezone + ")b on b.deviceid = a.deviceid "
                    + "where rn = 1 "
                    + "group by createdate, platform, country, tracker, serverid, appid, siteid, placement "

                    + "union "

                    + "select '" + dt + "', " + timezone + ", createdate, ifnull(cast(platform as string),'') platform, country, tracker, sum(tp) as tp, 2, sum(nums) as nums, serverid, appid, siteid, placement from ("
                    + "select deviceid, sum(cashadd) as tp, count(distinct logid) as nums  from addcash_view where "
                    + timeFilter
                    + " group by deviceid ) a "
                    + "inner join ("
                    + "select distinct dt as createdate, platform, country, tracker, appid, siteid, placement, deviceid ,serverid from ad_adv_totalmaccreate_view where dt >= '" + mOpenDate + "' and dt <= '"
                    + dt + "' and timezone = " + timezone + ")b on b.deviceid = a.deviceid "
                    + "left join ("
                    + "select deviceid from ad_adv_totalmacback where dt >= '" + mOpenDate + "' and dt <= '"
                    + dt + "' and timezone = " + timezone + ")c on c.deviceid = a.deviceid "
                    + "where c.deviceid is null "
                    + "group by createdate, platform, country, tracker, serverid, appid, siteid, placement");

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

        } finally {
            // Closes the statement opened above along with the other two references.
            closeAllConnection(mysqlStatement, statement, rs);
        }

    }

    /**
     * Runs only when there are exactly three arguments and the first one parses as a day through
     * DateUtil.getDay. Otherwise it returns and does nothing.
     */
    public static void main(String[] args) throws Exception {

        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealtimeAdvDeviceTotalPay().selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }

}
