/*
 * Builds an hourly breakdown for the cohort day (day offset by -1) in one timezone. For each
 * platform and creation hour it counts the new users and how many of them were active during day,
 * and stores both with their ratio in realtime_user_second_left_by_hour. Both queries bucket users
 * by the hour of their earliest create logtime. Their results therefore share the key (platform,
 * hour string) and are matched in memory. The create map drives the insert, and login counts only
 * attach to keys it already holds. Old rows for the cohort are deleted before the batch is
 * committed.
 */
package com.fennolor.bi.compute_timezone.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeftByHour extends SQLBase
  {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_second_left_by_hour";

    public void selectAndInsertMysql(String day, String statementId, String timezone)
            throws Exception
    {
      LOGGER.info("start, day={}, statementId={}, timezone={}", new Object[] {
              day, 
              statementId, 
              timezone });
      TimeUtil timeUtil = new TimeUtil();

      PreparedStatement insertStatement = null;
      PreparedStatement userCreateStatement = null;
      PreparedStatement loginStatement = null;
      ResultSet userCreateResult = null;
      ResultSet loginResult = null;

      String yesterdayString = DateUtil.getFewDaysAgoString(day, -1);
      // Dash-free bounds for logday, one offset on each side of day; eventtime against dayBegin
      // and dayEnd gives the exact window.
      String yesterdayYmd = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
      String tomorrowYmd = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

      // First and last second of day in the timezone as epoch values, both inclusive in the login
      // query.
      long dayBegin = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
      long dayEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
      try
      {
        StringBuilder sql = new StringBuilder();
        // The inner query keeps one row per user and platform with the earliest logtime on the
        // cohort day, skipping platform '0'. substring(logtime,1,13) keeps the date and hour, so a
        // user seen on two platforms counts once in each.
        sql.append("select t.platform,substring(t.logtime,1,13) as logtime,count(distinct t.userid) ")
                .append("from (")
                .append("select min(logtime)logtime, platform, userid ")
                .append("from totalusercreate ")
                .append("where createDay = ? and timezone = ?")
                .append(" and platform != '0' group by userid,platform) t ");
        // Anti-join drops users with any earlier createDay in the same timezone.
        sql.append("left join totalusercreate b on t.userid = b.userid and b.timezone = ?")
                .append(" and b.createDay < ?")
                .append(" where b.userid is null group by t.platform, logtime");

        userCreateStatement = getMysqlReadStatement(sql.toString());

        // The order differs from the join-first queries because the subquery's two placeholders
        // come before the join's.
        userCreateStatement.setString(1, yesterdayString);
        userCreateStatement.setString(2, timezone);
        userCreateStatement.setString(3, timezone);
        userCreateStatement.setString(4, yesterdayString);

        userCreateResult = userCreateStatement.executeQuery();

        String xKey = null;
        String yKey = null;
        Integer userCreateNum = null;
        // Keyed by SimpleEntry(platform, hour string), whose equality uses both parts, so the key
        // built from a login row finds the matching create entry; LinkedHashMap keeps query row
        // order for the batch.
        Map userCreateMap = new LinkedHashMap();
        while (userCreateResult.next()) {
          yKey = userCreateResult.getString(1);
          xKey = userCreateResult.getString(2);
          userCreateNum = Integer.valueOf(userCreateResult.getInt(3));
          userCreateMap.put(new AbstractMap.SimpleEntry(yKey, xKey), userCreateNum);
        }

        sql.setLength(0);
        // Login counts are grouped by creation hour, not activity hour. A new user counts once per
        // platform when any realtime_activeuser row falls in the window. Platform '0' is not
        // filtered here, so such keys remain only in loginMap and are never written.
        sql.append("select a.platform,substring(a.logtime,1,13) as hour,count(distinct a.userid) from(")
                .append("select min(a.logtime)logtime, a.platform, a.userid from totalusercreate a left join totalusercreate b on a.userid = b.userid and b.timezone = ?")
                .append(" and b.createDay < ? ");

        sql.append("left join realtime_activeuser c on a.userid = c.userid ")
                .append(" and c.logday >= ? and c.logday <= ? and c.eventtime >= ? and c.eventtime <= ? ");

        sql.append("where a.createDay = ? ");
        sql.append("and a.timezone = ?");
        sql.append(" and b.userid is null and c.userid is not null group by a.userid, a.platform)a group by a.platform, hour");

        loginStatement = getMysqlReadStatement(sql.toString());

        // Positional order: join timezone and cutoff, four activity bounds, then the cohort day
        // and timezone of the outer where clause.
        loginStatement.setString(1, timezone);
        loginStatement.setString(2, yesterdayString);
        loginStatement.setString(3, yesterdayYmd);
        loginStatement.setString(4, tomorrowYmd);
        loginStatement.setLong(5, dayBegin);
        loginStatement.setLong(6, dayEnd);
        loginStatement.setString(7, yesterdayString);
        loginStatement.setString(8, timezone);

        loginResult = loginStatement.executeQuery();

        xKey = null;
        yKey = null;
        Integer loginNum = null;
        Map loginMap = new LinkedHashMap();
        while (loginResult.next()) {
          yKey = loginResult.getString(1);
          xKey = loginResult.getString(2);
          loginNum = Integer.valueOf(loginResult.getInt(3));
          loginMap.put(new AbstractMap.SimpleEntry(yKey, xKey), loginNum);
        }

        insertStatement = getMysqlStatement("insert into realtime_user_second_left_by_hour (day,timezone,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,?,?,?,?,?,?,?)");

        // Clears earlier per-platform rows for this cohort and timezone on the insert's connection
        // so a rerun replaces them; closed here because closeAllConnection is not given it.
        PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from realtime_user_second_left_by_hour where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'");
        try {
          deleteStatement.setString(1, yesterdayString);
          deleteStatement.setString(2, timezone);
          deleteStatement.executeUpdate();
        } finally {
          deleteStatement.close();
        }

        int hour = 0;
        String pkId = null;
        // Every row carries the cohort day, not day.
        Timestamp day_t = new Timestamp(DateUtil.getDay(yesterdayString).getTime());
        Integer loginUserNum = null;
        for (Map.Entry entry : (Set<Map.Entry>)userCreateMap.entrySet()) {
          xKey = (String)((Map.Entry)entry.getKey()).getValue();
          pkId = (String)((Map.Entry)entry.getKey()).getKey();

          // The hour is the text after the date and one separator: with a 10-character date,
          // substring(11) of a value shaped like yyyy-MM-dd 07 is 07, parsed to 7. Logtime must
          // start with a date as long as yesterdayString.
          hour = Integer.parseInt(xKey.substring(yesterdayString.length() + 1));
          userCreateNum = (Integer)entry.getValue();

          // A key absent from loginMap means no new user from that hour was active, stored as 0.
          loginNum = (Integer)loginMap.get(entry.getKey());
          loginUserNum = Integer.valueOf(null == loginNum ? 0 : loginNum.intValue());

          insertStatement.setTimestamp(1, day_t);
          insertStatement.setString(2, timezone);
          insertStatement.setInt(3, hour);
          insertStatement.setString(4, "0");
          insertStatement.setString(5, "0");
          insertStatement.setString(6, pkId);
          insertStatement.setInt(7, userCreateNum.intValue());
          insertStatement.setInt(8, loginUserNum.intValue());

          // Writes 0 instead of the Infinity or NaN that float division by zero yields; otherwise,
          // e.g., 30 logins over 120 created gives 0.25 before ComputeUtil.retainFourDecimal.
          if (userCreateNum.intValue() == 0) {
            insertStatement.setFloat(9, 0.0F);
          } else {
            insertStatement.setFloat(9, ComputeUtil.retainFourDecimal(loginUserNum.floatValue() / userCreateNum.floatValue()));
          }

          insertStatement.addBatch();
        }

        insertStatement.executeBatch();
        insertStatement.getConnection().commit();

        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
      } finally {
        closeAllConnection(insertStatement, userCreateStatement, loginStatement, userCreateResult, loginResult);
      }
    }

    /**
     * Needs day, statementId and timezone; does nothing unless there are three arguments and
     * DateUtil.getDay parses the first.
     */
    public static void main(String[] args) throws Exception {
      if ((args.length != 3) || (DateUtil.getDay(args[0]) == null)) {
        return;
      }

      new RealTimeUserSecondLeftByHour().selectAndInsertMysql(args[0], args[1], args[2]);
    }
  }
