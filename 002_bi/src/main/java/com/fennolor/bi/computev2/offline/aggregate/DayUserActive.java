/*
 * Builds the dayuseractive partition for one day, with one row for each serverid, platform,
 * channel, deviceid and userid active that day, holding its earliest logtime, a country tag and an
 * extra device column. Activity is the union of heartbeat, login and logout events, plus
 * registration steps from steplogreport when registerStepcode is set. Inherited settings choose
 * stored logtime or a zone-shifted eventtime, whether countries come from the tag table, and
 * whether deviceids are mapped through realdeviceid. When the adv_third_media config matches, a
 * second overwrite of the same partition rewrites the last column, so it has to run after the
 * first insert.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DayUserActive extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String sid, String time_zone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, sid, time_zone);
        TimeUtil timeUtil = new TimeUtil();

        ResultSet rs = null;
        Statement statement = null;
        String logtime_string_1;
        String logtime_string_2;

        try {
            // A local day can cover two stored partitions, so dt-1 through dt+1 are read and
            // trimmed to eventtime between the local midnight and 23:59:59 of dt. logtime is
            // rebuilt by adding time_zone hours to the formatted eventtime.
            if (is_multi_timezone.equals("true")) {
                String lastday = DateUtil.getFewDaysAgoString(dt, -1);
                String nextday = DateUtil.getFewDaysAgoString(dt, 1);
                long starttime = TimeUtil.strToTimestamp(dt + " " + "00:00:00", time_zone);
                long endtime = TimeUtil.strToTimestamp(dt + " " + "23:59:59", time_zone);
                logtime_string_1 = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + time_zone + ") as String) as logtime ";
                logtime_string_2 = " dt >= '" + lastday + "' and dt <= '" + nextday + "' and eventtime >= " + starttime + " and eventtime <= " + endtime + " ";
            } else {
                logtime_string_1 = " logtime ";
                logtime_string_2 = " dt = '" + dt + "' ";
            }

            String tagvalue_string_2 = "";
            String countrytable = "";
            // The country is the tag row for the userid in any partition from mOpenDate to dt; a
            // user with no tag gets the placeholder string. Without the country setting every row
            // gets the constant 'nation' and no join is added.
            if (ifornot_country.equals("true")) {
                tagvalue_string_2 = " ifnull(b.tagvalue, '未知') as tagvalue, ";
                countrytable = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + dt + "') as b on a.userid = b.id ";
            } else {
                tagvalue_string_2 = " 'nation' as tagvalue, ";
            }

            Boolean adv_deviceid_need_record = Boolean.FALSE;
            // The config value is compared without regard to case. When it matches, the raw
            // deviceid fills the last column so the second pass can rewrite it; otherwise that
            // column is an empty string.
            if ("fennolor".equalsIgnoreCase(ComputeUtil.getSystemConfig("adv_third_media"))){
                adv_deviceid_need_record = Boolean.TRUE;
            }

            String registertablesql = "";
            // Registration rows are added to the union with serverid 0 or null turned into -1.
            // They only add rows when registerStepcode is non-empty.
            if (registerStepcode != null && !registerStepcode.isEmpty()) {
                registertablesql = " union all select " + logtime_string_1 + "," + "case when serverid = 0 or serverid is null then -1 else serverid end,platform,channel,deviceid,userid" + " from steplogreport where " + logtime_string_2 + " and stepcode = '" + registerStepcode + "'";
            }

            statement = getBigDataStatement(sid);
            // tagvalue_string_2 ends with its own comma, so it sits between userid and the last
            // column without a separator of its own.
            String sql = "insert overwrite table dayuseractive partition(dt='" + dt + "', timezone=" + time_zone + ") select logtime, serverid, platform, channel, deviceid, userid, " + tagvalue_string_2 + ""
                    + (adv_deviceid_need_record?"deviceid":"''") + " from "
                    + "(select min(logtime) as logtime,serverid,platform,channel,deviceid,userid from "
                    + " (select " + logtime_string_1 + ",serverid,platform,channel,deviceid,userid from userheartbeat where " + logtime_string_2
                    + " union all select " + logtime_string_1 + ",serverid,platform,channel,deviceid,userid from userlogin where " + logtime_string_2
                    + " union all select " + logtime_string_1 + ",serverid,platform,channel,deviceid,userid from userlogout where " + logtime_string_2 + registertablesql
                    + " ) as A group by serverid,platform,channel,deviceid,userid)a " + countrytable;
            // This version groups on both the mapped realdeviceid and the original deviceid. The
            // deviceid output column then holds the mapped id, while the last column can still
            // hold the original one.
            if (computeWithRealdeviceid) {
                sql = "insert overwrite table dayuseractive partition(dt='" + dt + "', timezone=" + time_zone + ") select logtime, serverid, platform, channel, realdeviceid, userid, " + tagvalue_string_2
                        + (adv_deviceid_need_record?"deviceid":"''") + " from "
                        + "(select min(logtime) as logtime,serverid,platform,channel,realdeviceid, deviceid,userid from "
                        + " (select a.logtime, a.serverid, a.platform, a.channel, ifnull(b.realdeviceid, a.deviceid) as realdeviceid, a.deviceid, a.userid from"
                        + " (select " + logtime_string_1 + ",serverid,platform,channel,deviceid,userid from userheartbeat where " + logtime_string_2
                        + " union all select " + logtime_string_1 + ",serverid,platform,channel,deviceid,userid from userlogin where " + logtime_string_2
                        + " union all select " + logtime_string_1 + ",serverid,platform,channel,deviceid,userid from userlogout where " + logtime_string_2 + registertablesql
                        + " ) as a left join (select * from realdeviceid)b on a.deviceid = b.nowdeviceid)a group by serverid,platform,channel,realdeviceid, deviceid,userid)a " + countrytable;

            }
            statement.execute(sql);

            // advdevice需要每天维护一张保活表
            if (adv_deviceid_need_record) {
                // Reads back the partition just written and overwrites it in place. advdeviceid
                // becomes olddeviceid where totalnotracknewdevice_kudu lists it as newdeviceid
                // with trackdt empty or later than dt; otherwise it is kept unchanged.
                sql = "insert overwrite table dayuseractive partition(dt='"+dt+"', timezone="+time_zone+") select a.logtime, a.serverid, a.platform, a.channel, a.deviceid, a.userid, a.tagvalue, ifnull(b.olddeviceid, a.advdeviceid) from "
                        + "(select * from dayuseractive where dt='"+dt+"' and timezone="+time_zone+")a left join "
                        + "(select * from totalnotracknewdevice_kudu where dt >= '"+mOpenDate+"' and dt <= '"+dt+"' and (trackdt = '' or trackdt > '"+dt+"'))b "
                        + "on a.advdeviceid = b.newdeviceid";
                statement.execute(sql);
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(null, statement, rs);
        }

    }

    /**
     * Runs only with exactly three arguments whose first parses as a day; otherwise it exits
     * silently.
     */
    public static void main(String[] args) throws Exception {
        // args should be like this:
        // args0:   date string
        // args1:   statementid to get connection to Impala
        // args2:   daily timezone from impala server

        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {

            DayUserActive dayuseractive = new DayUserActive();
            dayuseractive.selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }

}
