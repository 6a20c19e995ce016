/*
 * Computes, per platform, how many users first created on the cohort day (day offset by -2) in one
 * timezone were active during day itself, writing the counts and the getDayLeft value to
 * realtime_user_third_left. The create query fills a shared map through
 * ComputeUtil.computeLeftUserCreateNum. The login query then adds to that map through
 * ComputeUtil.computeLeftLoginUserNum, so it must run second. Existing per-platform rows for the
 * cohort day are deleted before the batch is inserted and committed.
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
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserThirdLeft extends SQLBase
  {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_third_left";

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

      // Cohort day, two offsets from day; it sets createDay, the delete and the stored day.
      String yesterdayTwoDaysAgoString = DateUtil.getFewDaysAgoString(day, -2);
      // The logday bounds stay around day: one offset each side, with eventtime giving the exact
      // window.
      String yesterdayYmd = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
      String tomorrowYmd = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

      // Inclusive epoch bounds for day's first and last second in the timezone.
      long dayBegin = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
      long dayEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
      try
      {
        StringBuilder sql = new StringBuilder();
        // Platform counts of users created on the cohort day with no earlier createDay in the same
        // timezone; the b is null condition performs that exclusion.
        sql.append("select t.platform,count(distinct t.userid) from totalusercreate t left join totalusercreate b on t.userid = b.userid and b.timezone = ?")
                .append(" and b.createDay < ? where t.createDay = ? ");
        sql.append(" and t.timezone = ?");
        sql.append(" and b.userid is null group by t.platform");

        userCreateStatement = getMysqlReadStatement(sql.toString());

        // Positional: join timezone, join cutoff, where-clause createDay, where-clause timezone.
        userCreateStatement.setString(1, timezone);
        userCreateStatement.setString(2, yesterdayTwoDaysAgoString);
        userCreateStatement.setString(3, yesterdayTwoDaysAgoString);
        userCreateStatement.setString(4, timezone);

        userCreateResult = userCreateStatement.executeQuery();

        Map userDayLeftMap = new HashMap();
        ComputeUtil.computeLeftUserCreateNum(userCreateResult, userDayLeftMap);

        sql.setLength(0);
        // Counts distinct users active in day's window whose earliest creation is on the cohort
        // day: b must match and c must be absent. The result is grouped by creation platform.
        sql.append("select b.platform,count(distinct a.userid) ")
                .append("from realtime_activeuser a ")
                .append("left join totalusercreate b on a.userid = b.userid ");
        sql.append("and b.timezone = ?");
        sql.append(" and b.createDay = ? ");

        sql.append("left join totalusercreate c on c.userid = b.userid ");
        sql.append("and c.timezone = ?");
        sql.append(" and c.createDay < ? ");

        sql.append("where a.logday >= ? and a.logday <= ? and a.eventtime >= ? and a.eventtime <= ? and b.userid is not null and c.userid is null group by b.platform");

        loginStatement = getMysqlReadStatement(sql.toString());
        loginStatement.setString(1, timezone);
        loginStatement.setString(2, yesterdayTwoDaysAgoString);
        loginStatement.setString(3, timezone);
        loginStatement.setString(4, yesterdayTwoDaysAgoString);
        loginStatement.setString(5, yesterdayYmd);
        loginStatement.setString(6, tomorrowYmd);
        loginStatement.setLong(7, dayBegin);
        loginStatement.setLong(8, dayEnd);
        loginResult = loginStatement.executeQuery();
        ComputeUtil.computeLeftLoginUserNum(loginResult, userDayLeftMap);

        insertStatement = getMysqlStatement("insert into realtime_user_third_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?,?,'0','0',?,?,?,?)");

        // Removes earlier platform rows for this cohort and timezone through the insert's
        // connection so a rerun replaces them; closed here since closeAllConnection is not given
        // it.
        PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from realtime_user_third_left where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'");
        try {
          deleteStatement.setString(1, yesterdayTwoDaysAgoString);
          deleteStatement.setString(2, timezone);
          deleteStatement.executeUpdate();
        } finally {
          deleteStatement.close();
        }

        // Rows carry the cohort day from DateUtil.getDay, not day.
        Timestamp day_t = new Timestamp(DateUtil.getDay(yesterdayTwoDaysAgoString).getTime());
        // One insert per map entry; an empty map leaves only the delete to commit.
        for (Map.Entry entry : (Set<Map.Entry>)userDayLeftMap.entrySet()) {
          UserDayLeftBean userDayLeft = (UserDayLeftBean)entry.getValue();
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
     * Expects day, statementId and timezone; does nothing unless there are three arguments and the
     * first parses through DateUtil.getDay.
     */
    public static void main(String[] args)
            throws Exception {
      if ((args.length != 3) || (DateUtil.getDay(args[0]) == null)) {
        return;
      }

      new RealTimeUserThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
  }
