/*
 * Computes next-day retention per channel and per hour of creation. Users created on the day
 * before day are bucketed by the hour of their logtime, and those active on day on the same
 * channel count as retained. Creation counts and retained counts are read into two maps keyed by
 * equal (channel, date-hour) pairs. Every creation entry then becomes one MySQL row whose ratio is
 * retained over created. There is no ifornot_spark check, so this always queries and writes.
 */
package com.fennolor.bi.compute_timezone.cover.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * realtime_user_second_left_by_hour 
 * 渠道
 *
 */
public class RealTimeUserSecondLeftByHour extends SQLBase {
  private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

  @Override
  public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
    LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    TimeUtil timer = new TimeUtil();
    PreparedStatement insertMysql = null;
    Statement selectHiveAdmin = null;
    ResultSet rs_create = null;
    ResultSet rs_userLogin = null;
    // secondDay names the creation partition that is queried, the day column that is written and
    // the rows that are deleted.
    String secondDay = DateUtil.getFewDaysAgoString(day,-1);
    try {
        selectHiveAdmin = getBigDataStatement(statementId);
        // 先计算前一天的注册用户
        rs_create = selectHiveAdmin.executeQuery("select channel,substring(logtime,1,13) as logtime,count(distinct userid) from totalusercreate where dt = '" + secondDay + "' " +
              "and timezone = " + timezone + "  and platform = 0 and serverid = 0 and channel != '0' group by channel,logtime");
        // Keyed by (channel, hour prefix of logtime). SimpleEntry compares by key and value, so
        // the lookup in the login map matches equal pairs.
        Map<AbstractMap.Entry<String,String>, Integer> dateUserCreate  = new LinkedHashMap<>();
        // substring(logtime,1,13) keeps the date and hour, so all creations in one hour on one
        // channel collapse into one row and one map key.
        while (rs_create.next()) {
            String channelId = rs_create.getString(1);
            String dateTime = rs_create.getString(2);
            Integer userCreate = rs_create.getInt(3);
            // put replaces any earlier count for an equal pair. LinkedHashMap keeps the query's
            // row order for the insert loop.
            dateUserCreate.put(new AbstractMap.SimpleEntry<>(channelId, dateTime),null == userCreate ? 0 : userCreate);
        }
        // 计算当天的登录用户
        rs_userLogin = selectHiveAdmin.executeQuery("select a.channel, substring(a.logtime,1,13) as logtime, count(distinct a.userid) " +
              "from (select distinct channel,userid,logtime from totalusercreate where dt = '" + secondDay + "' " +
              "and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0') as a " +
              "left join (select distinct channel,userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") b " +
              "on a.userid = b.userid and a.channel = b.channel where b.userid is not null group by channel,logtime");
        // In the login query the join needs both userid and channel to match, and the is-not-null
        // filter keeps only the matched rows. A user therefore counts only if active on day on the
        // channel they were created on.
        Map<AbstractMap.Entry<String,String>, Integer> dateUserLogin  = new LinkedHashMap<>();
        while (rs_userLogin.next()) {
            String channelId = rs_userLogin.getString(1);
            String dateTime = rs_userLogin.getString(2);
            Integer userLogin = rs_userLogin.getInt(3);
            dateUserLogin.put(new AbstractMap.SimpleEntry<>(channelId, dateTime),null == userLogin ? 0 : userLogin);
        }
        insertMysql = getMysqlStatement("insert into realtime_user_second_left_by_hour (day,timezone,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) " +
                "values (?,"+timezone+",?,?,?,?,?,?,?)");
        // The delete is queued ahead of the inserts in the same batch, so reruns replace this
        // day's channel rows.
        insertMysql.addBatch("delete from realtime_user_second_left_by_hour where day = '" + secondDay + "' and timezone = " + timezone + " " +
              "and serverid = '0' and channelid != '0' and platformid = '0'");
        // The day column holds the cohort date from DateUtil.getDay(secondDay), the same day the
        // delete above targets.
        Timestamp timestampTime = new Timestamp(DateUtil.getDay(secondDay).getTime());
        for (Map.Entry<AbstractMap.Entry<String,String>,Integer> set : dateUserCreate.entrySet()) {
          String dateTime = set.getKey().getValue();
          String channelId = set.getKey().getKey();
          // 小时取自 "日期 HH" 格式的 logtime
          Integer dateRealTime = Integer.valueOf(dateTime.substring(secondDay.length() + 1));
          String serverId = "0";
          String platformId = "0";
          Integer usercreatenum = set.getValue();
          // A pair missing from the login map means no retained users, so the count falls back to
          // 0 and the row is still written.
          Integer loginusernum = dateUserLogin.get(set.getKey());
          loginusernum = null == loginusernum ? 0 : loginusernum;
          insertMysql.setTimestamp(1, timestampTime);
          insertMysql.setInt(2, dateRealTime);
          insertMysql.setString(3, serverId);
          insertMysql.setString(4, channelId);
          insertMysql.setString(5, platformId);
          insertMysql.setInt(6, usercreatenum);
          insertMysql.setInt(7, loginusernum);
          // Zero creations would divide by zero, so the ratio is stored as 0. Otherwise, 37
          // retained of 120 created gives 0.30833…, which passes through
          // ComputeUtil.retainFourDecimal before being stored.
          if (usercreatenum == 0){
            insertMysql.setFloat(8,0.0f);
          }else{
            insertMysql.setFloat(8, ComputeUtil.retainFourDecimal(loginusernum / (float) usercreatenum));
          }
          insertMysql.addBatch();
        }
        // The delete and all inserts go out in one executeBatch, followed by a commit on the same
        // connection.
        insertMysql.executeBatch();
        insertMysql.getConnection().commit();
      LOGGER.info("end, useTime={}", timer.getTimeAndReset());
    } finally {
      closeAllConnection(insertMysql, selectHiveAdmin, rs_create, rs_userLogin);
    }
  
  }

  public static void main(String[] args) throws Exception {

    // Needs exactly day, statement id and timezone, plus a day that DateUtil can parse. Otherwise
    // nothing runs.
    if (args.length == 3 && (DateUtil.getDay(args[0]) != null)) {
    	RealTimeUserSecondLeftByHour realTimeUserSecondLeftByHour = new RealTimeUserSecondLeftByHour();
    	realTimeUserSecondLeftByHour.selectAndInsertMysql(args[0],args[1],args[2]);
    }
  }
}
