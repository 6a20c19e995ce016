/*
 * Builds, for one day and timezone, a partition of totalrolelevelup with one row per role holding
 * its lowest before-level, highest after-level and highest VIP level so far. It does this by
 * merging the day's rolelevelup events into the dayBeforeLast partition. selectAndInsertMysql runs
 * four statements in order on one big-data statement. They are an overwrite seeded from roles
 * created in the window, an update of earlier roles that leveled up, a copy of earlier roles that
 * did not, and an append of leveling roles still missing.
 */
package com.fennolor.bi.computev3.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalRoleLevelup extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String gSparkSessionKey, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, gSparkSessionKey, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        Statement statement = null;
        ResultSet resultSet = null;

        String dayBeforeLast = DateUtil.getFewDaysAgoString(day, -1);

        try {
            String strLastTime;
            String where;

            // This is the same window choice as the other totals. With "true", dt partitions
            // around the day are scanned and cut to the local day by eventtime, and lasttime is
            // the newest eventtime shifted by timeZone hours; otherwise the filter is dt = day and
            // lasttime is the newest logtime.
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
            // The overwrite empties the partition so reruns start fresh. A role created in the
            // window with no level-up defaults to before 1, after 1 and VIP 0, with lasttime set
            // to its creation logtime. Events 1→3 and 3→5 give before 1 and after 5.
            String sqlInit =
                    "insert overwrite table totalrolelevelup partition(dt='" + day + "',timezone=" + timeZone + ")" +
                            " select a.logtime,IFNULL(b.lasttime,a.logtime),a.userid,a.roleid,a.serverid,a.platform,a.channel," +
                            "IFNULL(b.minbeforeLevel,1), IFNULL(b.maxafterLevel,1),IFNULL(b.maxviplevel,0) from" +
                            " (select logtime,userid,roleid,serverid,platform,channel from rolecreate where " + where + ") as a" +
                            " left join  (select " + strLastTime + ",userid,roleid,min(beforelevel) as minbeforeLevel,max(afterlevel) as maxafterLevel,max(viplevel) as maxviplevel from rolelevelup where  " + where + " group by userid,roleid) as b" +
                            " on a.userid = b.userid and a.roleid = b.roleid";

            statement.execute(sqlInit);

            // Roles already known that leveled up today take today's max after level with their
            // original createtime; the lowest before level and highest VIP level are combined with
            // the previous row.
            String sqlRoleCreateAnyday =
                    "insert into table totalrolelevelup partition(dt='" + day + "',timezone=" + timeZone + ")" +
                            " select a.createtime,b.lasttime,a.userid,a.roleid,b.serverid,b.platform,b.channel,least(ifnull(a.beforelevel,b.minbeforeLevel),b.minbeforeLevel),b.maxafterLevel,greatest(ifnull(a.viplevel,0),b.maxviplevel) from" +
                            " (select createtime,userid,roleid,beforelevel,viplevel from totalrolelevelup where dt = '" + dayBeforeLast + "' and timezone=" + timeZone + ") as a" +
                            " left join  (select " + strLastTime + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel,min(beforeLevel) as minbeforeLevel, max(afterLevel) as maxafterLevel,max(viplevel) as maxviplevel from rolelevelup where " + where + " group by userid,roleid) as b" +
                            " on a.userid = b.userid and a.roleid = b.roleid" +
                            " where b.lasttime is not null";
            // A null earlier beforelevel falls back to the window minimum, and a null viplevel
            // falls back to 0. For example, an earlier before 3 and VIP 2 with a window min 10,
            // max 15 and VIP 4 give 3, 15, 4. afterlevel is not compared with the earlier value.
            statement.execute(sqlRoleCreateAnyday);

            // Earlier rows for roles with no level-up event in the window are found by anti-join
            // on user and role and copied unchanged.
            String sqlRoleCreateYesterday =
                    "insert into table totalrolelevelup partition(dt='" + day + "',timezone=" + timeZone + ")" +
                            " select a.createtime,a.updatetime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.beforelevel,a.afterlevel,a.viplevel from " +
                            " (select createtime,updatetime,userid,roleid,serverid,platform,channel,beforelevel,afterlevel,viplevel from totalrolelevelup where dt = '" + dayBeforeLast + "' and timezone=" + timeZone + ") as a" +
                            "  left join  (select userid,roleid from rolelevelup where " + where + " group by userid,roleid) as b" +
                            " on a.userid = b.userid and a.roleid = b.roleid" +
                            " where b.userid is null";
            statement.execute(sqlRoleCreateYesterday);

            // Must run after the three statements above. It adds roles that leveled up in the
            // window but still have no row in the partition, such as roles missing from both
            // rolecreate and the earlier partition; their createtime is set to lasttime and empty
            // userids are dropped.
            String sqlNew =
                    "insert into table totalrolelevelup partition(dt='" + day + "',timezone=" + timeZone + ")" +
                            " select a.lasttime,a.lasttime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.minbeforeLevel,a.maxafterLevel,a.maxviplevel from " +
                            " (select " + strLastTime + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel,min(beforelevel) as minbeforelevel, max(afterLevel) as maxafterLevel,max(viplevel) as maxviplevel from rolelevelup where " + where + " group by userid,roleid) as a" +
                            " left join  (select distinct userid,roleid from totalrolelevelup where dt = '" + day + "'and timezone = " + timeZone + ") as b" +
                            " on a.userid = b.userid and a.roleid = b.roleid" +
                            " where b.userid is null and a.userid != ''";
            statement.execute(sqlNew);

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs even when an execute throws.
            closeAllConnection(null, statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a day DateUtil.getDay accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            TotalRoleLevelup t = new TotalRoleLevelup();
            t.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
