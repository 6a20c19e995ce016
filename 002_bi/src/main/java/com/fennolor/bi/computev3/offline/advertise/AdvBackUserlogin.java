/*
 * Rebuilds one day's partition of the Hive table back_userlogin with two statements run in order
 * on one big-data statement. The first overwrites the day partition with the rows of the
 * 1970-01-01 partition. The second appends that day's userlogin rows, each tagged with a device
 * attribution value from back_totalmaccreate and a user attribution value from
 * back_totalusercreate. The order matters: an append run before the overwrite would be wiped out
 * by it.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvBackUserlogin extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * The day string is pasted into the SQL as a partition literal, and mOpenDate from SQLBase is
     * the lower bound of the lookup window. The timezone is only logged.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        Statement bigDataStatement = null;
        try {
            // In the append, first_value ordered by dt desc gives each deviceid, and each userid,
            // the value from its latest partition between mOpenDate and day, and distinct folds
            // that to one lookup row per id. Missing matches become 'unknown', and a login is kept
            // when at least one of the two values is not 'unknown'.
            bigDataStatement = getBigDataStatement(statementId);
            //覆盖当前直接，删除异常数据
            bigDataStatement.execute("insert overwrite table back_userlogin partition(dt='" + day + "') " +
                    "select logtime, logid, platform, channel, subchan, serverid, eventtime, stimezone, deviceid, deviceiddt, dtimezone, userid, useriddt, loginip " +
                    "from back_userlogin where dt = '" + "1970-01-01" + "'");

            //归因
            bigDataStatement.execute(
                    "insert into table back_userlogin partition(dt = '" + day + "') " +
                            "select logtime, logid, platform, channel, subchan, serverid, eventtime, stimezone, deviceid, deviceiddt, dtimezone, userid, useriddt, loginip " +
                            "from (" +
                            "select a.logtime, a.logid, a.platform, a.channel, a.subchan, a.serverid, a.eventtime, a.stimezone, a.deviceid, a.deviceiddt, a.dtimezone, a.userid, ifnull(b.useriddt, 'unknown') as useriddt, a.loginip " +
                            "from " +
                            "(select a.logtime, a.logid, a.platform, a.channel, a.subchan, a.serverid, a.eventtime, a.stimezone, a.deviceid, ifnull(b.deviceiddt, 'unknown') as deviceiddt, a.dtimezone, a.userid, a.loginip " +
                            "from " +
                            "userlogin a " +
                            "left join " +
                            "(select distinct deviceid, deviceiddt from (select deviceid, first_value(deviceiddt) over (partition by deviceid order by dt desc) as deviceiddt from back_totalmaccreate where dt >= '" + mOpenDate + "' and dt <= '" + day + "')a)b " +
                            "on a.deviceid = b.deviceid where a.dt = '" + day + "')a " +
                            "left join " +
                            "(select distinct userid, useriddt from (select userid, first_value(useriddt) over (partition by userid order by dt desc) as useriddt from back_totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + day + "')a)b " +
                            "on a.userid = b.userid)a " +
                            "where a.useriddt != 'unknown' or deviceiddt != 'unknown'"
            );

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Closing in finally releases the statement even when either SQL statement throws.
            closeAllConnection(bigDataStatement);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments (day, statement id, timezone) and a day that
        // DateUtil.getDay can parse; otherwise it returns without doing anything.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvBackUserlogin().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
