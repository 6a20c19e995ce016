/*
 * Builds the day's active-user rows with two upserts run through one statement obtained for sid.
 * The first unions heartbeat, login, logout and optional registration-step logs, keeps the
 * earliest logtime per server, platform, channel, device and user, and attaches a tag value. It
 * also writes advdeviceid equal to deviceid. The second re-reads those rows and swaps in an old
 * device id where the device is still untracked. The shape of the SQL depends on inherited
 * settings: multi-timezone mode, country mode, the registration step code and the open date.
 */
package com.fennolor.bi.special_handle;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时活跃用户(写入kudu表dayuseractive_kudu)
 * 每个用户、设备一行, 取当天心跳、登录、登出(及注册步骤)日志中最早的logtime;
 * advdeviceid为广告设备, 未追踪到的新设备换成其旧设备(totalnotracknewdevice_kudu)
 */
public class RealtimeDayUserActive extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String sid, String time_zone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, sid, time_zone);
        // Created here so the end log reports the milliseconds spent on both statements.
        TimeUtil timeUtil = new TimeUtil();

        Statement statement = null;
        String logtime_string_1;
        String logtime_string_2;

        try {
            // 多时区时读相邻分区, 按eventtime截取当天, logtime换成当地时间
            if (is_multi_timezone.equals("true")) {
                // Example: dt "2024-03-01" reads partitions "2024-02-29" to "2024-03-02", because
                // a local day in another timezone can fall into neighbouring partitions.
                String lastday = DateUtil.getFewDaysAgoString(dt, -1);
                String nextday = DateUtil.getFewDaysAgoString(dt, 1);
                // The bounds are unix seconds of local 00:00:00 and 23:59:59, both inclusive; with
                // time_zone "8", 2024-03-01 00:00:00 gives 1709222400.
                long starttime = TimeUtil.strToTimestamp(dt + " " + "00:00:00", time_zone);
                long endtime = TimeUtil.strToTimestamp(dt + " " + "23:59:59", time_zone);
                // time_zone is pasted into the SQL as a number of hours added to the formatted
                // eventtime.
                logtime_string_1 = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + time_zone + ") as String) as logtime ";
                logtime_string_2 = " dt >= '" + lastday + "' and dt <= '" + nextday + "' and eventtime >= " + starttime + " and eventtime <= " + endtime + " ";
            } else {
                logtime_string_1 = " logtime ";
                logtime_string_2 = " dt = '" + dt + "' ";
            }

            String tagvalue_string_2 = "";
            String countrytable = "";
            // 按国家统计时取用户的国家标签, 没有标签的为'未知'; 否则都为'nation'
            if (ifornot_country.equals("true")) {
                tagvalue_string_2 = " ifnull(b.tagvalue, '未知') as tagvalue, ";
                // Tags from any partition between the open date and dt are joined on user id.
                countrytable = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + dt + "') as b on a.userid = b.id ";
            } else {
                tagvalue_string_2 = " 'nation' as tagvalue, ";
            }

            String registertablesql = "";
            // 注册步骤也算活跃, serverid为0或空的记为-1
            if (registerStepcode != null && !registerStepcode.isEmpty()) {
                // Registration rows join the same union and grouping, so a user who only
                // registered that day still gets a row.
                registertablesql = " union all select " + logtime_string_1 + "," + "case when serverid = 0 or serverid is null then -1 else serverid end,platform,channel,deviceid,userid" + " from steplogreport where " + logtime_string_2 + " and stepcode = '" + registerStepcode + "'";
            }

            // The same statement runs both upserts and is released in finally whether or not they
            // succeed.
            statement = getBigDataStatement(sid);
            // 实时任务一天内重复执行, upsert覆盖当天已有的行
            String sql = "upsert into dayuseractive_kudu (dt, timezone, userid, deviceid, serverid, platform, channel, logtime, tagvalue, advdeviceid)"
                    + " select '" + dt + "', " + time_zone + ", userid, deviceid, serverid, platform, channel, logtime, " + tagvalue_string_2 + "deviceid from "
                    + "(select min(logtime) as logtime,serverid,platform,channel,deviceid,userid from "
                    + " (select " + logtime_string_1 + ",serverid,platform,channel,deviceid,userid from userheartbeat where " + logtime_string_2
                    + " union all select " + logtime_string_1 + ",serverid,platform,channel,deviceid,userid from userlogin where " + logtime_string_2
                    + " union all select " + logtime_string_1 + ",serverid,platform,channel,deviceid,userid from userlogout where " + logtime_string_2 + registertablesql
                    + " ) as A group by serverid,platform,channel,deviceid,userid)a " + countrytable;
            // Grouping is by server, platform, channel, device and user, so one user seen on two
            // servers gets two rows, each with its own earliest logtime.
            statement.execute(sql);

            // advdevice需要每天维护一张保活表: 截至当天还未追踪到的新设备换成旧设备
            sql = "upsert into dayuseractive_kudu (dt, timezone, userid, deviceid, serverid, platform, channel, logtime, tagvalue, advdeviceid)"
                    + " select a.dt, a.timezone, a.userid, a.deviceid, a.serverid, a.platform, a.channel, a.logtime, a.tagvalue, ifnull(b.olddeviceid, a.advdeviceid) from "
                    + "(select * from dayuseractive_kudu where dt='" + dt + "' and timezone=" + time_zone + ")a left join "
                    + "(select * from totalnotracknewdevice_kudu where dt >= '" + mOpenDate + "' and dt <= '" + dt + "' and (trackdt = '' or trackdt > '" + dt + "'))b "
                    + "on a.advdeviceid = b.newdeviceid";
            // This must run after the first statement, since it reads the rows that statement just
            // wrote for dt and time_zone. Rows with no match keep their advdeviceid through
            // ifnull.
            statement.execute(sql);

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(statement);
        }
    }

    public static void main(String[] args) throws Exception {
        // args0: 日期, args1: 大数据连接的statementId, args2: 时区
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealtimeDayUserActive().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
