/*
 * Computes per-platform retention for a cohort day obtained from DateUtil.getFewDaysAgoString(day,
 * -2) and rewrites that day's rows in realtime_user_third_left. A creation query counts users
 * whose earliest totalusercreate row is on the cohort day. An activity query counts which of those
 * users have a realtime_activeuser row on the given day. ComputeUtil folds both results into one
 * map of UserDayLeftBean values, and each value becomes one inserted row. A delete of the cohort
 * day's per-platform rows runs first on the insert connection, and a single commit ends the run.
 */
package com.fennolor.bi.compute.realtime.platform;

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

    public void selectAndInsertMysql(String day, String statementId)
            throws Exception
    {
      LOGGER.info("start, day={}, statementId={}", new Object[] {
              day, 
              statementId });
      TimeUtil timeUtil = new TimeUtil();

      PreparedStatement insertStatement = null;
      PreparedStatement userCreateStatement = null;
      PreparedStatement loginStatement = null;
      ResultSet userCreateResult = null;
      ResultSet loginResult = null;

      // Cohort day: all date placeholders, the delete and the stored day use it; only the activity
      // match on logday uses the given day.
      String yesterdayTwoDaysAgoString = DateUtil.getFewDaysAgoString(day, -2);
      // The compact logday is the given day.
      String dayYmd = day.replaceAll("-", "");
      try
      {
        StringBuilder sql = new StringBuilder();
        // The anti-join on an earlier createDay keeps each user only on their first creation
        // day.
        sql.append("select t.platform,count(distinct t.userid) from totalusercreate t left join totalusercreate b on t.userid = b.userid")
                .append(" and b.createDay < ? where t.createDay = ? ");
        // Because the self-join is on userid only, an earlier creation row on any platform removes
        // the user from every platform's cohort.
        sql.append(" and b.userid is null group by t.platform");

        userCreateStatement = getMysqlReadStatement(sql.toString());

        // The first placeholder bounds the earlier-creation join and the second selects cohort
        // rows; both receive the cohort day.
        userCreateStatement.setString(1, yesterdayTwoDaysAgoString);
        userCreateStatement.setString(2, yesterdayTwoDaysAgoString);

        userCreateResult = userCreateStatement.executeQuery();

        Map userDayLeftMap = new HashMap();
        // The map starts with creation counts, the activity counts are merged into the same map
        // next, and the insert loop reads nothing else.
        ComputeUtil.computeLeftUserCreateNum(userCreateResult, userDayLeftMap);

        sql.setLength(0);
        // Counts cohort users active on the given day, grouped by their creation
        // platform.
        sql.append("select b.platform,count(distinct a.userid) ")
                .append("from realtime_activeuser a ")
                .append("left join totalusercreate b on a.userid = b.userid ");
        // Together with b.userid is not null in the where clause, this join keeps only activity
        // from users created on the cohort day; a user with cohort rows on several platforms falls
        // into each b.platform group.
        sql.append("and b.createDay = ? ");

        sql.append("left join totalusercreate c on c.userid = b.userid ");
        // Same earlier-creation anti-join as the creation query, so activity is dropped when its
        // user has any prior creation row.
        sql.append("and c.createDay < ? ");

        sql.append("where a.logday = ? and b.userid is not null and c.userid is null group by b.platform");

        loginStatement = getMysqlReadStatement(sql.toString());
        loginStatement.setString(1, yesterdayTwoDaysAgoString);
        loginStatement.setString(2, yesterdayTwoDaysAgoString);
        loginStatement.setString(3, dayYmd);
        loginResult = loginStatement.executeQuery();
        ComputeUtil.computeLeftLoginUserNum(loginResult, userDayLeftMap);

        insertStatement = getMysqlStatement("insert into realtime_user_third_left (day,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?,'0','0',?,?,?,?)");

        // Clears the cohort day's per-platform rows (serverid and channelid '0', platformid not
        // '0') on the insert's connection, so a rerun replaces rather than duplicates.
        PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from realtime_user_third_left where day = ? and serverid = '0' and channelid = '0' and platformid != '0'");
        try {
          deleteStatement.setString(1, yesterdayTwoDaysAgoString);
          deleteStatement.executeUpdate();
        } finally {
          // Closed separately because closeAllConnection below does not receive it.
          deleteStatement.close();
        }

        // The stored day is the cohort day, not the day passed in.
        Timestamp day_t = new Timestamp(DateUtil.getDay(yesterdayTwoDaysAgoString).getTime());
        for (Map.Entry entry : (Set<Map.Entry>)userDayLeftMap.entrySet()) {
          UserDayLeftBean userDayLeft = (UserDayLeftBean)entry.getValue();
          insertStatement.setTimestamp(1, day_t);
          insertStatement.setString(2, userDayLeft.getId());
          insertStatement.setInt(3, userDayLeft.getUserCreateNum());
          insertStatement.setInt(4, userDayLeft.getLoginUserNum());
          insertStatement.setFloat(5, userDayLeft.getDayLeft());
          insertStatement.addBatch();
        }
        insertStatement.executeBatch();
        // This is the single commit for the delete and the batch; if anything throws earlier, no
        // commit happens here and finally still releases resources.
        insertStatement.getConnection().commit();

        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
      } finally {
        closeAllConnection(insertStatement, userCreateStatement, loginStatement, userCreateResult, loginResult);
      }
    }

    public static void main(String[] args)
            throws Exception {
      // Expects exactly day and statementId. If day is unparsable, main returns without
      // writing.
      if ((args.length != 2) || (DateUtil.getDay(args[0]) == null)) {
        return;
      }

      new RealTimeUserThirdLeft().selectAndInsertMysql(args[0], args[1]);
    }
  }
