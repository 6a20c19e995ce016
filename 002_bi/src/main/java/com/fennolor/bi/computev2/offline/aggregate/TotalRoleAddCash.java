/*
 * Builds one day's partition of totalroleaddcash, a running record per role (userid, roleid) of
 * creation time, last payment time, server, platform, channel and total cash added. Four
 * statements fill it in order: roles created that day, roles from the previous partition that paid
 * that day, roles from the previous partition that did not pay, and roles that paid but still have
 * no row. The first statement overwrites the partition, so a rerun replaces it. The last reads
 * what the first three wrote, so it must stay last.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * from rolecreate and addcash, generate totalroleaddcash
 */
public class TotalRoleAddCash extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 因为历史数据也要纳入查询
     * select, 从bigdata中查询
     *
     * @param day         计算某天的数据
     * @param statementId getBigDataStatement 的 id
     * @param timezone
     * @throws Exception
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        Statement bdStatement = null;
        ResultSet rs = null;
        final String preDay = DateUtil.getFewDaysAgoString(day, -1);
        try {
            String timePerid_a;
            String timePerid_b;
            String timeSelect_a;
            String timeSelect_b;
            //设置时间条件
            if (is_multi_timezone.equals("true")) {
                //多时间
                final String afterDay = DateUtil.getFewDaysAgoString(day, 1);
                // Multi-timezone mode selects rolecreate and addcash events by eventtime between
                // the start and end of the day in the given timezone. It reads dt partitions from
                // the day before to the day after and renders times as strings shifted by timezone
                // hours. Otherwise the day's dt partition and logtime are used.
                long beginTimeSeconds = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimeSeconds = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                timeSelect_a = " max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as lasttime ";
                timeSelect_b = " max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as lasttime ";
                timePerid_a = " dt >= '" + preDay + "' and dt <= '" + afterDay + "' and eventtime >= " + beginTimeSeconds + " and eventtime <= " + endTimeSeconds + " ";
                timePerid_b = " dt >= '" + preDay + "' and dt <= '" + afterDay + "' and eventtime >= " + beginTimeSeconds + " and eventtime <= " + endTimeSeconds + " ";
            } else {
                //同一时区
                timeSelect_a = " max(logtime) as lasttime ";
                timeSelect_b = " max(logtime) as lasttime ";
                timePerid_a = " dt = '" + day + "' ";
                timePerid_b = " dt = '" + day + "' ";
            }

            //设置查询语句
            bdStatement = getBigDataStatement(statementId);

            //新建角色直接插入, 带上当天充值
            String dataSelect = " a.logtime,IFNULL(b.lasttime,a.logtime),a.userid,a.roleid,a.serverid,a.platform,a.channel,IFNULL(b.wholecashadd,0) " +
                    "from (select logtime,userid,roleid,serverid,platform,channel from rolecreate where " + timePerid_a + ") as a " +
                    "left join (select " + timeSelect_b + ",userid,roleid,sum(cashadd) as wholecashadd from addcash where " + timePerid_b + " " +
                    "group by userid,roleid) as b on a.userid = b.userid and a.roleid = b.roleid";
            // Step one adds roles created today together with today's payments. For a role with no
            // payment today, updatetime falls back to the creation logtime and the cash total to
            // 0.
            bdStatement.execute("insert overwrite table totalroleaddcash partition(dt='" +
                    day + "',timezone=" + timezone + ") select " + dataSelect);

            //老数据插入(参加今天的充值)
            dataSelect = " a.createtime,b.lasttime,a.userid,a.roleid,b.serverid,b.platform,b.channel,(a.wholecashadd + b.wholecashadd) " +
                    "from (select createtime,userid,roleid,wholecashadd from totalroleaddcash where dt = '" + preDay + "' and timezone = " + timezone + ") as a " +
                    "left join (select " + timeSelect_b + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel," +
                    "sum(cashadd) as wholecashadd from addcash where " + timePerid_b + " group by userid,roleid) as b " +
                    "on a.userid = b.userid and a.roleid = b.roleid where b.lasttime is not null ";
            // Step two adds roles from yesterday's partition that paid today; the WHERE on
            // b.lasttime keeps only matched rows. Creation time is kept, server, platform and
            // channel come from today's addcash (max per role), and cash is yesterday's total plus
            // today's. Example: 100 yesterday plus payments of 20 and 10 today gives 130.
            bdStatement.execute("insert into table totalroleaddcash partition(dt='" +
                    day + "',timezone=" + timezone + ") select " + dataSelect);

            //老数据插入（没有参加今天的充值）
            dataSelect = " a.createtime,a.updatetime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.wholecashadd " +
                    "from (select createtime,updatetime,userid,roleid,serverid,platform,channel,wholecashadd from totalroleaddcash where dt = '" +
                    preDay + "' and timezone = " + timezone + ") as a " +
                    "left join (select userid,roleid from addcash where " + timePerid_a + " group by userid,roleid) as b " +
                    "on a.userid = b.userid and a.roleid = b.roleid where b.userid is null ";
            // Step three copies yesterday's roles with no addcash today unchanged. Together with
            // step two, this carries each earlier role forward once.
            bdStatement.execute("insert into table totalroleaddcash partition(dt='" +
                    day + "',timezone=" + timezone + ") select " + dataSelect);

            //新数据插入（今天有充值，但没有角色创建数据）
            dataSelect = " a.lasttime,a.lasttime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.wholecashadd from " +
                    "(select " + timeSelect_b + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel," +
                    "sum(cashadd) as wholecashadd from addcash where " + timePerid_b + " group by userid,roleid) as a " +
                    "left join (select distinct userid,roleid from totalroleaddcash where dt = '" + day + "' and timezone = " + timezone + ") as b " +
                    "on a.userid = b.userid and a.roleid = b.roleid where b.userid is null and a.userid != ''";
            // Step four adds roles paying today that steps one to three have not written. Both
            // creation time and update time take today's last payment time, and rows with an empty
            // userid are dropped.
            bdStatement.execute("insert into table totalroleaddcash partition(dt='" +
                    day + "',timezone=" + timezone + ") select " + dataSelect);

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(null, bdStatement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            TotalRoleAddCash totalRoleAddCash = new TotalRoleAddCash();
            totalRoleAddCash.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
