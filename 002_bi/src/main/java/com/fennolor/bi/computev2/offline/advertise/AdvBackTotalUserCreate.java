/*
 * Does for accounts what AdvBackTotalMacCreate does for devices. Accounts active on the day whose
 * last login in yesterday's totaluserlastlogin summary row is at least 8 days old are written,
 * with their ad registration attributes, to the day's back_totalusercreate partition for one
 * timezone. Each gets a useriddt key made of its userid followed by day, which AdvBackAddcash and
 * AdvBackUserlogin later look up.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按userid和注册日期回捞帐号级回流数据
 */
public class AdvBackTotalUserCreate extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement statement = null;
        try {
            // dtdiff is the day gap minus 1 and maps to a period bucket; for example, a gap of 20
            // days gives dtdiff 19 and period 14. Registrations are taken from
            // ad_adv_totalusercreate from mOpenDate onward, with no attribution filter, and an
            // account matching several registration rows yields one output row per match.
            statement = getBigDataStatement(statementId);
            /**
             * 未回传数据置空
             */
            String yesterday = DateUtil.getFewDaysAgoString(day, -1);
            // The overwrite from the dt = '1970-01-01' partition resets the day's partition, so
            // the following insert into starts from it and not from an earlier run.
            statement.execute("insert overwrite table back_totalusercreate partition(dt='" + day + "'," +
                    " timezone=" + timezone + ") select userid, useriddt, dtdiff, period, platform, country, " +
                    "tracker, serverid, appid, siteid, placement from back_totalusercreate " +
                    "where dt = '1970-01-01' and timezone = " + timezone);
            /**
             * 回传数据
             */
            statement.execute("insert into table back_totalusercreate partition(dt = '" + day + "', timezone = " + timezone + ") " +
                    "select userid, useriddt, cast(dtdiff as int), case when dtdiff <= 13 then 7 when dtdiff <= 29 then 14 " +
                    "when dtdiff <= 59 then 30 when dtdiff <= 89 then 60 when dtdiff <= 179 then 90 when dtdiff <= 359 then 180 " +
                    "else 360 end as period, platform, country, tracker, serverid, appid, siteid, placement from (" +
                    "select a.userid, concat(a.userid, '" + day + "') as useriddt, (a.dtdiff -1) as dtdiff, " +
                    "b.platform, b.country, b.tracker, b.serverid, b.appid, b.siteid, b.placement from (" +
                    // 计算不活跃天数dtdiff
                    "select distinct a.userid, datediff(a.dt, substring(b.lastlogintime, 1, 10)) as dtdiff " +
                    "from dayuseractive a " +
                    "inner join totaluserlastlogin b " +
                    "on a.userid = b.userid " +
                    "where a.dt = '" + day + "' and a.timezone = " + timezone +
                    " and b.dt = '" + yesterday + "' and b.timezone = " + timezone +
                    " and b.serverid = 0 and b.platform = 0 and b.channel = '0' " +
                    "and datediff(a.dt, substring(b.lastlogintime, 1, 10)) >= 8" +
                    ")a " +
                    // 根据userid关联注册
                    "inner join ad_adv_totalusercreate b " +
                    "on a.userid = b.userid " +
                    "where b.dt >= '" + mOpenDate + "' and b.timezone = " + timezone +
                    ")a ");
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(statement);
        }
    }

    public static void main(String[] args) throws Exception {
        // Exits silently unless given three arguments and a day that DateUtil.getDay accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvBackTotalUserCreate().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
