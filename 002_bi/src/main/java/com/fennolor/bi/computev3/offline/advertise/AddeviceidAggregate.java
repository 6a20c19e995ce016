/*
 * Builds one day's partition of addeviceidaggregate for a given date and timezone, holding one
 * adid per deviceid plus a flag for reattribution rows. selectAndInsertMysql first resets the
 * partition from the 1970-01-01 seed partition, then runs three inserts in a fixed order:
 * activation and reattribution, then reinstall, then in-app events. Each insert skips devices
 * already stored in any partition from mOpenDate on, including rows written earlier in the same
 * run, so a device gets its row from the first source that has it. The channel filter built by
 * getChannel is applied only to the first insert, and main runs the job from three command-line
 * arguments.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * addeviceid聚合计算
 */

public class AddeviceidAggregate extends SQLBase {

    /**
     * Logs under the shared "calculate" category rather than a per-class logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Despite the name, every statement runs on the statement returned by
     * getBigDataStatement(statementId), and all results are written into addeviceidaggregate.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Created first so that the elapsed time logged at the end covers the whole run.
        TimeUtil timeUtil = new TimeUtil();
        Statement st = null;
        String yesterday = DateUtil.getFewDaysAgoString(day, -1);
        String tomorrow;
        long start, end;
        try {
            /**
             * 单时区按当天分区筛选数据源，
             * 否则根据所算日期的两端时间戳筛选分析数据源
             * */
            String subAql1;
            String subAql2;
            // When is_multi_timezone is "true" or time_zone is not "20", a day in the requested
            // timezone can cross date partitions. Rows are therefore taken from the neighbouring
            // dt partitions and bounded by eventtime between 00:00:00 and 23:59:59 of that day in
            // that timezone. Otherwise the single dt = day partition is enough.
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                tomorrow = DateUtil.getFewDaysAgoString(day, 1);
                start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                subAql1 = " d.dt >= '" + yesterday + "' and d.dt <= '" + tomorrow + "'" + " and d.eventtime >= " + start + " and d.eventtime <= " + end + " ";
                // subAql2 has only an upper bound, so event sources include all history up to the
                // end of the day; earlier activations can still decide a device's first adid.
                subAql2 = "dt <= '" + tomorrow + "' and eventtime <= " + end;
            } else {
                subAql1 = " d.dt = '" + day + "' ";
                subAql2 = " dt <= '" + day + "' ";
            }

            // Assigned inside try so that the finally block closes it even when a later step
            // fails.
            st = getBigDataStatement(statementId);

            //以初始分区的数据覆盖当天分区
            String addeviceidDisAggregateUpdate = "insert overwrite table addeviceidaggregate partition (dt='" + day +
                    "',timezone=" + timezone + ") select adid,deviceid,0 from addeviceidaggregate where dt = '" + "1970-01-01" +
                    "' and timezone = " + timezone;
            // Overwriting first makes a rerun for the same day and timezone start from the seed
            // rows, with reattributed forced to 0. Without it, the following "insert into" steps
            // would append duplicates.
            st.execute(addeviceidDisAggregateUpdate);

            //前后两天和当天时间戳范围
            yesterday = DateUtil.getFewDaysAgoString(day, -1);
            tomorrow = DateUtil.getFewDaysAgoString(day, 1);
            start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
            //激活具备的属性adid，deviceid
            String addeviceidAttrUpdate;
            // A non-empty project_channel restricts the activation and reattribution rows to those
            // channels; the reinstall and in-app steps below never apply it.
            if (project_channel != null && !project_channel.equals("")) {
                // 使用关联查询用于判断新增
                addeviceidAttrUpdate = "insert into table addeviceidaggregate partition(dt='" + day + "',timezone=" + timezone + ") " +
                        "select distinct a.adid, a.deviceid, 0 " +
                        "from " +
                            //每个deviceid按激活时间取首个adid
                            "(select d.deviceid, first_value(e.adid) over (partition by d.deviceid order by e.logtime)adid from " +
                                //激活时间+adid
                                "(select logtime, adid from adevent where " + subAql2 + ")e " +
                                //adid，deviceid映射
                                "inner join addeviceid d on e.adid = d.adid " +
                                //按计算日期筛选
                                "where " + subAql1 +
                                " and d.adid != ''" +
                                " and d.channel in " + getChannel(project_channel) + ") as a " +
                        //剔除已聚合过的deviceid
                        "left join " +
                        "(select distinct deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "')b " +
                        "on a.deviceid = b.deviceid " +
                        "where b.deviceid is null ";

                //新增adid重归因记录，不按时序取首个adid
                String addeviceidAttrUpdateReattr = "union " +
                        "select distinct a.adid, a.deviceid, 1 " +
                        "from " +
                        "(select distinct d.deviceid, e.adid from " +
                            "(select adid from adreattribution where " + subAql2 + ")e " +
                            "inner join addeviceid d on e.adid = d.adid " +
                        "where  " +
                            subAql1 +
                            " and d.adid != ''" +
                            " and d.channel in " + getChannel(project_channel) + ") as a " +
                        "left join (select distinct adid, deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "' and reattributed = 1)b " +
                        "on a.adid = b.adid and a.deviceid = b.deviceid " +
                        "where b.deviceid is null";
                // Hive's plain union removes duplicate rows across the activation part (flag 0)
                // and the reattribution part (flag 1). The reattribution part only excludes
                // adid/deviceid pairs already stored with reattributed = 1, so one device can hold
                // several flagged rows.
                addeviceidAttrUpdate = addeviceidAttrUpdate + addeviceidAttrUpdateReattr;
            } else {
                addeviceidAttrUpdate = "insert into table addeviceidaggregate partition(dt='" + day + "',timezone=" + timezone + ") " +
                        "select distinct a.adid, a.deviceid, 0 " +
                        "from " +
                        "(select d.deviceid, first_value(e.adid) over (partition by d.deviceid order by e.logtime)adid from " +
                                "(select logtime, adid from adevent where " + subAql2 + ")e " +
                                "inner join addeviceid d on e.adid = d.adid " +
                        "where " +
                                subAql1 +
                                " and d.adid != '') as a " +
                        "left join " +
                        "(select distinct deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "')b " +
                        "on a.deviceid = b.deviceid " +
                        "where b.deviceid is null ";

                //新增adid重归因记录，不按时序取首个adid
                String addeviceidAttrUpdateReattr = "union " +
                        "select distinct a.adid, a.deviceid, 1 " +
                        "from " +
                        "(select distinct d.deviceid, e.adid from (" +
                                "select adid from adreattribution where " + subAql2 + ")e " +
                        "inner join addeviceid d on e.adid = d.adid " +
                        "where " +
                                subAql1 +
                                " and d.adid != '') as a " +
                        "left join (select distinct adid, deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "' and reattributed = 1)b " +
                        "on a.adid = b.adid and a.deviceid = b.deviceid " +
                        "where b.deviceid is null";
                addeviceidAttrUpdate = addeviceidAttrUpdate + addeviceidAttrUpdateReattr;
            }
            // Must run before the reinstall and in-app steps. Their anti-joins read this
            // partition, so devices inserted here are not added again with another adid.
            st.execute(addeviceidAttrUpdate);
            //重装设备按首个激活adid新增记录，reattributed=0
            String addeviceidAddNewUpdate = "insert into table addeviceidaggregate partition (dt='" + day + "',timezone=" + timezone + ") " +
                    "select distinct a.adid, a.deviceid, 0 " +
                    "from " +
                    " (select c.deviceid, first_value(b.adid) over (partition by c.deviceid order by b.logtime) adid from" +
                        " (select logtime, deviceid, adid from reinstall where " + subAql2 + ")a " +
                        "inner join (select distinct logtime, adid, deviceid from adevent where " + subAql2 + ")b on a.deviceid = b.deviceid " +
                        "inner join (select distinct adid, deviceid from addeviceid d where " + subAql1 + " and d.adid != '')c on a.adid = c.adid)a " +
                    "left join " +
                    " (select distinct deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "' and reattributed = 0)b " +
                    "on a.deviceid = b.deviceid " +
                    "where b.deviceid is null";
            // For each device in the day's addeviceid rows whose reinstall adid matches, the
            // earliest adevent adid for the reinstalled deviceid is taken. It is inserted only if
            // no reattributed = 0 row for that device exists from mOpenDate on.
            st.execute(addeviceidAddNewUpdate);

            //由应用内事件补充尚未聚合的deviceid，reattributed=0
            String addeviceidAddNextNewUpdate = "insert into table addeviceidaggregate partition (dt='" + day + "',timezone=" + timezone + ") " +
                    "select distinct a.adid, a.deviceid, 0 " +
                    "from " +
                    " (select b.deviceid, first_value(a.adid) over (partition by b.deviceid order by a.logtime) adid from" +
                        " (select min(logtime) logtime, adid from inappevent d where " + subAql1 + " group by adid)a " +
                        "inner join (select distinct adid, deviceid from addeviceid d where " + subAql1 + " and d.adid != '')b on a.adid = b.adid)a " +
                    "left join " +
                    " (select distinct deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "' and reattributed = 0)b " +
                    "on a.deviceid = b.deviceid " +
                    "where b.deviceid is null";
            // Last fallback: a device's adid is the one whose first in-app event in the day is
            // earliest, for devices still without a flag-0 row.
            st.execute(addeviceidAddNextNewUpdate);

            // getTimeAndReset reports the time since timeUtil was created at the start of the
            // method.
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(st);
        }
    }

    /**
     * Turns a comma-separated list into a quoted SQL IN list: "a,b" becomes "('a','b')". The
     * caller passes only non-empty strings.
     */
    private String getChannel(String str) {
        String[] list = str.split(",");
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (String channel : list) {
            sb.append("'").append(channel).append("',");
        }
        // Drops the trailing comma left by the loop: "('a','b'," becomes "('a','b'".
        String channels = sb.substring(0, sb.length()-1);
        channels = channels + ")";
        return channels;
    }

    public static void main(String[] args) throws Exception {
        // Any other argument count does nothing. The arguments are the day, the statement id and
        // the timezone, in that order.
        if (args.length == 3) {
            // A day that DateUtil.getDay cannot parse ends the run quietly, without running any
            // SQL.
            if (DateUtil.getDay(args[0]) == null) {
                return;
            }
            new AddeviceidAggregate().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
