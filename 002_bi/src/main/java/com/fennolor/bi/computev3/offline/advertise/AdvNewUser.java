/*
 * Builds one day's partition of ad_adv_totalusercreate: each account created that day, tied
 * through its first device of the day to the attribution already stored in ad_adv_totalmaccreate.
 * The partition is overwritten with the fixed-date partition first, and then one SQL statement is
 * appended. The statement reads ad_adv_totalmaccreate partitions from mOpenDate through cheakDay,
 * so those days must be built before this job runs.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 广告业务-广告渠道每个新增账号按其设备关联到广告渠道的归因维度数据
 */
public class AdvNewUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    //获取 账号 + serverid 维度计算日下的统计数据
    @Override
    public void selectAndInsertMysql(String cheakDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", cheakDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bigDatastatement = null;
        try{
            bigDatastatement = getBigDataStatement(statementId);
            // Clears the day's partition so that the append below does not stack on an earlier
            // run.
            bigDatastatement.execute("insert overwrite table ad_adv_totalusercreate " +
                    "partition(dt='" + cheakDay + "', timezone=" + timezone + ") " +
                    "select null, platform, country, tracker, deviceid, userid, serverid, appid, siteid, placement from " +
                    "ad_adv_totalusercreate where dt = '" + "1970-01-01" + "' and timezone = " + timezone);

            StringBuilder bigdataSQL = new StringBuilder();
            bigdataSQL.append("insert into table ad_adv_totalusercreate " +
                    "partition(dt='"+ cheakDay + "', timezone=" + timezone +") ");
            bigdataSQL.append("with newuserdata as ( ");
            //获取新增数据
            bigdataSQL.append("select userid from totalusercreate where dt = '" + cheakDay + "'" +
                    " and timezone = " + timezone + " ");
            // With project_channel set, new accounts are those whose serverid 0, platform 0 row
            // has a listed channel; otherwise only channel '0' counts.
            if(project_channel != null && !project_channel.equals("")){
                //若计算渠道包，则包含渠道也是当前渠道的所有渠道
                bigdataSQL.append("and serverid = 0 and platform = 0 and channel in "+getChannel(project_channel)+" ");
            } else {
                //若是计算渠道的父渠道，则只注册渠道是父渠道的账号
                bigdataSQL.append("and serverid = 0 and platform = 0 and channel = '0' ");
            }
            // Closes newuserdata. The select after it takes each active user's first deviceid of
            // cheakDay from dayuseractive by first_value over logtime, skipping one fixed deviceid
            // value. It inner-joins that device with the attribution rows from mOpenDate to
            // cheakDay and keeps only new users. A user whose device has no attribution row is
            // dropped, and a device with several distinct attribution rows gives several rows.
            bigdataSQL.append(") ");
            //获取每个活跃账号新增时的deviceid归因数据
            bigdataSQL.append("select distinct null, platform, country, tracker, deviceid," +
                    " b.userid, serverid, appid, siteid, placement from " +
                    "( select platform, country, tracker, appid, d.deviceid, userid, serverid, siteid, placement from ( " +
                    "select distinct platform, country, tracker, appid, deviceid ,serverid, siteid, placement from " +
                    "ad_adv_totalmaccreate where dt >= '" + mOpenDate + "' and dt <= '" + cheakDay + "' and timezone = "+ timezone+")a " +
                    "inner join ( select userid, first_value(deviceid) over (partition by userid order by logtime)deviceid" +
                    " from dayuseractive where dt = '" + cheakDay + "' and timezone = " + timezone + " and deviceid != '00000000-0000-0000-0000-000000000000')d " +
                    "on a.deviceid = d.deviceid)b inner join newuserdata c on b.userid = c.userid");
            bigDatastatement.execute(bigdataSQL.toString());
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            closeAllConnection(bigDatastatement);
        }
    }


    /**
     * Same IN-list builder as the device jobs: "a,b" becomes ('a','b').
     */
    private String getChannel(String project_channels){
        String[] channels = project_channels.split(",");
        StringBuilder channel_sql = new StringBuilder();
        channel_sql.append("(");
        for(String channel: channels){
            channel_sql.append("'").append(channel).append("',");
        }
        channel_sql = new StringBuilder(channel_sql.substring(0, channel_sql.length() - 1) + ")");
        return channel_sql.toString();
    }

    /**
     * Returns silently unless given exactly day, statementId and timezone, with a day that
     * DateUtil.getDay accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        AdvNewUser advNewUser = new AdvNewUser();
        advNewUser.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
