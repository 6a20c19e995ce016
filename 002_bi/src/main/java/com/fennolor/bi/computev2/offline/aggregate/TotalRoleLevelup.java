/*
 * Rebuilds one day's partition of totalrolelevelup, which holds per role the lowest level seen
 * before levelling, the highest level reached and the highest VIP level. The day partition is
 * first overwritten with the roles created that day. It is then appended with yesterday's roles
 * merged with today's levelups, yesterday's roles with no levelup today copied unchanged, and
 * finally roles that levelled today but are still missing from the partition. Every query shares
 * the same time clause and lasttime expression. The last query reads rows the earlier ones wrote,
 * so the order must stay.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalRoleLevelup extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /***
     * @throws Exception
     * 计算天维度的角色等级、vip等级
     */
    @Override
    public void selectAndInsertMysql(String date, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        Statement statement = null;
        ResultSet resultSet = null;

        String yesterday = DateUtil.getFewDaysAgoString(date, -1);
        try{
            String lasttime_select = "";
            String time_condi = "";
            // A local day may straddle dt partitions, so multi-timezone mode scans dt from
            // yesterday to tomorrow and cuts eventtime to the local day's epoch bounds. Otherwise
            // only the dt = date partition is read, and lasttime is the plain max logtime.
            if (is_multi_timezone.equals("true")) {
                String tomorrow = DateUtil.getFewDaysAgoString(date, 1);
                long before = TimeUtil.strToTimestamp(date + " 00:00:00", timezone);
                long next = TimeUtil.strToTimestamp(date + " 23:59:59", timezone);
                lasttime_select = " max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as lasttime ";
                time_condi = " dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + before + " and eventtime <= " + next + " ";
            }
            else{
                lasttime_select = " max(logtime) as lasttime ";
                time_condi = " dt = '" + date + "' ";
            }

            statement = getBigDataStatement(statementId);
            String sql = "";

            //首次有创建角色的，覆盖等级的最大值、最小值,同时升级也在当天发生
            sql = "insert overwrite table totalrolelevelup partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select a.logtime,IFNULL(b.lasttime,a.logtime),a.userid,a.roleid,a.serverid,a.platform,a.channel,IFNULL(b.minbeforeLevel,1), IFNULL(b.maxafterLevel,1),IFNULL(b.maxviplevel,0) "
            + "from "
            +   "(select logtime,userid,roleid,serverid,platform,channel from rolecreate where " + time_condi + ") as a left join "
            +   " (select " + lasttime_select + ",userid,roleid,min(beforelevel) as minbeforeLevel,max(afterlevel) as maxafterLevel,max(viplevel) as maxviplevel from rolelevelup where  " + time_condi + " group by userid,roleid) as b "
           	+" on a.userid = b.userid and a.roleid = b.roleid"; 
            // Roles created today with no levelup today default to before level 1, after level 1
            // and VIP 0. A role with levelups 1→3 and 3→5 today gets 1 and 5.
            statement.execute(sql);

            //以前就有的角色，在当天有升级记录，createtime继承昨天的记录
            sql = "insert into table totalrolelevelup partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select a.createtime,b.lasttime,a.userid,a.roleid,b.serverid,b.platform,b.channel,least(ifnull(a.beforelevel,b.minbeforeLevel),b.minbeforeLevel),b.maxafterLevel,greatest(ifnull(a.viplevel,0),b.maxviplevel) "
            + "from "
            +   "(select createtime,userid,roleid,beforelevel,viplevel from totalrolelevelup where dt = '" + yesterday + "' and timezone=" + timezone + ") as a left join "
            +   " (select " + lasttime_select + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel,min(beforeLevel) as minbeforeLevel, max(afterLevel) as maxafterLevel,max(viplevel) as maxviplevel from rolelevelup where " + time_condi + " group by userid,roleid) as b "
           	+" on a.userid = b.userid and a.roleid = b.roleid where b.lasttime is not null";
            // Roles in yesterday's snapshot that levelled today take today's max afterlevel; the
            // lowest beforelevel and highest viplevel are merged with yesterday's row.
            statement.execute(sql);

            //非首次的非升级统计: 以前就有的角色，在当天没有升级记录，需要继承昨天的记录
            sql = "insert into table totalrolelevelup partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select a.createtime,a.updatetime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.beforelevel,a.afterlevel,a.viplevel "
         	+" from "
        	+"	(select createtime,updatetime,userid,roleid,serverid,platform,channel,beforelevel,afterlevel,viplevel from totalrolelevelup where dt = '" + yesterday + "' and timezone=" + timezone +") as a "
        	+"	left join  "
        	+"	(select userid,roleid from rolelevelup where " + time_condi + " group by userid,roleid) as b on a.userid = b.userid and a.roleid = b.roleid where b.userid is null";
            // The right side only lists who levelled today. Any role in yesterday's snapshot
            // without a match there is carried over with every column, updatetime included, so its
            // levels stay frozen until it levels again.
            statement.execute(sql);
            
            //当天首次升级、尚未记录的用户,createtime取当天最后一次升级的时间
            sql = "insert into table totalrolelevelup partition(dt='" + date + "',timezone=" + timezone + ") "
                    + "select a.lasttime,a.lasttime,a.userid,a.roleid,a.serverid,a.platform,a.channel,a.minbeforeLevel,a.maxafterLevel,a.maxviplevel"
                    + " from "
                    + "(select " + lasttime_select + ",userid,roleid,max(serverid) as serverid,max(platform) as platform,max(channel) as channel,min(beforelevel) as minbeforelevel, max(afterLevel) as maxafterLevel,max(viplevel) as maxviplevel from rolelevelup where " + time_condi + " group by userid,roleid) as a "
                    + " left join "
                    + " (select distinct userid,roleid from totalrolelevelup where dt = '" + date + "'and timezone = " + timezone + ") as b on a.userid = b.userid and a.roleid = b.roleid where b.userid is null and a.userid != ''";
            // A role that levelled today but was neither created today nor present in yesterday's
            // snapshot has no row yet. Its createtime and updatetime both become its last levelup
            // time today. Rows with an empty userid are skipped.
            statement.execute(sql);

            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        }
        finally {
            closeAllConnection(null, statement, resultSet);
        }
    }

    /**
     * Expects exactly date, statementId and timezone; otherwise, or if DateUtil.getDay rejects the
     * date, it returns without doing anything.
     */
    public static void main(String [] args) throws Exception{
        if (args.length != 3 || DateUtil.getDay(args[0]) == null)
        {
            return;
        }
        TotalRoleLevelup sd= new TotalRoleLevelup();
        sd.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
