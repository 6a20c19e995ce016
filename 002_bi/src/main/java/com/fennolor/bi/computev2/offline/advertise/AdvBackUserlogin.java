/*
 * Rebuilds the day's back_userlogin partition from userlogin, tagging each login with the latest
 * deviceiddt and useriddt keys found in back_totalmaccreate and back_totalusercreate between
 * mOpenDate and day. Logins whose device and account both lack a key are dropped. It works like
 * AdvBackAddcash but on login rows, sees the day's keys only if the two create jobs ran first, and
 * only logs the timezone argument.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按回流设备和帐号回捞登录数据
 */
public class AdvBackUserlogin extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement statement = null;
        try {
            statement = getBigDataStatement(statementId);
            // Resets the partition from the dt = '1970-01-01' partition so that a rerun replaces
            // earlier output and does not add to it.
            statement.execute("insert overwrite table back_userlogin partition(dt='" + day + "') " +
                    "select logtime, logid, platform, channel, subchan, serverid, eventtime, stimezone, " +
                    "deviceid, deviceiddt, dtimezone, userid, useriddt, loginip from back_userlogin " +
                    "where dt = '1970-01-01'");
            /**
             * deviceiddt、useriddt都是unknown的筛除
             */
            String sql = "insert into table back_userlogin partition(dt = '" + day + "') " +
                "select logtime, logid, platform, channel, subchan, serverid, eventtime, stimezone, " +
                "deviceid, deviceiddt, dtimezone, userid, useriddt, loginip from (" +
                "select a.logtime, a.logid, a.platform, a.channel, a.subchan, a.serverid, " +
                "a.eventtime, a.stimezone, a.deviceid, a.deviceiddt, a.dtimezone, a.userid, " +
                "ifnull(b.useriddt, 'unknown') as useriddt, a.loginip from (" +
                // deviceid --> deviceiddt
                "select a.logtime, a.logid, a.platform, a.channel, a.subchan, a.serverid, a.eventtime, " +
                "a.stimezone, a.deviceid, ifnull(b.deviceiddt, 'unknown') as deviceiddt, a.dtimezone, " +
                "a.userid, a.loginip from userlogin a left join (" +
                "select distinct deviceid, deviceiddt from (" +
                "select deviceid, first_value(deviceiddt) over (partition by deviceid order by dt desc) as deviceiddt " +
                "from back_totalmaccreate where dt >= '" + mOpenDate + "' and dt <= '" + day + "'" +
                ")a)b on a.deviceid = b.deviceid where a.dt = '" + day + "')a " +
                // userid --> useriddt
                "left join (" +
                "select distinct userid, useriddt from (" +
                "select userid, first_value(useriddt) over (partition by userid order by dt desc) as useriddt " +
                "from back_totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + day + "'" +
                ")a)b on a.userid = b.userid)a where a.useriddt != 'unknown' or deviceiddt != 'unknown'";
            // first_value ordered by dt desc gives every row of an id its newest key, and distinct
            // reduces each lookup to one row per id, so each login appears at most once. A login
            // from an account with a key on a device without one is kept with deviceiddt
            // 'unknown'; one with neither key is dropped.
            statement.execute(sql);
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(statement);
        }
    }

    public static void main(String[] args) throws Exception {
        // Exits silently unless given three arguments and a day that DateUtil.getDay accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvBackUserlogin().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
