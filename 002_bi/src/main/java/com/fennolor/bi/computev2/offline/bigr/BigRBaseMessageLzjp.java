/*
 * Builds the daily big-spender user list in bigr_base_message for one day and timezone.
 * selectAndInsertMysql first back-fills zluserid for bound Tencent users in tduserinfo_kudu. It
 * then runs three big-data queries: per-user spend with a representative role and the day's cash,
 * per-user channel, creation and login attributes, and each user's top-spending role. The last two
 * are loaded into maps keyed by userid, and those maps are joined in Java while the first result
 * streams, adding one batched insert per user after the day's old rows are deleted. computeTencent
 * then appends Tencent users that still have no zluserid, taking their fields straight from
 * tduserinfo_kudu.
 */
package com.fennolor.bi.computev2.offline.bigr;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 大R用户基础信息 对应 表bigr_base_message
 */
public class BigRBaseMessageLzjp extends SQLBase {
    /**
     * The logger is looked up by the name "calculate" rather than by class, so its output goes to
     * that shared logger.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement insertMS = null;
        PreparedStatement insertMS1 = null;
        Statement roleMS1 = null;
        ResultSet roleRS1 = null;
        Statement mqlUserCreateZl1 = null;
        ResultSet mqlUserCreateZlRS1 = null;
        Statement roleMS2 = null;
        ResultSet roleRS2 = null;
        Statement mqlBigDataKudu3 = null;
        ResultSet mqlBigDataRS3 = null;

        // Days that fail DateUtil.isOpenedDate produce nothing and leave existing rows untouched;
        // no statement has been opened yet, so there is nothing to close.
        if (!DateUtil.isOpenedDate(day)) {
            return;
        }

        try {
            String subDate = "";
            // With is_multi_timezone "true", dt partitions from day-1 to day+1 are scanned and
            // rows are narrowed by eventtime to the local day's first and last second in the given
            // timezone, because a local day can spill into neighbouring partitions; otherwise the
            // dt partition alone selects the day.
            if (is_multi_timezone.equals("true")) {
                String dateSub1 = DateUtil.getFewDaysAgoString(day, -1);
                String dateAdd1 = DateUtil.getFewDaysAgoString(day, 1);
                long timeMin = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long timeMax = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // subDate is spliced only into the addcash subquery, so only the daily cash column
                // (column 8 of the role query) follows this window; the other filters use dt = day
                // plus the timezone column.
                subDate = " dt >= '" + dateSub1 + "' and dt <= '" + dateAdd1 + "' and eventtime >= " + timeMin + " and eventtime <= " + timeMax + " ";
            } else {
                subDate = " dt = '" + day + "' ";
            }
            roleMS1 = getBigDataStatement(statementId);
            mqlUserCreateZl1 = getBigDataStatement(statementId);
            roleMS2 = getBigDataStatement(statementId);
            // The fourth statement always uses id "3". The upsert below must run before the role
            // and attribute queries, because those read tduserinfo_kudu rows with a non-empty
            // zluserid; rows it fills count toward those users, and rows it leaves empty feed
            // computeTencent.
            mqlBigDataKudu3 = getBigDataStatement("3");

            //为已绑定账号的腾讯用户补全zluserid
            mqlBigDataKudu3.execute("upsert into tduserinfo_kudu (tduserid, zluserid, channel, totalcashadd, createday, lastloginday, lastpayday, lastserverid, maxpayroleid, maxlevelroleid, maxlevelrolename, viplevel, maxleve) select a.tduserid, b.playerid, a.channel, a.totalcashadd, a.createday, a.lastloginday, a.lastpayday, a.lastserverid, a.maxpayroleid, a.maxlevelroleid, a.maxlevelrolename, a.viplevel, a.maxleve from (select * from tduserinfo_kudu where zluserid = '')a inner join (select playerid, split_part(tencentid,':', 2) as tencentid from tencent_zloong_account_bind)b on a.tduserid = b.tencentid");

            StringBuilder sql = new StringBuilder();
            // A user's spend is the rounded totalrolecash sum for the day plus totalcashadd from
            // tduserinfo_kudu rows bound to that userid, and users below bigRMoney are dropped.
            // Result columns: 1 userid, 2 viplevel, 3 roleid, 4 rolename, 5 rolelevel, 6
            // fightvalue, 7 spend, 8 cash added within subDate (0 when none).
            String sqlRole = "select distinct a.userid,a.viplevel,a.roleid,a.rolename,a.rolelevel,a.fightvalue,a.qian,IFNULL(c.qian,0) from " +
                    "(select distinct a.userid,a.viplevel,a.roleid,a.rolename,a.rolelevel,a.fightvalue,b.qian from " +
                    "(select distinct a.userid,a.qian from " +
                    " (select userid, sum(qian) as qian from (select userid, round(sum(totalcash)) qian from totalrolecash " +
                    "where dt='" + day + "' and timezone = " + timezone + " group by userid union all select zluserid as userid, totalcashadd as qian from tduserinfo_kudu where zluserid != '')a group by userid having sum(qian)>=" + bigRMoney + ") a ";
            sql.append(sqlRole);

            //自营时排除specuser中的用户
            if (selfSupport.equals("1")) {
                // This where clause belongs inside the derived table that str closes with ") b",
                // so it must be appended between sqlRole and str.
                String userSql = " left outer join (select distinct userid from specuser where dt>='" + mOpenDate + "') b on a.userid=b.userid where b.userid is null ";
                sql.append(userSql);
            }

            // The representative role is the one with the highest rolelevel, with ties broken by
            // higher viplevel and then lowest roleid. Its rolename is the alphabetically first
            // name in totalrolename, or '0' when there is none. When notinaddtype is non-empty,
            // those addcash types are excluded from the daily cash.
            String str = ") b join(select distinct a.userid,a.viplevel,a.roleid,a.rolelevel,a.fightvalue,ifnull(b.rolename,'0') as rolename from " +
                    "(select userid,first_value(viplevel) over (partition by userid order by rolelevel desc) as viplevel,first_value(roleid) " +
                    "over (partition by userid order by rolelevel desc,viplevel desc,roleid) as roleid,first_value(rolelevel) " +
                    "over (partition by userid order by rolelevel desc) as rolelevel,first_value(fightvalue) " +
                    "over (partition by userid order by rolelevel desc) as fightvalue from roleinfo where dt='" + day + "' and timezone = " + timezone + ") a " +
                    "left join (select distinct roleid, rolename from (select roleid, first_value(rolename) over (partition by roleid " +
                    "order by rolename) as rolename from totalrolename where dt='" + day + "' and timezone = " + timezone + ")a) b on a.roleid=b.roleid) a " +
                    "on a.userid=b.userid) a left outer join " +
                    "(select userid,round(sum(cashadd)) qian from addcash where " + subDate + " " + (StringUtil.isEmpty(notinaddtype) ? "" : ("and addtype not in (" + notinaddtype + ")")) + " group by userid) c on a.userid=c.userid " +
                    "where a.qian>=" + bigRMoney + "";
            sql.append(str);

            // This result is streamed last, so the two lookup maps must be filled before the loop
            // below reads it.
            roleRS1 = roleMS1.executeQuery(sql.toString());
            //用户属性查询
            String sqlCreateZl1 = "select distinct a.userid,b.channel,b.createday,c.maxlgdt,c.serverid, a.maxczdt from (select userid,max(lastday) as maxczdt from totalrolecash " +
                    "where dt='" + day + "' and timezone = " + timezone + " group by userid having round(sum(totalcash))>=" + bigRMoney + ") a " +
                    "inner join (select distinct userid,channel,createday from (select userid, first_value(channel) over (partition by userid order by dt desc,channel) as channel, first_value(dt) over (partition by userid order by " +
                    "dt asc ) as createday from  (select distinct userid, channel, dt from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " + timezone + " " +
                    "and channel <>'0' and serverid=0 and platform =0 union all select zluserid as userid, channel, createday as dt from tduserinfo_kudu where zluserid != '')a) a)b " +
                    "on a.userid=b.userid inner join (select distinct userid, lastlogintime as maxlgdt, serverid from (select userid,lastlogintime as maxlgdt,first_value(serverid) over (partition by userid order by lastlogintime desc,serverid) as serverid,first_value(lastlogintime) " +
                    "over (partition by userid order by lastlogintime desc) as lastlogintime from totaluserlastlogin where dt='" + day + "' and timezone = " + timezone + " and serverid!=0 and platform=0 and channel='0') c)c on a.userid=c.userid ";
            // Only users whose totalrolecash alone reaches bigRMoney appear here, and only if they
            // also have a creation row and a non-zero-server login row. channel comes from the
            // latest creation dt, createday from the earliest, and serverid from the latest login.
            // Columns: userid, channel, createday, maxlgdt, serverid, maxczdt (latest lastday).
            mqlUserCreateZlRS1 = mqlUserCreateZl1.executeQuery(sqlCreateZl1);

            // For each qualifying user, the role with the largest single totalcash row is picked
            // through first_value ordered by totalcash descending.
            String sqlCashRoles = "select distinct a.userid, b.roleid from  (select userid from totalrolecash where dt='" + day + "' and timezone = " + timezone + " group by userid having round(sum(totalcash))>=" + bigRMoney + ") a " +
                    "inner join  (select distinct userid, roleid from  (select userid, first_value(roleid) over (partition by userid order by totalcash desc) as roleid from totalrolecash where dt='" + day + "' and timezone = " + timezone + " ) a)b on a.userid = b.userid";

            roleRS2 = roleMS2.executeQuery(sqlCashRoles);

            // timezone is inlined, leaving 15 placeholders; computeTencent reuses this same text,
            // so both fill parameters in the same order.
            String sqlInsert = "insert into bigr_base_message (day, timezone, userid, channel, createday, roleid, rolename, rolelevel, serverid, viplevel, qian, maxlgdt, category, dayqian, maxczdt, cashroleid) values (?," + timezone + ",?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            insertMS = getMysqlStatement(sqlInsert);
            // Deleting the day and timezone first means a rerun replaces that day's rows instead
            // of duplicating them.
            insertMS.execute("delete from bigr_base_message where day = '" + day + "' and timezone=" + timezone);

            Map<String, String> mapUserCreateZl1 = new HashMap<>();
            Map<String, String> mapCashRoles = new HashMap<>();
            int cat = 0;
            String[] strs = null;

            // The value packs "channel|createday|maxlgdt|serverid|maxczdt", which the split below
            // reads back as indexes 0 to 4; a repeated userid overwrites, so the last row wins.
            while (mqlUserCreateZlRS1.next()) {
                mapUserCreateZl1.put(mqlUserCreateZlRS1.getString(1), mqlUserCreateZlRS1.getString(2) + "|" + mqlUserCreateZlRS1.getString(3) + "|" + mqlUserCreateZlRS1.getString(4) + "|" + mqlUserCreateZlRS1.getString(5) + "|" + mqlUserCreateZlRS1.getString(6));
            }
            while (roleRS2.next()) {
                mapCashRoles.put(roleRS2.getString(1), roleRS2.getString(2));
            }
            while (roleRS1.next()) {
                int qian = roleRS1.getInt(7);
                String uid = roleRS1.getString(1);

                // Users missing from the attribute map are skipped, so someone who reaches the
                // threshold only through tduserinfo_kudu totalcashadd gets no row here.
                if (mapUserCreateZl1.get(uid) == null) {
                    continue;
                }

                if (qian < bigRMoney) {
                    continue;
                }

                // Category 2 needs strictly more than superRMoney. With bigRMoney 10000 and
                // superRMoney 50000, a spend of 9999 is skipped, 50000 gives 1 and 50001 gives 2.
                if (qian > superRMoney) {
                    cat = 2;
                } else {
                    cat = 1;
                }

                strs = mapUserCreateZl1.get(uid).split("\\|");

                insertMS.setString(1, day);
                insertMS.setString(2, uid);
                insertMS.setString(3, strs[0]);
                insertMS.setString(4, strs[1]);
                insertMS.setString(5, roleRS1.getString(3));
                insertMS.setString(6, roleRS1.getString(4));
                insertMS.setInt(7, roleRS1.getInt(5));
                // serverid travels as text inside the packed map value, so it is parsed back to
                // int here.
                insertMS.setInt(8, Integer.parseInt(strs[3]));
                insertMS.setInt(9, roleRS1.getInt(2));
                insertMS.setInt(10, qian);
                // maxlgdt (here) and maxczdt (parameter 14) go through a zero-day shift of
                // DateUtil.getFewDaysAgoString so that they are stored as day strings.
                insertMS.setString(11, DateUtil.getFewDaysAgoString(strs[2], 0));
                insertMS.setInt(12, cat);
                insertMS.setInt(13, roleRS1.getInt(8));
                insertMS.setString(14, DateUtil.getFewDaysAgoString(strs[4], 0));
                // This is null when the user has no entry in the cash-role map.
                insertMS.setString(15, mapCashRoles.get(uid));
                insertMS.addBatch();
            }

            insertMS.executeBatch();
            // Committing here, before the Tencent step, keeps the main rows even if computeTencent
            // later fails.
            insertMS.getConnection().commit();

            // These rows still have an empty zluserid after the upsert, so they are Tencent users
            // with no bound account.
            String sqlCS1 = "select tduserid, channel, totalcashadd, createday, lastloginday, lastpayday, lastserverid, maxpayroleid, maxlevelroleid, maxlevelrolename, viplevel, maxleve from tduserinfo_kudu where zluserid = '' and totalcashadd >= " + bigRMoney + " ";
            mqlBigDataRS3 = mqlBigDataKudu3.executeQuery(sqlCS1);
            insertMS1 = getMysqlStatement(sqlInsert);
            computeTencent(insertMS1, mqlBigDataRS3, day);

            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(insertMS, roleMS1, mqlUserCreateZl1, roleMS2, roleRS1, mqlUserCreateZlRS1, roleRS2);
            // insertMS1 goes to the second close only when insertMS is null and insertMS1 is still
            // open; otherwise null is passed in its place.
            insertMS1 = insertMS == null && insertMS1 != null && !insertMS1.isClosed() ? insertMS1 : null;
            closeAllConnection(insertMS1, mqlBigDataKudu3, mqlBigDataRS3);
        }
    }

    /**
     * Inserts one row per Tencent user, using tduserid as userid. roleid, rolename and rolelevel
     * come from the max-level role, serverid from lastserverid, maxlgdt from lastloginday and
     * maxczdt from lastpayday, while dayqian is 0 and cashroleid is empty. It executes the batch
     * and commits on the given statement's connection.
     */
    public void computeTencent(PreparedStatement insertMS, ResultSet rs, String day) throws Exception {
        String uid = "";
        int qian = 0;
        int cat = 0;
        while (rs.next()) {
            qian = rs.getInt(3);
            uid = rs.getString(1);
            if (qian < bigRMoney) {
                continue;
            }

            // This applies the same threshold and category rule as the main loop, where only spend
            // above superRMoney gives category 2.
            if (qian > superRMoney) {
                cat = 2;
            } else {
                cat = 1;
            }

            insertMS.setString(1, day);
            insertMS.setString(2, uid);
            insertMS.setString(3, rs.getString(2));
            insertMS.setString(4, rs.getString(4));
            insertMS.setString(5, rs.getString(9));
            insertMS.setString(6, rs.getString(10));
            insertMS.setInt(7, rs.getInt(12));
            insertMS.setInt(8, rs.getInt(7));
            insertMS.setInt(9, rs.getInt(11));
            insertMS.setInt(10, qian);
            insertMS.setString(11, rs.getString(5));
            insertMS.setInt(12, cat);
            insertMS.setInt(13, 0);
            insertMS.setString(14, rs.getString(6));
            insertMS.setString(15, "");
            insertMS.addBatch();
        }

        insertMS.executeBatch();
        insertMS.getConnection().commit();
    }

    public static void main(String[] args) throws Exception {
        // The arguments are day, statementId and timezone. Any other count, or a day that
        // DateUtil.getDay rejects, makes the run do nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            BigRBaseMessageLzjp bigRBase = new BigRBaseMessageLzjp();
            bigRBase.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
