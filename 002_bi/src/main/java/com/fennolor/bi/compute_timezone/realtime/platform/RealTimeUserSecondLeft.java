/*
 * Computes, per platform, how many users first created on the cohort day (day offset by -1) in one
 * timezone were active during day itself, and stores the counts and the getDayLeft value in
 * realtime_user_second_left. Two read queries feed one shared map. The create query fills it
 * through ComputeUtil.computeLeftUserCreateNum, and the login query then adds to it through
 * ComputeUtil.computeLeftLoginUserNum, so the login query must run second. Existing per-platform
 * rows for the cohort are deleted, the map is written as one batch and the connection is
 * committed.
 */
package com.fennolor.bi.compute_timezone.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeft extends SQLBase
  {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_second_left";

    /**
     * statementId is only logged. Every statement and result set except the delete statement is
     * closed by closeAllConnection in the finally block, even when a query throws.
     */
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

      // Cohort day: the create query, the delete and the stored day all use this value, while the
      // activity window below stays on day.
      String yesterdayString = DateUtil.getFewDaysAgoString(day, -1);
      // Dash-free forms bound realtime_activeuser.logday one offset on each side of day; the exact
      // window comes from eventtime against dayBegin and dayEnd.
      String yesterdayYmd = yesterdayString.replaceAll("-", "");
      String tomorrowString = DateUtil.getFewDaysAgoString(day, 1);
      String tomorrowYmd = tomorrowString.replaceAll("-", "");

      // Epoch values of the first and last second of day in the given timezone, from
      // TimeUtil.strToTimestamp; the login query treats both as inclusive.
      long dayBegin = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
      long dayEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
      try
      {
        StringBuilder sql = new StringBuilder();
        // Anti-join: a user counts only when no row in the same timezone has an earlier createDay,
        // so users created before the cohort day drop out; distinct keeps repeated create rows to
        // one user per platform.
        sql.append("select t.platform,count(distinct t.userid) from totalusercreate t left join totalusercreate b on t.userid = b.userid and b.timezone = ?")
                .append(" and b.createDay < ? where t.createDay = ? ");
        sql.append(" and t.timezone = ?");
        sql.append(" and b.userid is null group by t.platform");

        userCreateStatement = getMysqlReadStatement(sql.toString());

        // Placeholders are positional: join timezone, join cutoff day, where-clause createDay,
        // where-clause timezone.
        userCreateStatement.setString(1, timezone);
        userCreateStatement.setString(2, yesterdayString);
        userCreateStatement.setString(3, yesterdayString);
        userCreateStatement.setString(4, timezone);

        userCreateResult = userCreateStatement.executeQuery();

        Map<String, UserDayLeftBean> userDayLeftMap = new HashMap();
        ComputeUtil.computeLeftUserCreateNum(userCreateResult, userDayLeftMap);

        sql.setLength(0);
        // Counts distinct users active on day whose creation row is on the cohort day (b present)
        // with no earlier creation (c absent), grouped by the creation platform.
        sql.append("select b.platform,count(distinct a.userid) ")
                .append("from realtime_activeuser a ")
                .append("left join totalusercreate b on a.userid = b.userid ");
        sql.append("and b.timezone = ?");
        sql.append(" and b.createDay = ? ");

        sql.append("left join totalusercreate c on c.userid = b.userid ");
        sql.append("and c.timezone = ?");
        sql.append(" and c.createDay < ? ");

        sql.append("where a.logday >= ? and a.logday <= ? and a.eventtime >= ? and a.eventtime <= ? ");

        sql.append("and b.userid is not null and c.userid is null group by b.platform");

        loginStatement = getMysqlReadStatement(sql.toString());
        loginStatement.setString(1, timezone);
        loginStatement.setString(2, yesterdayString);
        loginStatement.setString(3, timezone);
        loginStatement.setString(4, yesterdayString);
        loginStatement.setString(5, yesterdayYmd);
        loginStatement.setString(6, tomorrowYmd);
        loginStatement.setLong(7, dayBegin);
        loginStatement.setLong(8, dayEnd);
        loginResult = loginStatement.executeQuery();
        ComputeUtil.computeLeftLoginUserNum(loginResult, userDayLeftMap);

        insertStatement = getMysqlStatement("insert into realtime_user_second_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,'0','0',?,?,?,?)");

        // Runs on the insert statement's connection before the batch, so rerunning a cohort day
        // and timezone replaces its platform rows instead of adding a second set; it is closed
        // here because closeAllConnection is not given it.
        PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from realtime_user_second_left where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'");
        try {
          deleteStatement.setString(1, yesterdayString);
          deleteStatement.setString(2, timezone);
          deleteStatement.executeUpdate();
        } finally {
          deleteStatement.close();
        }

        // Rows are stamped with the cohort day from DateUtil.getDay, not with day.
        Timestamp day_t = new Timestamp(DateUtil.getDay(yesterdayString).getTime());
        // One insert per map entry; with an empty map the old rows are still deleted and an empty
        // batch is committed.
        for (Map.Entry<String, UserDayLeftBean> entry : userDayLeftMap.entrySet()) {
          UserDayLeftBean userDayLeft = entry.getValue();
          insertStatement.setTimestamp(1, day_t);
          insertStatement.setString(2, timezone);
          insertStatement.setString(3, userDayLeft.getId());
          insertStatement.setInt(4, userDayLeft.getUserCreateNum());
          insertStatement.setInt(5, userDayLeft.getLoginUserNum());
          insertStatement.setFloat(6, userDayLeft.getDayLeft());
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
     * Expects day, statementId and timezone; returns silently unless there are exactly three
     * arguments and DateUtil.getDay can read the first.
     */
    public static void main(String[] args) throws Exception {
      if ((args.length != 3) || (DateUtil.getDay(args[0]) == null)) {
        return;
      }

      new RealTimeUserSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
  }
