/*
 * Rebuilds one day's partition of totalrolecurrencyconsume, a running per-role total of currency
 * spent, split by currency type. selectAndInsertMysql first overwrites the day partition with the
 * roles created that day. It then appends, in order: yesterday's rows that spent again today,
 * yesterday's placeholder rows that spent today, yesterday's rows left unchanged, and finally any
 * role and currency pair that spent today but is still absent from the partition. Each step reads
 * the currency log through the same time clause. The last step reads rows the earlier steps wrote,
 * so the statements must run in this order.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalRoleCurrencyConsume extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /***
     * 查询当天的货币消耗，聚合之后，写入totalrolecurrencyconsume表
     * @throws Exception
     * 用户、角色维度累计消耗的货币总量
     */
    @Override
    public void selectAndInsertMysql(String date, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        Statement statement = null;
        ResultSet resultSet = null;

        // yesterday names the previous snapshot partition that every carry-over step reads; in
        // multi-timezone mode it is also the lower dt bound.
        String yesterday = DateUtil.getFewDaysAgoString(date, -1);
        try{
            String lasttime_select = "";
            String time = "";
            // A local day can span neighbouring dt partitions, so multi-timezone mode scans dt
            // from yesterday to tomorrow and then keeps only eventtime between the epoch seconds
            // of local 00:00:00 and 23:59:59. lasttime is rebuilt from eventtime shifted by
            // timezone hours. Otherwise a single dt partition is read and logtime is used as it
            // is.
            if (is_multi_timezone.equals("true")) {
                String tomorrow = DateUtil.getFewDaysAgoString(date, 1);
                long before = TimeUtil.strToTimestamp(date + " 00:00:00", timezone);
                long next = TimeUtil.strToTimestamp(date + " 23:59:59", timezone);
                lasttime_select = " max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as lasttime ";
                time = " dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + before + " and eventtime <= " + next + " ";
            }
            else{
                lasttime_select = " max(logtime) as lasttime ";
                time = " dt = '" + date + "' ";
            }

            statement = getBigDataStatement(statementId);
            String sql = "";

            //当天创建的角色，关联当天的货币消耗，无消耗的记为-999
            sql =  "insert overwrite table totalrolecurrencyconsume partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select a.logtime,IFNULL(b.lasttime,a.logtime),a.userid,a.roleid,a.serverid,a.platform,a.channel,IFNULL(b.currencytype,-999),IFNULL(b.wholeconsume,0) "
            + "from "
            +   "(select logtime,userid,roleid,serverid,platform,channel from rolecreate where " + time + ") as a left join "
            +   "(select " + lasttime_select + ",userid,roleid,currencytype,sum(changenum) as wholeconsume from currency where " + time + " and changenum < 0 group by userid,roleid,currencytype) as b "
            + "on a.userid = b.userid and a.roleid = b.roleid";
            // Insert overwrite replaces whatever the day partition held, so the appends below
            // start from today's created roles only. Only negative changenum counts, so
            // wholeconsume is a negative sum: changes of -10 and -5 give -15. A created role with
            // no spend gets currencytype -999 and 0, and its update time falls back to its
            // creation logtime.
            statement.execute(sql);

            //从currency表，除creat以外的其他表，消耗的货币量不是-999,属于有标签的消耗
            sql =  "insert into table totalrolecurrencyconsume partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select a.createtime,b.lasttime,a.userid,a.roleid,b.serverid,b.platform,b.channel,a.currencytype,(a.wholeconsume + b.wholeconsume) as wholeconsume "
            + "from "
            +   "(select createtime,userid,roleid,currencytype,wholeconsume from totalrolecurrencyconsume where dt = '" + yesterday + "' and timezone = " + timezone + ") as a left join "
            +   "(select " + lasttime_select + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel,currencytype,sum(changenum) as wholeconsume from currency where " + time + " and changenum < 0 group by userid,roleid,currencytype) as b "
            + "on a.userid = b.userid and a.roleid = b.roleid and a.currencytype = b.currencytype where b.lasttime is not null and a.currencytype != -999";
            // Joining on currencytype too matches each of yesterday's real currencies only to
            // today's spend in that same currency, and the two sums add: -100 + -20 = -120.
            // Server, platform and channel come from today's log via max, because the grouping is
            // by user, role and currency only.
            statement.execute(sql);

            //昨天记录为无标签(-999)，今天有消耗的角色，插入今天的消耗
            sql =  "insert into table totalrolecurrencyconsume partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select a.createtime,b.lasttime,a.userid,a.roleid,b.serverid,b.platform,b.channel,b.currencytype,b.wholeconsume "
            + "from "
            +   "(select createtime,userid,roleid,currencytype,wholeconsume from totalrolecurrencyconsume where dt = '" + yesterday + "' and timezone = " + timezone + ") as a left join "
            +   "(select " + lasttime_select + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel,currencytype,sum(changenum) as wholeconsume from currency where " + time + " and changenum < 0 group by userid,roleid,currencytype) as b "
            + "on a.userid = b.userid and a.roleid = b.roleid where b.lasttime is not null and a.currencytype = -999";
            // Placeholder rows are joined without currencytype. One -999 row therefore fans out
            // into one row per currency the role spent today, and the placeholder itself is not
            // copied.
            statement.execute(sql);

            //昨天有标签货币的记录，今天该货币没有消耗，继承昨天的数据
            sql =  "insert into table totalrolecurrencyconsume partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select a.createtime,a.updatetime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.currencytype,a.wholeconsume "
            + "from "
            +   "(select createtime,updatetime,userid,roleid,serverid,platform,channel,currencytype,wholeconsume from totalrolecurrencyconsume where dt = '" + yesterday + "' and timezone = " + timezone + ") as a left join "
            +   "(select " + lasttime_select + ",userid,roleid,currencytype,sum(changenum) as wholeconsume from currency where " + time + " and changenum < 0 group by userid,roleid,currencytype) as b "
            + "on a.userid = b.userid and a.roleid = b.roleid and a.currencytype = b.currencytype where b.lasttime is null and a.currencytype != -999";
            // Real-currency rows with no spend today in that same currency are copied unchanged,
            // updatetime included.
            statement.execute(sql);

            //昨天记录为无标签(-999)，今天仍没有消耗，继承昨天的数据
            sql =  "insert into table totalrolecurrencyconsume partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select a.createtime,a.updatetime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.currencytype,a.wholeconsume "
            + "from "
            +   "(select createtime,updatetime,userid,roleid,serverid,platform,channel,currencytype,wholeconsume from totalrolecurrencyconsume where dt = '" + yesterday + "' and timezone = " + timezone + ") as a left join "
            +   "(select " + lasttime_select + ",userid,roleid,currencytype,sum(changenum) as wholeconsume from currency where " + time + " and changenum < 0 group by userid,roleid,currencytype) as b "
            + "on a.userid = b.userid and a.roleid = b.roleid where b.lasttime is null and a.currencytype = -999";
            // A -999 row is carried over only if the role spent nothing in any currency today;
            // otherwise the third step has already replaced it.
            statement.execute(sql);

            //只有第一次消耗的用户，加入
            sql =  "insert into table totalrolecurrencyconsume partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select a.lasttime,a.lasttime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.currencytype,a.wholeconsume "
            + "from "
            +   "(select " + lasttime_select + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel,currencytype,sum(changenum) as wholeconsume from currency where " + time + " and changenum < 0 group by userid,roleid,currencytype) as a left join "
            +   "(select userid,roleid,currencytype from totalrolecurrencyconsume where dt = '" + date + "' and timezone = " + timezone + ") as b on a.userid = b.userid and a.roleid = b.roleid and a.currencytype = b.currencytype where b.userid is null and a.userid != ''";
            // Anything that spent today but has no (userid, roleid, currencytype) row yet in
            // today's partition is new, so createtime and updatetime both take lasttime. Rows with
            // an empty userid are skipped. Running this before the other appends would insert rows
            // that they then insert again.
            statement.execute(sql);

            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        }
        finally {
            closeAllConnection(null, statement, resultSet);
        }
    }

    /**
     * Expects exactly date, statementId and timezone. With any other count, or a date that
     * DateUtil.getDay rejects, it returns without running or logging.
     */
    public static void main(String [] args) throws Exception{
        if (args.length != 3 || DateUtil.getDay(args[0]) == null)
        {
            return;
        }
        TotalRoleCurrencyConsume sd= new TotalRoleCurrencyConsume();
        sd.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
