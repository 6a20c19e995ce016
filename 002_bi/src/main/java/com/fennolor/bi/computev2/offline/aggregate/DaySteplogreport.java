/*
 * Rebuilds the daily step-log report for each day in a window that ends at the given date.
 * selectAndInsertMysql turns the inherited client_days setting into a number of days and calls
 * doCompute once per day, oldest first. doCompute builds one insert-overwrite statement over
 * steplogreport and deviceactive and runs it on the big-data connection chosen by the statement
 * id. Each run replaces its (dt, timezone) partition, so computing a day again replaces its rows
 * instead of adding to them.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaySteplogreport extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String sid, String time_zone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, sid, time_zone);
        TimeUtil timeUtil = new TimeUtil();

        // client_days must parse as an int, or NumberFormatException is thrown before any query
        // runs. With "3" the offsets are -2, -1 and 0, so the days are two days before dt, the day
        // before, and dt itself; -1 means the previous day, as the lastday bound below shows. A
        // value of "0" or less runs no day.
        int intervalDays = Integer.parseInt(client_days);
        for (int index = 1 - intervalDays; index <= 0; index++) {
            String day = DateUtil.getFewDaysAgoString(dt, index);
            doCompute(day, sid, time_zone);
        }

        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    }

    public void doCompute(String day, String sid, String timezone) throws Exception {
        ResultSet rs = null;
        Statement statement = null;
        // A day before the open date builds no query and leaves its partition untouched.
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            String logtime_string_1 = " logtime ";
            String logtime_string_2 = " dt = '" + day + "' ";
            // the configured time_zone field decides whether logtime can be used directly
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                // A local day can span two stored dt partitions, so the filter reads dt-1 through
                // dt+1 and then keeps only eventtime between the local start and end of the day.
                // logtime is rebuilt from eventtime shifted by the timezone hours; for example,
                // timezone "8" adds 8 hours to the formatted unix time.
                String lastday = DateUtil.getFewDaysAgoString(day, -1);
                String nextday = DateUtil.getFewDaysAgoString(day, 1);
                long starttime = TimeUtil.strToTimestamp(day + " " + "00:00:00", timezone);
                long endtime = TimeUtil.strToTimestamp(day + " " + "23:59:59", timezone);
                logtime_string_1 = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) as logtime ";
                logtime_string_2 = " dt >= '" + lastday + "' and dt <= '" + nextday + "' and eventtime >= " + starttime + " and eventtime <= " + endtime + " ";
            }

            statement = getBigDataStatement(sid);
            // Rows from both tables are grouped on all nine dimension columns, keeping the
            // earliest logtime and the number of distinct logids in each group.
            String sql = "insert overwrite table daysteplogreport partition (dt='" + day + "', timezone=" + timezone + ") select min(logtime) as logtime, serverid, platform, channel, deviceid, userid, roleid, stepcode, devicemodel, clientip, count(distinct logid) from "
                    + " (select " + logtime_string_1 + ", serverid, platform, channel, deviceid, userid, roleid, stepcode, devicemodel, clientip, logid from steplogreport where " + logtime_string_2
                    + " union all select " + logtime_string_1 + ", serverid, platform, channel, deviceid, userid, roleid, stepcode, devicemodel,clientip, logid from deviceactive where " + logtime_string_2 + " )as A group by "
                    + "serverid, platform, channel, deviceid, userid, roleid, stepcode, devicemodel, clientip";
            // Before grouping, each deviceid is swapped for realdeviceid.realdeviceid when a row
            // with a matching nowdeviceid exists, and kept otherwise, so devices that share a real
            // id fall into the same group.
            if (computeWithRealdeviceid) {
                sql = "insert overwrite table daysteplogreport partition (dt='" + day + "', timezone=" + timezone + ") select min(logtime) as logtime, serverid, platform, channel, deviceid, userid, roleid, stepcode, devicemodel, clientip, count(distinct logid) from "
                        + "(select a.logtime, a.serverid, a.platform, a.channel, ifnull(b.realdeviceid, a.deviceid) as deviceid, a.userid, a.roleid, a.stepcode, a.devicemodel, a.clientip, a.logid from "
                        + "(select " + logtime_string_1 + ", serverid, platform, channel, deviceid, userid, roleid, stepcode, devicemodel, clientip, logid from steplogreport where " + logtime_string_2
                        + " union all select " + logtime_string_1 + ", serverid, platform, channel, deviceid, userid, roleid, stepcode, devicemodel,clientip, logid from deviceactive where " + logtime_string_2 + " )as a left join "
                        + "(select * from realdeviceid)b on a.deviceid = b.nowdeviceid)a group by serverid, platform, channel, deviceid, userid, roleid, stepcode, devicemodel, clientip";
            }
            statement.execute(sql);
        } finally {
            closeAllConnection(null, statement, rs);
        }
    }

    /**
     * Runs only with exactly three arguments whose first parses as a day; in any other case it
     * returns without running anything or logging.
     */
    public static void main(String[] args) throws Exception {
        // args should be like this:
        // args0:   date string
        // args1:   statementid to get connection to Impala
        // args2:   daily timezone from impala server
        if (args.length ==3 && DateUtil.getDay(args[0]) != null) {
            DaySteplogreport dayServstat = new DaySteplogreport();
            dayServstat.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
