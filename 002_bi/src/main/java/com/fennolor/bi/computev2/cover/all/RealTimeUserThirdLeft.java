/*
 * Computes a third-day retention figure for users created two days before day, for rows whose
 * platform, serverid and channel are 0, and stores it in realtime_user_third_left under that
 * creation day. selectAndInsertMysql counts the created users and those of them active on day in
 * the big-data store. It then replaces the creation day's MySQL rows with one batch and one
 * commit. When ifornot_spark is "1" both counts are split by tagvalue through a shared map;
 * otherwise a single untagged row is written. main runs the job from the command line.
 */
package com.fennolor.bi.computev2.cover.all;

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

public class RealTimeUserThirdLeft extends SQLBase{

  private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

  @Override
  public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
    LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    // The parsed value is discarded; the call only makes a non-integer timezone throw
    // NumberFormatException before any query is built, since timezone is concatenated unquoted
    // into every SQL string and into the insert's values list.
    Integer.parseInt(timezone);
    // Starts the timer whose elapsed time is logged at the end of a successful run.
    TimeUtil timeUtil = new TimeUtil();

    PreparedStatement insertMysql = null;
    Statement bigDataStatement = null;
    //hive查询结果
    ResultSet bigDataResultSet = null;
    ResultSet bigDataResultSet1 = null;
    //两天前的注册日期
    String createDay = DateUtil.getFewDaysAgoString(day,-2);
    try {
      if(ifornot_spark.equals("1")){
        bigDataStatement = this.getBigDataStatement(statementId);
        // First query: distinct users created on createDay for each tagvalue.
        bigDataResultSet = bigDataStatement.executeQuery("select tagvalue,count(distinct userid) from totalusercreate " +
                "where dt = '" + createDay + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0' group by tagvalue");
        Map<String,UserDayLeftBean> resultMap = new HashMap<String,UserDayLeftBean>();
        // Fills resultMap, keyed by String, with one UserDayLeftBean per tag holding the creation
        // count; the active counts below are merged into the same map, and each bean's id is later
        // written as tagvalue.
        ComputeUtil.computeLeftUserCreateNum(bigDataResultSet,resultMap);
        // The left join plus "b.userid is not null" keeps only users created on createDay who were
        // also active on day.
        bigDataResultSet1 = bigDataStatement.executeQuery("select b.tagvalue,count(distinct a.userid) from  (select distinct userid from totalusercreate " +
                "where dt = '" + createDay + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0') as a  " +
                "left join (select distinct userid,tagvalue from dayuseractive where dt = '" + day + "' and timezone = "+ timezone + ") as b  " +
                "on a.userid = b.userid where b.userid is not null group by b.tagvalue");
        // Merges the active counts into resultMap; note these are grouped by the tagvalue found in
        // dayuseractive on day, not by the tag from totalusercreate.
        ComputeUtil.computeLeftLoginUserNum(bigDataResultSet1,resultMap);
        insertMysql = this.getMysqlStatement("insert into realtime_user_third_left (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_third_left) values (?," + timezone + ",?,?,?,?,?,?,?)");
        // The delete goes in the same batch ahead of the inserts, so a rerun replaces the
        // createDay rows in one commit instead of duplicating them.
        insertMysql.addBatch("delete from realtime_user_third_left where day = '" + createDay + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");
        // The stored day is createDay, matching the delete's key.
        Timestamp timestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
        // One insert per tag group; if resultMap is empty only the delete runs, which still clears
        // the createDay rows.
        for(Map.Entry<String,UserDayLeftBean> user : resultMap.entrySet()){
          UserDayLeftBean userDayLeftBean = user.getValue();
          insertMysql.setTimestamp(1,timestamp);
          insertMysql.setString(2,"0");
          insertMysql.setString(3,"0");
          insertMysql.setString(4,"0");
          insertMysql.setString(5,userDayLeftBean.getId());
          insertMysql.setInt(6,userDayLeftBean.getUserCreateNum());
          insertMysql.setInt(7,userDayLeftBean.getLoginUserNum());
          insertMysql.setFloat(8,userDayLeftBean.getDayLeft());
          insertMysql.addBatch();
        }
        insertMysql.executeBatch();
        insertMysql.getConnection().commit();
      }else{
        bigDataStatement = this.getBigDataStatement(statementId);
        bigDataResultSet = bigDataStatement.executeQuery("select count(distinct userid) from totalusercreate where dt = '" + createDay + "' and timezone = "+ timezone + " and " +
                "platform = 0 and serverid = 0 and channel = '0'");
        // Stays 0 if the count query yields no row; an aggregate without group by normally returns
        // one row, so the loop keeps that single value.
        Integer userCreateNum = 0;
        while(bigDataResultSet.next()){
          userCreateNum = bigDataResultSet.getInt(1);
        }
        bigDataResultSet1 = bigDataStatement.executeQuery("select count(distinct a.userid) from (select distinct userid from totalusercreate where dt = '" + createDay + "' and timezone = "+ timezone + " and platform = 0 and serverid = 0 " +
                "and channel = '0') as a left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") b on a.userid = b.userid where b.userid is not null");
        Integer loginUserNum = 0;
        while(bigDataResultSet1.next()){
          loginUserNum = bigDataResultSet1.getInt(1);
        }
        insertMysql = this.getMysqlStatement("insert into realtime_user_third_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?," + timezone + ",?,?,?,?,?,?)");
        // Same delete-then-insert batch as the tagged branch, keyed on createDay, so either branch
        // replaces rows written by the other.
        insertMysql.addBatch("delete from realtime_user_third_left where day = '" + createDay + "' and timezone = "+ timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");
        Timestamp timestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
        if(!ifornot_spark.equals("1")){
          insertMysql.setTimestamp(1,timestamp);
          insertMysql.setString(2,"0");
          insertMysql.setString(3,"0");
          insertMysql.setString(4,"0");
          insertMysql.setInt(5,userCreateNum);
          insertMysql.setInt(6,loginUserNum);
          // Retention is active over created, e.g. 50 of 200 gives 0.25 before
          // ComputeUtil.retainFourDecimal; with zero created users 0 is stored instead of the NaN
          // that 0f/0 would give.
          insertMysql.setFloat(7,userCreateNum == 0 ? 0 : ComputeUtil.retainFourDecimal(Float.valueOf((float)loginUserNum / userCreateNum)));
          insertMysql.addBatch();
        }
        insertMysql.executeBatch();
        // The commit runs only after the whole batch succeeds; an exception skips it and goes
        // straight to the finally block.
        insertMysql.getConnection().commit();
      }

      LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    } finally {
      // Runs on success and failure alike, closing both result sets, the big-data statement and
      // the insert statement.
      this.closeAllConnection(insertMysql, bigDataStatement, bigDataResultSet, bigDataResultSet1);
    }


  }
  public static void main(String[] args) throws Exception{
    // Runs only with exactly three arguments (day, statementId, timezone) and a day that
    // DateUtil.getDay parses to a non-null date; otherwise it exits doing nothing.
    if(args.length == 3 && DateUtil.getDay(args[0]) != null){
      RealTimeUserThirdLeft realTimeUserThirdLeft = new RealTimeUserThirdLeft();
      realTimeUserThirdLeft.selectAndInsertMysql(args[0],args[1],args[2]);
    }
  }
}
