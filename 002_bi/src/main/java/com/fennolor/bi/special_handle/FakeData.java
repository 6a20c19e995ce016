/*
 * Runs one day's flagging pass over fake_data_kudu as a fixed sequence of upsert statements on a
 * single big-data statement. It first promotes recorded accounts to usertype 3 when they reached
 * the cash threshold or renamed a role. It then adds first-time records for accounts caught by
 * device sharing, a fixed appid list, password recovery and, optionally, the removed-device list.
 * Last, it promotes usertype 1 rows to usertype 2 and back-fills missing identities on rule 3
 * rows. Every step reads what the earlier ones wrote, so the order decides which rule and usertype
 * an account ends with.
 */
package com.fennolor.bi.special_handle;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeData extends SQLBase {
    /**
     * Logs under the shared "calculate" logger name rather than this class's name, so all these
     * jobs write to one log category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * The statementId argument is only logged, because the statement is always opened with "3". An
     * exception from any execute skips the remaining steps and goes straight to the finally block,
     * while the steps already executed stay applied.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                day, statementId, timezone);
        TimeUtil timer = new TimeUtil();

        Statement stmt1 = null, stmt2 = null;
        ResultSet rs = null;

        try {

            // 获取前1天日期
            String fewDaysAgoDay = DateUtil.getFewDaysAgoString(day, -1);
            // Only the usertype 2 cash step near the end uses this filter; the usertype 3 cash
            // step reads addcash_view with no day bound.
            String timeCutoffCondition;
            // 多时区时按事件时间截取当天数据
            if (is_multi_timezone.equals("true"))
            {
                // The multi-timezone branch is taken only when is_multi_timezone equals "true"
                // exactly, case included. The dt range then spans the partitions from
                // fewDaysAgoDay to next_day, and eventtime is clamped to day's 00:00:00 to
                // 23:59:59 computed with the timezone argument. Rows stored under a neighbouring
                // dt that fall on day locally are therefore still counted.
                String next_day = DateUtil.getFewDaysAgoString(day, 1);
                String startTime = day + " 00:00:00";
                String endTime = day + " 23:59:59";
                long startTimestamp = TimeUtil.strToTimestamp(startTime, timezone);
                long endTimestamp = TimeUtil.strToTimestamp(endTime, timezone);
                // For a day D this yields " dt >= 'P' and dt <= 'N' and eventtime >= S and
                // eventtime <= E ", with P and N the neighbouring days and S and E the two
                // timestamps.
                timeCutoffCondition = " dt >= \'" + fewDaysAgoDay + "\' and dt <= \'" + next_day + "\' and eventtime >= " + startTimestamp +
                        " and eventtime <= " + endTimestamp + " ";
            }
            else
            {
                // With a single timezone, the partition key alone selects the day.
                timeCutoffCondition = " dt = \'" + day + "\' ";
            }

            // Every query runs on this one statement in source order. The two usertype 3 steps
            // only touch rows not yet at 3 and rewrite each one with its own values, changing only
            // usertype, one flag and updatedt. Each insert step anti-joins fake_data_kudu since
            // mOpenDate, so an openid gets a record only from the first step that matches it. For
            // example, an account registered on a device with 10 or more accounts that day, which
            // also reset its password, keeps rule 1.
            stmt1 = getBigDataStatement("3");

            // If fakeDataRule is "3,8", this gives ["3","8"], and the rule 3 step below is
            // skipped. Matching is exact, so an entry written as " 3" with a space would not skip
            // it.
            List<String> rule_list = Arrays.asList(fakeDataRule.split(","));

            // 拼接sdk_server的appid列表
            String server_appid_item = "";
            // When sdkServerAppid is null or empty, server_appid_item stays empty and every query
            // that uses it drops its appid filter, reading all appids.
            if (sdkServerAppid != null && !sdkServerAppid.isEmpty()) {
                // The pipe must be escaped because split takes a regex, and an unescaped "|" would
                // split between every character.
                String[] server_appid = sdkServerAppid.split("\\|");
                // For sdkServerAppid "a|b" this produces " ('a','b') ", ready to follow "appid
                // in".
                server_appid_item = " (\'" + String.join("\',\'", server_appid) + "\') ";
            }

            // 充值达到阈值的已有用户，标记为usertype 3、rule4 = 2
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct a.dt, a.openid, a.userid, a.username, a.deviceid, a.rule, 3, a.twicevalidation, 2, a.rule5, a.rule6, a.rule7, a.rule8, \'" + day + "\' " +
                    "from (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and usertype != 3)a " +
                    "inner join (select distinct cast(split_part(userid, '$', 1) as bigint) as openid " +
                    "from addcash_view where cashadd >= " + fakeDataCashadd + ")b on a.openid = b.openid"
            );

            // 改过角色名的已有用户，标记为usertype 3、rule6 = 2
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct a.dt, a.openid, a.userid, a.username, a.deviceid, a.rule, 3, a.twicevalidation, a.rule4, a.rule5, 2, a.rule7, a.rule8, \'" + day + "\' " +
                    "from (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and usertype != 3)a " +
                    "inner join (select distinct cast(split_part(userid, '$', 1) as bigint) as openid " +
                    "from rolenamechange)b on a.openid = b.openid"
            );

            // 同机多号：当天注册10个及以上账号的设备，新增rule = 1的记录
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct \'" + day + "\', a.openid, a.userid, a.username, a.deviceid, 1, 1, 1, 1, 1, 2, 1, 1, " +
                    " \'" + day + "\' from (select distinct b.deviceid, b.userid, b.openid, b.username " +
                    "from (select deviceid from sdk_parquet.loongregister where dt = \'" + day +
                    "\' group by deviceid having count(distinct userid) >= 10 or count(distinct openid) >= 10)a " +
                    "inner join (select distinct deviceid, userid, openid, username " +
                    "from sdk_parquet.loongregister where dt = \'" + day + "\' " + (server_appid_item.isEmpty() ? "" : " and appid in " + server_appid_item)
                    + " )b on a.deviceid = b.deviceid)a " +
                    "left join (select distinct openid from fake_data_kudu where dt >= \'" + mOpenDate + "\')b on a.openid = b.openid " +
                    "where b.openid is null"
            );

            // 指定appid当天注册的账号，新增rule = 2的记录
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct \'" + day + "\', a.openid, a.userid, a.username, \'\', 2, 1, 1, 1, 1, 2, 1, 1, \'" + day + "\' " +
                    "from (select distinct userid, openid, username from sdk_parquet.loongregister " +
                    "where dt = \'" + day + "\' and appid in ('jztkcadandroid', 'zjlmandroid', 'jztkcios', 'zjlmios'))a " +
                    "left join (select distinct openid from fake_data_kudu where dt >= \'" + mOpenDate + "\')b on a.openid = b.openid " +
                    "where b.openid is null"
            );

            // 当天找回密码的账号，新增rule = 2的记录
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct \'" + day + "\', a.openid, a.userid, a.username, a.deviceid, 2, 1, 1, 1, 1, 2, 1, 1, \'" + day + "\' " +
                    "from (select distinct b.deviceid, b.userid, b.openid, b.username " +
                    "from (select distinct emailphone from sdk_parquet.sendcaptcha where dt = \'" + day +
                    "\' and operationtype = 'getbackpasswd' )a " +
                    "inner join (select distinct deviceid, userid, openid, username from sdk_parquet.loongregister "
                    + (server_appid_item.isEmpty() ? "" : " where appid in " + server_appid_item)
                    + ")b on a.emailphone = b.username)a " +
                    "left join (select distinct openid from fake_data_kudu where dt >= \'" + mOpenDate + "\')b on a.openid = b.openid " +
                    "where b.openid is null"
            );

            // 当天活跃且在剔除设备表中的账号，新增rule = 3的记录
            if (!rule_list.contains("3")) {
                // This step runs only when rule_list lacks "3". It takes accounts active on day in
                // the given timezone whose device appears in remove_deviceid_kudu with devicetype
                // 1 and devicesource 8. userid and username come from loongregister, and when no
                // match exists they default to 0 and '' with twicevalidation 0. The last step of
                // this method fills those blanks from sdk_game_user_kudu and sdk_account_kudu,
                // choosing cellphone, then email, then name as username.
                stmt1.execute("upsert into fake_data_kudu " +
                        "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                        "select distinct \'" + day + "\', a.openid, userid, username, a.deviceid, 3, 1, twicevalidation, 1, 1, 2, 1, 1, \'" + day + "\' " +
                        "from (select distinct a.openid, ifnull(b.userid, 0) as userid, ifnull(b.username, '') as username, " +
                        "case when b.username is null and b.userid is null then 0 else 1 end as twicevalidation, a.deviceid from " +
                        "(select distinct cast(split_part(a.userid, '$', 1) as bigint) as openid, a.deviceid from " +
                        "(select distinct userid, deviceid from dayuseractive_view where dt = \'" + day + "\' and timezone = " + timezone + ")a " +
                        "inner join (select distinct deviceid from remove_deviceid_kudu where dt >= \'" + mOpenDate + "\' and devicetype =1 and devicesource = 8)b " +
                        "on a.deviceid = b.deviceid)a " +
                        "left join (select distinct userid, openid, username from sdk_parquet.loongregister)b on a.openid = b.openid)a " +
                        "left join (select distinct openid from fake_data_kudu where dt >= \'" + mOpenDate + "\')b on a.openid = b.openid " +
                        "where b.openid is null"
                );
            }

            // 当天充值达到阈值的普通用户，标记为usertype 2、rule4 = 2
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct b.dt, b.openid, b.userid, b.username, b.deviceid, b.rule, 2, b.twicevalidation, 2, b.rule5, b.rule6, b.rule7, b.rule8, \'" + day + "\' " +
                    "from (select distinct cast(split_part(userid, '$', 1) as bigint) as openid " +
                    "from addcash_view where " + timeCutoffCondition + " and cashadd >= " + fakeDataCashadd + ")a " +
                    "inner join (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and usertype=1)b " +
                    "on a.openid = b.openid"
            );

            // 改绑过的普通用户，标记为usertype 2、rule5 = 2
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct b.dt, b.openid, b.userid, b.username, b.deviceid, b.rule, 2, b.twicevalidation, b.rule4, 2, b.rule6, b.rule7, b.rule8, \'" + day + "\' " +
                    "from (select distinct openid from sdk_parquet.changebind)a " +
                    "inner join (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and usertype=1)b on a.openid = b.openid"
            );

            // 补全rule = 3记录中缺失的userid和username
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct a.dt, a.openid, b.userid, case when cellphone !='' then cellphone when email != '' then email else name end as username, " +
                    "a.deviceid, a.rule, a.usertype, 1, a.rule4, a.rule5, a.rule6, a.rule7, a.rule8, \'" + day + "\' " +
                    "from (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and (userid = 0 or username = '') and rule = 3)a " +
                    "inner join (select distinct openid, userid from sdk_parquet.sdk_game_user_kudu "
                    + (server_appid_item.isEmpty() ? "" : " where appid in " + server_appid_item)
                    + ")b on a.openid = b.openid " +
                    "inner join (select distinct userid, name, email, cellphone from sdk_parquet.sdk_account_kudu)c on b.userid = c.userid"
            );

            // The final steps run after the inserts so that rows created today can already be
            // promoted to usertype 2 by the day's cash or by a changebind record, or completed by
            // the rule 3 back-fill, in the same run.
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Runs even when an execute throws, so the statement is released on failure too.
            closeAllConnection(stmt2, stmt1, rs);
        }

    }

    /**
     * The job runs only with exactly three arguments and a first argument that DateUtil.getDay
     * accepts; otherwise it does nothing and exits silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null)
            {
                new FakeData().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
