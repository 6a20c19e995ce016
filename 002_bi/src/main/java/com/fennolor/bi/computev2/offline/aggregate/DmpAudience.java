/*
 * Keeps per-user device details in dmpdeviceinfo_kudu and builds a running per-role audience
 * partition in dmpaudience for one day. The upserts run first: new users active today get their
 * first and last deviceid, phones are filled from the SDK real-name tables, and advertising ids
 * are filled from adevent and adnewdevice. Only then is the day's dmpaudience partition written,
 * joined to that device data. Each day's partition carries forward the previous day's partition
 * plus today's activity, so days build on each other, and the partition five days back is cleared
 * on each run.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmpAudience extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String sid, String time_zone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, sid, time_zone);
        TimeUtil timeUtil = new TimeUtil();
        Statement statement = null;
        ResultSet rs = null;

        // deviceidCondition covers dt-7 through dt, eight partitions, for ad device lookups.
        // dropdt and createdt are the days before and after dt, and insertdt is five days earlier.
        String deviceidCondition = " dt >= '" + DateUtil.getFewDaysAgoString(dt, -7) + "' and dt <= '" + dt + "' ";
        String dropdt = DateUtil.getFewDaysAgoString(dt, -1);
        String createdt = DateUtil.getFewDaysAgoString(dt, 1);
        String insertdt = DateUtil.getFewDaysAgoString(dt, -5);

        try {
            String timeCondition;
            if ("true".equals(is_multi_timezone)) {
                long starttime = TimeUtil.strToTimestamp(dt + " " + "00:00:00", time_zone);
                long endtime = TimeUtil.strToTimestamp(dt + " " + "23:59:59", time_zone);
                // A local day can span two stored partitions, so dt-1 through dt+1 are read and
                // trimmed to eventtime between the zone's start and end of dt.
                timeCondition = " dt >= '" + dropdt + "' and dt <= '" + createdt + "' and eventtime >= " + starttime + " and eventtime <= " + endtime + " ";
            } else {
                timeCondition = " dt = '" + dt + "' ";
            }

            statement = getBigDataStatement(sid);

            // 把当天活跃的新userid及其首个和最后的deviceid写入dmpdeviceinfo_kudu
            String sql = "with dayroleactivetable as (select userid, platform, deviceid, eventtime from rolelogin where " + timeCondition + " union all"
                    + " select userid, platform, deviceid, eventtime from rolelogin where " + timeCondition + ") "
                    + "upsert into dmpdeviceinfo_kudu (userid, platform, fdeviceid, ldeviceid, fimei, foaid, fidfa, limei, loaid, lidfa, phone) "
                    + "select a.userid, a.platform, b.deviceid, c.deviceid, '', '', '', '', '', '', '0' from "
                    + "(select a.userid, a.platform from "
                    + "(select distinct userid, platform from dayroleactivetable)a left join "
                    + "(select distinct userid, platform from dmpdeviceinfo_kudu)b on a.userid = b.userid and a.platform = b.platform where b.userid is null)a inner join "
                    + "(select distinct userid, platform, deviceid from (select userid, platform, first_value(deviceid) over (partition by userid, platform order by eventtime) as deviceid from dayroleactivetable)a)b "
                    + "on a.userid = b.userid and a.platform = b.platform inner join "
                    + "(select distinct userid, platform, deviceid from (select userid, platform, first_value(deviceid) over (partition by userid, platform order by eventtime desc) as deviceid from dayroleactivetable)a)c "
                    + "on a.userid = c.userid and a.platform = c.platform";
            statement.execute(sql);

            // 更新电话号码信息，通过sdk数据库的实名认证表实现
            String appids = "";
            if (sdkServerAppid != null && !sdkServerAppid.isEmpty()) {
                // split takes a regex, so the pipe is escaped; for example "a|b" becomes
                // ('a','b').
                String[] sdkappids = sdkServerAppid.split("\\|");
                appids = " ('" + String.join("','", sdkappids) + "') ";
            }
            // Only rows whose phone is still '0' and whose userid ends in '$fennolor' are filled.
            // The sdk openid is rebuilt into that userid form for the join.
            sql = "upsert into dmpdeviceinfo_kudu (userid, platform, fdeviceid, ldeviceid, fimei, foaid, fidfa, limei, loaid, lidfa, phone) "
                    + "select a.userid, a.platform, a.fdeviceid, a.ldeviceid, a.fimei, a.foaid, a.fidfa, a.limei, a.loaid, a.lidfa, b.cellphone from "
                    + "(select * from dmpdeviceinfo_kudu where phone = '0' and split_part(userid, '$', 2) = 'fennolor')a inner join "
                    + "(select concat(cast(b.openid as string),'$fennolor') as userid, a.cellphone from (select * from sdk_parquet.sdk_account_realname_kudu where cellphone != '')a inner join "
                    + "(select * from sdk_parquet.sdk_game_user_kudu where appid in " + appids + " and userid is not null)b on a.userid = b.userid)b on a.userid = b.userid";
            // Without sdkServerAppid there is no app id for `appid in (...)`: skipped, as AdvNewMac does
            if (!appids.isEmpty()) {
                statement.execute(sql);
            }

            // 第三方数据回流，更新设备号信息
            sql = "upsert into dmpdeviceinfo_kudu (userid, platform, fdeviceid, ldeviceid, fimei, foaid, fidfa, limei, loaid, lidfa, phone) "
                    + "select a.userid, a.platform, a.fdeviceid, a.ldeviceid, b.imei, b.oaid, b.idfa, a.limei, a.loaid, a.lidfa, a.phone from "
                    + "(select * from dmpdeviceinfo_kudu where fimei ='' and foaid = '' and fidfa = '')a inner join "
                    + "(select distinct deviceid, imei, oaid, idfa from (select deviceid, imei, oaid, idfa, row_number() over (partition by deviceid order by eventtime) as rn from "
                    + "(select deviceid, eventtime, imei, oaid, idfa from adevent where " + deviceidCondition + " union all select deviceid, eventtime, imei, oaid, idfa from adnewdevice where "
                    + deviceidCondition + ")a)a where rn = 1)b on a.fdeviceid = b.deviceid";
            statement.execute(sql);
            // The same fill for the last device, using the most recent record of ldeviceid.
            sql = "upsert into dmpdeviceinfo_kudu (userid, platform, fdeviceid, ldeviceid, fimei, foaid, fidfa, limei, loaid, lidfa, phone) "
                    + "select a.userid, a.platform, a.fdeviceid, a.ldeviceid, a.fimei, a.foaid, a.fidfa, b.imei, b.oaid, b.idfa, a.phone from "
                    + "(select * from dmpdeviceinfo_kudu where limei ='' and loaid = '' and lidfa = '')a inner join "
                    + "(select distinct deviceid, imei, oaid, idfa from (select deviceid, imei, oaid, idfa, row_number() over (partition by deviceid order by eventtime desc) as rn from "
                    + "(select deviceid, eventtime, imei, oaid, idfa from adevent where " + deviceidCondition + " union all select deviceid, eventtime, imei, oaid, idfa from adnewdevice where "
                    + deviceidCondition + ")a)a where rn = 1)b on a.ldeviceid = b.deviceid";
            statement.execute(sql);

            // 用空结果覆盖dmpaudience中五天前的分区
            String recorddtString = "insert overwrite table dmpaudience partition(dt";
            // The condition 1=2 selects no rows, so overwriting with it leaves the dt-5 partition
            // empty.
            sql = recorddtString + "='" + insertdt + "', timezone=" + time_zone + ") " + "select userid, roleid, channel, platform, rolelevel, playtime, playcount, paycount, paysum, rolelastactive, rolecreatetime, fdeviceid, "
                    + "fimei, foaid, fidfa, ldeviceid, limei, loaid, lidfa, phone from dmpaudience where dt = '" + insertdt + "' and 1=2";
            statement.execute(sql);

            // insert overwrite recorddt
            sql = recorddtString + "='" + dt + "', timezone=" + time_zone + ") with dayroleactivetable as (select userid, roleid, platform, channel, rolelevel, 0 as playtime, logtime from rolelogin where " + timeCondition + " union all "
                    + "select userid, roleid, platform, channel, rolelevel, playtime, logtime from rolelogout where " + timeCondition + ") "
                    + "select a.userid, a.roleid, a.channel, a.platform, a.rolelevel, a.playtime, playcount, a.paycount, a.paysum, a.rolelastactive, a.rolecreatetime, ifnull(b.fdeviceid, ''), ifnull(b.fimei, ''), ifnull(b.foaid, ''), ifnull(b.fidfa, ''), ifnull(b.ldeviceid, ''), ifnull(b.limei, ''), ifnull(b.loaid, ''), ifnull(b.lidfa, ''), ifnull(b.phone, '0') from "
                    + "(select userid, roleid, platform, channel, max(rolelevel) as rolelevel, sum(playtime) as playtime, sum(playcount) as playcount, sum(paycount) as paycount, sum(paysum) as paysum, max(rolelastactive) as rolelastactive, min(rolecreatetime) as rolecreatetime from "
                    + "(select userid, roleid, platform, channel, max(rolelevel) as rolelevel, sum(playtime) as playtime, 1 as playcount, 0 as paycount, 0 as paysum, max(logtime) as rolelastactive, min(logtime) as rolecreatetime from dayroleactivetable group by userid, roleid, platform, channel "
                    + "union all select userid, roleid, platform, channel, rolelevel, playtime, playcount, paycount, paysum, rolelastactive, rolecreatetime from dmpaudience where dt = '" + dropdt + "' and timezone = " + time_zone + "  "
                    + "union all select userid, roleid, platform, channel, 0 as rolelevel, 0 as playtime, 0 as playcount, count(distinct logid) paycount, sum(cashadd) as paysum, max(logtime) as rolelastactive, max(logtime) as rolecreatetime from addcash where " + timeCondition + " group by userid, roleid, platform, channel)a group by userid, roleid, platform, channel)a "
                    + "left join (select * from dmpdeviceinfo_kudu)b on a.userid = b.userid and a.platform = b.platform";
            statement.execute(sql);

        } finally {
            closeAllConnection(null, statement, rs);
        }

        // Logged only when every statement succeeds; an exception leaves the method after the
        // finally block without this line.
        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    }

    /**
     * Runs only with exactly three arguments whose first parses as a day; otherwise it exits
     * silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {

            DmpAudience dmpAudience = new DmpAudience();
            dmpAudience.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
