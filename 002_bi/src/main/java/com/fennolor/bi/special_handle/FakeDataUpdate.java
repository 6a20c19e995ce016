/*
 * Runs a promotion pass over fake_data_kudu in which most source tables are read without a day
 * filter. Accounts move to usertype 3 for reaching the cash threshold, matched by openid and again
 * by userid, or for renaming a role. Accounts recorded with usertype other than 3 in the
 * lzkp_parquet and yslzm_parquet tables but absent here are added as rule -1 when they also
 * reached the threshold. Usertype 1 rows whose target flag is still 1 move to usertype 2 for cash,
 * rebinding, the password table or the device-model list, and a diamond step resets rule6 to 1 on
 * matching rows. The steps share one statement and each reads what the previous ones wrote.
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

public class FakeDataUpdate extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * The statementId argument is only logged, because the statement is always opened with "3". An
     * exception stops the remaining steps, while the earlier upserts stay applied.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                day, statementId, timezone);
        TimeUtil timer = new TimeUtil();

        Statement stmt1 = null, stmt2 = null;
        ResultSet rs = null;

        try {

            // Order matters here. The rule -1 insert writes usertype 3 directly, so those rows are
            // skipped by every later step. Each usertype 2 step requires usertype 1, so once a row
            // is promoted the later ones no longer match it: a row that has both cash and a
            // changebind record ends with rule4 2 but rule5 still 1.
            stmt1 = getBigDataStatement("3");

            // Only the presence of "8" is checked in this job; it gates the device-model step at
            // the end.
            List<String> rule_list = Arrays.asList(fakeDataRule.split(","));

            // 拼接sdk_server的appid列表
            String server_appid_item = "";
            // An empty or null sdkServerAppid leaves server_appid_item empty, and then the
            // sdk_game_user_kudu lookups read every appid.
            if (sdkServerAppid != null && !sdkServerAppid.isEmpty()) {
                String[] server_appid = sdkServerAppid.split("\\|");
                // For sdkServerAppid "a|b" this gives " ('a','b') ", where the escaped split is
                // needed because "|" is a regex metacharacter.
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

            // 按userid匹配充值达到阈值的已有用户，标记为usertype 3、rule4 = 2
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct a.dt, a.openid, a.userid, a.username, a.deviceid, a.rule, 3, a.twicevalidation, 2, a.rule5, a.rule6, a.rule7, a.rule8, \'" + day + "\' " +
                    "from (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and usertype != 3)a " +
                    "inner join (select distinct b.userid from " +
                    "(select distinct cast(split_part(userid, '$', 1) as bigint) as openid " +
                    "from addcash_view where cashadd >= " + fakeDataCashadd + ")a " +
                    "inner join (select distinct openid, userid from sdk_parquet.sdk_game_user_kudu "
                    + (server_appid_item.isEmpty() ? "" : " where appid in " + server_appid_item)
                    + ")b on a.openid = b.openid)b " +
                    "on a.userid = b.userid"
            );

            // 改过角色名的已有用户，标记为usertype 3、rule6 = 2
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct a.dt, a.openid, a.userid, a.username, a.deviceid, a.rule, 3, a.twicevalidation, a.rule4, a.rule5, 2, a.rule7, a.rule8, \'" + day + "\' " +
                    "from (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and usertype != 3)a " +
                    "inner join (select distinct cast(split_part(userid, '$', 1) as bigint) as openid " +
                    "from rolenamechange)b on a.openid = b.openid"
            );

            // 其他库中有记录、本表没有且充值达到阈值的用户，新增rule = -1的记录
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct \'" + day + "\', a.openid, a.userid, a.username, \'\', -1, 3, 1, 2, 2, 2, 2, 2, \'" + day + "\' " +
                    "from (select distinct a.userid, b.openid, a.username from " +
                    "(select a.* from " +
                    " (select distinct userid, username from lzkp_parquet.fake_data_kudu where usertype != 3 " +
                    "union all " +
                    "select distinct userid, username from yslzm_parquet.fake_data_kudu where usertype != 3)a " +
                    "left join (select * from fake_data_kudu)b on a.userid = b.userid where b.userid is null)a " +
                    "inner join (select distinct openid, userid from sdk_parquet.sdk_game_user_kudu "
                    + (server_appid_item.isEmpty() ? "" : " where appid in " + server_appid_item)
                    + ")b on a.userid = b.userid)a " +
                    "inner join (select distinct cast(split_part(userid, '$', 1) as bigint) as openid " +
                    "from addcash_view where cashadd >= " + fakeDataCashadd + ")b on a.openid = b.openid"
            );

            // 充值达到阈值的普通用户，标记为usertype 2、rule4 = 2
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct b.dt, b.openid, b.userid, b.username, b.deviceid, b.rule, 2, b.twicevalidation, 2, b.rule5, b.rule6, b.rule7, b.rule8, \'" + day + "\' " +
                    "from (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and usertype=1 and rule4 =1 and twicevalidation=1)b " +
                    "inner join (select distinct cast(split_part(userid, '$', 1) as bigint) as openid " +
                    "from addcash_view where cashadd >= " + fakeDataCashadd + ")a on a.openid = b.openid"
            );

            // 改绑过的普通用户，标记为usertype 2、rule5 = 2
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct b.dt, b.openid, b.userid, b.username, b.deviceid, b.rule, 2, b.twicevalidation, b.rule4, 2, b.rule6, b.rule7, b.rule8, \'" + day + "\' " +
                    "from (select distinct openid from sdk_parquet.changebind)a " +
                    "inner join (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and usertype=1 and rule5 =1 and twicevalidation=1)b on a.openid = b.openid"
            );

            // 当天钻石消耗占产出比低于1%且未改角色名的用户，rule6置为1
            String fewDaysCreateAgoDay = DateUtil.getFewDaysAgoString(day, -2);
            // Each role on day gets -diamondconsume/diamondproduce, or 0 when diamondproduce is 0,
            // so no division by zero occurs. Because the max per openid must be below 0.01, every
            // role has to be under it: a diamondconsume of -5 with a diamondproduce of 1000 gives
            // 0.005 and passes, while -20 gives 0.02 and fails. The openid must also appear in
            // totalusercreate between mOpenDate and fewDaysCreateAgoDay, or in remove_userid_kudu,
            // and have no rolenamechange row. Matching rows with rule6 2 get rule6 1 and keep
            // their usertype.
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct c.dt, c.openid, c.userid, c.username, c.deviceid, c.rule, c.usertype, c.twicevalidation, c.rule4, c.rule5, 1, c.rule7, c.rule8, \'" + day + "\' " +
                    "from (select distinct a.openid from " +
                    "(select distinct a.openid from (select a.openid, max(diamondPercent) as diamondPercent from " +
                    "(select cast(split_part(userid, '$', 1) as bigint) as openid, roleid, -diamondconsume/diamondproduce as diamondPercent from roleinfo " +
                    "where dt = \'" + day + "\' and diamondproduce != 0 union all select cast(split_part(userid, '$', 1) as bigint) as openid, roleid, 0 as diamondPercent from roleinfo " +
                    "where dt = \'" + day + "\' and diamondproduce =0)a group by a.openid)a " +
                    "inner join (select distinct dt, cast(split_part(userid, '$', 1) as bigint) as openid from totalusercreate " +
                    "where dt >= \'" + mOpenDate + "\' and dt <= \'" + fewDaysCreateAgoDay + "\' and channel = \'0\' and platform = 0 and serverid = 0 " +
                    "union all select distinct dt, cast(split_part(userid, '$', 1) as bigint) as openid from remove_userid_kudu where dt >= \'" + mOpenDate + "\' and usertype = 1)b " +
                    "on a.openid =b.openid where a.diamondPercent < 0.01)a " +
                    "left join (select distinct cast(split_part(userid, '$', 1) as bigint) as openid from rolenamechange)b on a.openid = b.openid " +
                    "where b.openid is null)b " +
                    "inner join (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and usertype=1 and rule6 =2 and twicevalidation=1)c on b.openid = c.openid"
            );

            // password表中type为1的普通用户，标记为usertype 2、rule7 = 2
            stmt1.execute("upsert into fake_data_kudu " +
                    "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                    "select distinct b.dt, b.openid, b.userid, b.username, b.deviceid, b.rule, 2, b.twicevalidation, b.rule4, b.rule5, b.rule6, 2, b.rule8, \'" + day + "\' " +
                    "from (select distinct userid from sdk_parquet.password where type = 1)a " +
                    "inner join (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and usertype=1 and rule7 =1 and twicevalidation=1)b on a.userid = b.userid"
            );

            // 设备型号清单中的zulong用户，标记为usertype 2、rule8 = 2
            if (!rule_list.contains("8")) {
                // Runs only when "8" is missing from fakeDataRule. It matches openids whose userid
                // has 'fennolor' as its second '$' part in any fake_data_devicemodel partition.
                stmt1.execute("upsert into fake_data_kudu " +
                        "(dt, openid, userid, username, deviceid, rule, usertype, twicevalidation, rule4, rule5, rule6, rule7, rule8, updatedt) " +
                        "select distinct a.dt, a.openid, a.userid, a.username, a.deviceid, a.rule, 2, a.twicevalidation, a.rule4, a.rule5, a.rule6, a.rule7, 2, \'" + day + "\' " +
                        "from (select * from fake_data_kudu where dt >= \'" + mOpenDate + "\' and usertype=1 and rule8 =1 and twicevalidation=1)a " +
                        "inner join (select distinct cast(split_part(userid, '$', 1) as bigint) as openid " +
                        "from fake_data_devicemodel where split_part(userid, '$', 2) = 'fennolor')b on a.openid = b.openid"
                );
            }

            // Reached only after every upsert has succeeded, so the logged time covers the full
            // pass.
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Releases the statement on both success and failure.
            closeAllConnection(stmt2, stmt1, rs);
        }

    }

    /**
     * The job runs only with exactly three arguments and a first argument that DateUtil.getDay
     * accepts; otherwise nothing is executed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null)
            {
                new FakeDataUpdate().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
