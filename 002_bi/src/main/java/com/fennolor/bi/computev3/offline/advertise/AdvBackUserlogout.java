/*
 * Rebuilds one day's partition of the Hive table back_userlogout in two ordered statements on one
 * big-data statement. The first overwrites the partition with the rows of the 1970-01-01
 * partition. The second appends that day's userlogout rows with their playtime, tagged with device
 * and user attribution values looked up in back_totalmaccreate and back_totalusercreate. Swapping
 * the two would let the overwrite wipe out the appended rows.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvBackUserlogout extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * The day is pasted into the SQL as a partition literal, and mOpenDate from SQLBase bounds the
     * lookup window from below. The timezone is only logged.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        Statement bigDataStatement = null;
        try {
            // For each deviceid and userid, first_value ordered by dt desc picks the value from
            // the latest partition in mOpenDate..day, and distinct leaves one lookup row per id.
            // Unmatched lookups read 'unknown'. A logout is kept if either value differs from
            // 'unknown', so rows matching neither table are left out.
            bigDataStatement = getBigDataStatement(statementId);
            //覆盖当前直接，删除异常数据
            bigDataStatement.execute("insert overwrite table back_userlogout partition(dt='" + day + "') " +
                    "select logtime, logid, platform, channel, subchan, serverid, eventtime, stimezone, deviceid, deviceiddt, dtimezone, userid, useriddt, playtime, loginip " +
                    "from back_userlogout where dt = '" + "1970-01-01" + "'");

            //归因
            bigDataStatement.execute(
                    "insert into table back_userlogout partition(dt = '" + day + "') " +
                            "select logtime, logid, platform, channel, subchan, serverid, eventtime, stimezone, deviceid, deviceiddt, dtimezone, userid, useriddt, playtime, loginip " +
                            "from (" +
                            "select a.logtime, a.logid, a.platform, a.channel, a.subchan, a.serverid, a.eventtime, a.stimezone, a.deviceid, a.deviceiddt, a.dtimezone, a.userid, ifnull(b.useriddt, 'unknown') as useriddt, a.playtime, a.loginip " +
                            "from " +
                            "(select a.logtime, a.logid, a.platform, a.channel, a.subchan, a.serverid, a.eventtime, a.stimezone, a.deviceid, ifnull(b.deviceiddt, 'unknown') as deviceiddt, a.dtimezone, a.userid, a.playtime, a.loginip " +
                            "from " +
                            "userlogout a " +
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
            // The finally block closes the statement even if either SQL statement fails.
            closeAllConnection(bigDataStatement);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments and a day that DateUtil.getDay accepts; any other input
        // does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvBackUserlogout().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
