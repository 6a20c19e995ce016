/*
 * Builds, for one day and timezone, a partition of totalrolecurrencyconsume that holds each role's
 * running total of currency spent per currency type. It does this by merging the day's currency
 * spending into the dayBeforeLast partition. selectAndInsertMysql picks the day's event filter,
 * then runs six statements in a fixed order on one big-data statement. The first is an overwrite
 * seeded from roles created in the window; four appends then update or copy the earlier
 * partition's rows; a last append adds spending by roles not yet in the partition.
 */
package com.fennolor.bi.computev3.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalRoleCurrencyConsume extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String gSparkSessionKey, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, gSparkSessionKey, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        Statement statement = null;
        ResultSet resultSet = null;

        // The partition whose rows are carried forward and merged; it is also the lower dt bound
        // of the multi-timezone window.
        String dayBeforeLast = DateUtil.getFewDaysAgoString(day, -1);

        try {
            String strLastTime;
            String where;

            // When is_multi_timezone is the string "true", a local day can span neighbouring dt
            // partitions, so dt values from dayBeforeLast to dayAfterToday are scanned and rows
            // are cut to eventtime between local 00:00:00 and 23:59:59 in timeZone; lasttime is
            // then the newest eventtime shifted by timeZone hours. Otherwise dt = day alone
            // selects the rows and lasttime is the newest logtime.
            if (is_multi_timezone.equals("true")) {
                String dayAfterToday = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
                strLastTime = " max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timeZone + ") as String)) as lasttime ";
                where = " dt >= '" + dayBeforeLast + "' and dt <= '" + dayAfterToday + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else {
                strLastTime = " max(logtime) as lasttime ";
                where = " dt = '" + day + "' ";
            }

            statement = getBigDataStatement(gSparkSessionKey);
            // The overwrite clears the partition, so a rerun starts fresh and every later
            // statement appends. Each role created in the window gets one row per currency it
            // spent, summing only negative changenum, so wholeconsume is zero or below: changes of
            // -10 and -5 give -15. A role that spent nothing gets one placeholder row with
            // currencytype -999, wholeconsume 0 and lasttime equal to its creation logtime.
            String sqlInit = "insert overwrite table totalrolecurrencyconsume partition(dt='" + day + "',timezone=" + timeZone + ")" +
                    " select a.logtime,IFNULL(b.lasttime,a.logtime),a.userid,a.roleid,a.serverid,a.platform,a.channel,IFNULL(b.currencytype,-999),IFNULL(b.wholeconsume,0) from" +
                    " (select logtime,userid,roleid,serverid,platform,channel from rolecreate where " + where + ") as a" +
                    " left join (select " + strLastTime + ",userid,roleid,currencytype,sum(changenum) as wholeconsume from currency where " + where + " and changenum < 0 group by userid,roleid,currencytype) as b" +
                    " on a.userid = b.userid and a.roleid = b.roleid";
            statement.execute(sqlInit);

            // Covers earlier rows with a real currency type whose role spent that currency again
            // in the window. The totals add up, e.g. -15 plus -5 gives -20. createtime is kept,
            // while lasttime, server, platform and channel come from the window. The not-null
            // filter makes the left join act as an inner match.
            String sqlRoleCreateToday =
                    "insert into table totalrolecurrencyconsume partition(dt='" + day + "',timezone=" + timeZone + ")" +
                            " select a.createtime,b.lasttime,a.userid,a.roleid,b.serverid,b.platform,b.channel,a.currencytype,(a.wholeconsume + b.wholeconsume) as wholeconsume from" +
                            " (select createtime,userid,roleid,currencytype,wholeconsume from totalrolecurrencyconsume where dt = '" + dayBeforeLast + "' and timezone = " + timeZone + ") as a" +
                            " left join (select " + strLastTime + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel,currencytype,sum(changenum) as wholeconsume from currency where " + where + " and changenum < 0 group by userid,roleid,currencytype) as b" +
                            " on a.userid = b.userid and a.roleid = b.roleid and a.currencytype = b.currencytype" +
                            " where b.lasttime is not null and a.currencytype != -999";
            statement.execute(sqlRoleCreateToday);

            // Earlier -999 placeholders whose role spent anything in the window are matched on
            // user and role only, so one placeholder becomes one row per currency spent, taking
            // the window's type and sum as they are because the placeholder held 0.
            String sqlRoleCreateTodayAllCurrency =
                    "insert into table totalrolecurrencyconsume partition(dt='" + day + "',timezone=" + timeZone + ")" +
                            " select a.createtime,b.lasttime,a.userid,a.roleid,b.serverid,b.platform,b.channel,b.currencytype,b.wholeconsume from" +
                            " (select createtime,userid,roleid,currencytype,wholeconsume from totalrolecurrencyconsume where dt = '" + dayBeforeLast + "' and timezone = " + timeZone + ") as a" +
                            " left join (select " + strLastTime + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel,currencytype,sum(changenum) as wholeconsume from currency where " + where + " and changenum < 0 group by userid,roleid,currencytype) as b" +
                            " on a.userid = b.userid and a.roleid = b.roleid" +
                            " where b.lasttime is not null and a.currencytype = -999";
            statement.execute(sqlRoleCreateTodayAllCurrency);

            // Earlier real-currency rows with no spending of that currency in the window are
            // copied unchanged.
            String sqlRoleCreateYesterday =
                    "insert into table totalrolecurrencyconsume partition(dt='" + day + "',timezone=" + timeZone + ")" +
                            " select a.createtime,a.updatetime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.currencytype,a.wholeconsume from" +
                            " (select createtime,updatetime,userid,roleid,serverid,platform,channel,currencytype,wholeconsume from totalrolecurrencyconsume where dt = '" + dayBeforeLast + "' and timezone = " + timeZone + ") as a" +
                            " left join (select " + strLastTime + ",userid,roleid,currencytype,sum(changenum) as wholeconsume from currency where " + where + " and changenum < 0 group by userid,roleid,currencytype) as b" +
                            " on a.userid = b.userid and a.roleid = b.roleid and a.currencytype = b.currencytype" +
                            " where b.lasttime is null and a.currencytype != -999";
            statement.execute(sqlRoleCreateYesterday);

            // Earlier placeholders whose role spent nothing in the window stay as placeholders.
            String sqlRoleCreateYesterdayAllCurrency =
                    "insert into table totalrolecurrencyconsume partition(dt='" + day + "',timezone=" + timeZone + ")" +
                            " select a.createtime,a.updatetime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.currencytype,a.wholeconsume from" +
                            " (select createtime,updatetime,userid,roleid,serverid,platform,channel,currencytype,wholeconsume from totalrolecurrencyconsume where dt = '" + dayBeforeLast + "' and timezone = " + timeZone + ") as a" +
                            " left join (select " + strLastTime + ",userid,roleid,currencytype,sum(changenum) as wholeconsume from currency where " + where + " and changenum < 0 group by userid,roleid,currencytype) as b" +
                            " on a.userid = b.userid and a.roleid = b.roleid" +
                            " where b.lasttime is null and a.currencytype = -999";
            statement.execute(sqlRoleCreateYesterdayAllCurrency);

            // Must run last: it adds only the (user, role, currency) groups missing from the
            // partition built so far. These include a currency that a carried-over role spends for
            // the first time and spenders absent from both the earlier partition and the day's
            // rolecreate, and their createtime is set to lasttime. Rows with an empty userid are
            // dropped.
            String sqlNew =
                    "insert into table totalrolecurrencyconsume partition(dt='" + day + "',timezone=" + timeZone + ")" +
                            " select a.lasttime,a.lasttime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.currencytype,a.wholeconsume from" +
                            " (select " + strLastTime + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel,currencytype,sum(changenum) as wholeconsume from currency where " + where + " and changenum < 0 group by userid,roleid,currencytype) as a" +
                            " left join (select userid,roleid,currencytype from totalrolecurrencyconsume where dt = '" + day + "' and timezone = " + timeZone + ") as b" +
                            " on a.userid = b.userid and a.roleid = b.roleid and a.currencytype = b.currencytype" +
                            " where b.userid is null and a.userid != ''";
            statement.execute(sqlNew);

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs even when an execute throws, so the big-data statement is always handed back.
            closeAllConnection(null, statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments (day, session key, timezone) and a day that
        // DateUtil.getDay accepts; otherwise it returns and does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            TotalRoleCurrencyConsume t = new TotalRoleCurrencyConsume();
            t.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
