/*
 * Computes a retention ratio per platform and tag value and writes it to
 * realtime_user_second_left. It counts the users registered in tagtotalusercreate on secondDay,
 * and the part of that group found in dayuseractive on day, into one UserDayLeftBean map. Rows for
 * that date and timezone are then deleted and rewritten in one batch, which is committed. Nothing
 * runs unless the inherited ifornot_spark flag is "1".
 */
package com.fennolor.bi.compute_timezone.cover.platform;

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
 * realtime_user_second_left 
 * 平台
 *
 */
public class RealTimeUserSecondLeft extends SQLBase {
  private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

  @Override
  public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
    LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    TimeUtil timer = new TimeUtil();
    PreparedStatement insertMysql = null;
    Statement selectHiveAdmin = null;
    ResultSet rs_create = null;
    ResultSet rs_userLogin = null;
    // secondDay is the cohort date: registrations are read for it and result rows are stored under
    // it, while activity is read for day.
    String secondDay = DateUtil.getFewDaysAgoString(day,-1);
    try {
      // With any other flag value no query or write happens, and only the end log line appears.
      if(ifornot_spark.equals("1")){
        selectHiveAdmin = getBigDataStatement(statementId);
        // 先计算前一天的注册用户
        rs_create = selectHiveAdmin.executeQuery("select platform, tagvalue, count(distinct userid) from tagtotalusercreate where dt = '" + secondDay + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform,tagvalue");
        Map<String, UserDayLeftBean> dateUserDayLeftMap = new HashMap<>();
        // The second query's login counts are merged into this same map afterwards, keyed the same
        // way.
        ComputeUtil.computeLeftUserCreateNumById(rs_create, dateUserDayLeftMap);
        // The inner join keeps cohort users whose user id appears in dayuseractive on day,
        // whatever platform it was there; each user counts once per platform and tag.
        rs_userLogin = selectHiveAdmin.executeQuery("select a.platform, a.tagvalue, count(distinct a.userid) " +
                "from (select distinct platform, tagvalue, userid from tagtotalusercreate where dt = '" + secondDay + "' " +
                "and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0') as a " +
                "inner join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") as b on a.userid = b.userid " +
                "group by a.platform,a.tagvalue");
            ComputeUtil.computeLeftLoginUserNumById(rs_userLogin, dateUserDayLeftMap);
        // timezone and the fixed '0' server and channel are part of the SQL text, so each row
        // binds only the date, platform, tag, both counts and the ratio.
        insertMysql = getMysqlStatement("insert into realtime_user_second_left (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_second_left) values (?," + timezone + ",'0','0',?,?,?,?,?)");
        // 执行删除语句
        insertMysql.addBatch("delete from realtime_user_second_left where day = '" + secondDay + "' and timezone = " + timezone + " and platformid != '0' and channelid = '0' and serverid = '0'");
        Timestamp timestampTime = new Timestamp(DateUtil.getDay(secondDay).getTime());
        // The delete queued first runs before these inserts in the batch, so a rerun for the same
        // date and timezone replaces the earlier rows.
        for (Map.Entry<String, UserDayLeftBean> set : dateUserDayLeftMap.entrySet()) {
          UserDayLeftBean v = set.getValue();
          String id = v.getId();
          // The id is expected as platform_tag; it is split at its first "_" only.
          String platformId = id.split("_", 2)[0];
          String tagId = id.split("_", 2)[1];
          insertMysql.setTimestamp(1, timestampTime);
          insertMysql.setString(2, platformId);
          insertMysql.setString(3, tagId);
          insertMysql.setInt(4, v.getUserCreateNum());
          insertMysql.setInt(5, v.getLoginUserNum());
          insertMysql.setFloat(6, v.getDayLeft());
          insertMysql.addBatch();
        }
        insertMysql.executeBatch();
        insertMysql.getConnection().commit();
      }
      LOGGER.info("end, useTime={}", timer.getTimeAndReset());
    } finally {
      closeAllConnection(insertMysql, selectHiveAdmin, rs_create, rs_userLogin);
    }
  
  }

  public static void main(String[] args) throws Exception {

    // Runs only with exactly three arguments and a first argument for which DateUtil.getDay
    // returns non-null; otherwise it ends silently.
    if (args.length == 3 && (DateUtil.getDay(args[0]) != null)) {
    	RealTimeUserSecondLeft realTimeUserSecondLeft = new RealTimeUserSecondLeft();
    	realTimeUserSecondLeft.selectAndInsertMysql(args[0],args[1],args[2]);
    }
  }
}
