package com.fennolor.bi.computev2.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Realtime device-level remain: joins day's active devices with device installs from mOpenDate to
 * day, grouped by install date, read from the realtime views.
 */
public class RealtimeAdvDeviceCreateRemain extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        Statement statement = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;
        try {
            // The all-zero device id is excluded because it would otherwise match every install
            // that carries it. The upsert makes reruns idempotent per dt and timezone.
            bigDataStatement = getBigDataStatement("3");
            //设备维度 写入 ad_adv_device_newremain_tracker_kudu
            bigDataStatement.execute("upsert into ad_adv_device_newremain_tracker_kudu (dt, timezone, createdate, platform, country, tracker, remainnum, serverid, appid, siteid, placement)" +
                    " select '" + day + "', " + timezone + ", b.dt, ifnull(cast(platform as string),'') platform, country, tracker, count(distinct b.deviceid) remainnum, serverid, appid, siteid, placement " +
                    "from (select distinct deviceid from dayuseractive_view where dt = '" + day + "' and timezone = " + timezone + " and deviceid != '00000000-0000-0000-0000-000000000000')a " +
                    "inner join " +
                    "(select distinct dt, platform, country, tracker, deviceid, serverid, appid, siteid, placement from ad_adv_totalmaccreate_view where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " + timezone + ")b on a.deviceid = b.deviceid " +
                    "group by b.dt, platform, country, tracker, serverid, appid, siteid, placement");

            // A device active on day counts once in each install dt it has in the range. A device
            // with two create dates is counted under both. A null platform is written as an empty
            // string.
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(statement, bigDataStatement, rs);
        }
    }

    /**
     * Runs only with exactly three arguments and a parseable date. Otherwise it exits silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealtimeAdvDeviceCreateRemain().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
