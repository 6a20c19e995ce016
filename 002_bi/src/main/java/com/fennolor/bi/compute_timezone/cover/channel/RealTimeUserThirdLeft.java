/*
 * Computes third-day retention per channel and tag. Users created two days before day form the
 * cohort, and those active on day on any channel count as retained. Creation and retained counts
 * pass through ComputeUtil into one shared map. Each map entry then becomes a MySQL row dated by
 * the cohort day, inserted after a queued delete of that day's channel rows. The timezone is
 * validated up front, and queries and writes run only when ifornot_spark equals "1".
 */
package com.fennolor.bi.compute_timezone.cover.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * realtime_user_third_left
 * 渠道
 *
 */
public class RealTimeUserThirdLeft extends SQLBase {
  private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

  @Override
  public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
    LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    // timezone is spliced into the SQL text as a bare number, so only an optional sign, digits and
    // an optional decimal part pass. "8", "-5" and "5.5" are accepted, while "+08:00" or null
    // throws before any statement is opened.
    if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
      throw new IllegalArgumentException("timezone must be numeric: " + timezone);
    }
    TimeUtil timer = new TimeUtil();
    PreparedStatement insertMysql = null;
    Statement selectHiveAdmin = null;
    ResultSet rs_create = null;
    ResultSet rs_userLogin = null;
    // thirdDay is day shifted by -2. It serves as the creation partition, the delete filter and
    // the value of the day column.
    String thirdDay = DateUtil.getFewDaysAgoString(day,-2);
    try {
      if(ifornot_spark.equals("1")){
        selectHiveAdmin = getBigDataStatement(statementId);
        // 先计算两天前的注册用户
        rs_create = selectHiveAdmin.executeQuery("select channel, tagvalue, count(distinct userid) from tagtotalusercreate " +
                "where dt = '" + thirdDay + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0' group by channel,tagvalue");
        Map<String, UserDayLeftBean> dateUserDayLeftMap = new HashMap<>();
        // The create pass fills the map first, and the login query below reuses the same cohort
        // filters so its rows refer to the same users.
        ComputeUtil.computeLeftUserCreateNumById(rs_create, dateUserDayLeftMap);
        // 再计算当天的登录用户
        rs_userLogin = selectHiveAdmin.executeQuery("select a.channel, a.tagvalue,count(distinct a.userid) " +
                "from (select distinct channel, tagvalue, userid from tagtotalusercreate where dt = '" + thirdDay + "' " +
                "and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0') as a " +
                " inner join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") as b on a.userid = b.userid " +
                "group by a.channel, a.tagvalue");
        // The login pass gets the same map the create pass filled. The loop below writes from that
        // map alone.
        ComputeUtil.computeLeftLoginUserNumById(rs_userLogin, dateUserDayLeftMap);
        insertMysql = getMysqlStatement("insert into realtime_user_third_left (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_third_left) " +
                "values (?," + timezone + ",'0',?,'0',?,?,?,?)");
        // 执行删除语句
        insertMysql.addBatch("delete from realtime_user_third_left where day = '" + thirdDay + "' and timezone = " + timezone + " " +
                "and platformid = '0' and channelid != '0' and serverid = '0'");
        // Every inserted row carries the cohort date from DateUtil.getDay(thirdDay), so a rerun's
        // delete removes exactly these rows.
        Timestamp timestampTime = new Timestamp(DateUtil.getDay(thirdDay).getTime());
        for (Map.Entry<String, UserDayLeftBean> set : dateUserDayLeftMap.entrySet()) {
          UserDayLeftBean v = set.getValue();
          String id = v.getId();
          // The id is split at its first "_" only, as channel then tag.
          String channelId = id.split("_", 2)[0];
          String tagId = id.split("_", 2)[1];
          insertMysql.setTimestamp(1, timestampTime);
          insertMysql.setString(2, channelId);
          insertMysql.setString(3, tagId);
          insertMysql.setInt(4, v.getUserCreateNum());
          insertMysql.setInt(5, v.getLoginUserNum());
          insertMysql.setFloat(6, v.getDayLeft());
          insertMysql.addBatch();
        }
        // One executeBatch sends the delete first and then the inserts, and the commit follows on
        // that statement's connection.
        insertMysql.executeBatch();
        insertMysql.getConnection().commit();
      }
      LOGGER.info("end, useTime={}", timer.getTimeAndReset());
    } finally {
      // Always reached, so the statements and both result sets are closed even if a query or the
      // batch throws.
      closeAllConnection(insertMysql, selectHiveAdmin, rs_create, rs_userLogin);
    }
  
  }

  public static void main(String[] args) throws Exception {

    // Needs exactly day, statement id and timezone, and a day that DateUtil can parse. Otherwise
    // it does nothing.
    if (args.length == 3 && (DateUtil.getDay(args[0]) != null)) {
    	RealTimeUserThirdLeft realTimeUserThirdLeft = new RealTimeUserThirdLeft();
    	realTimeUserThirdLeft.selectAndInsertMysql(args[0],args[1],args[2]);
    }
  }
}
