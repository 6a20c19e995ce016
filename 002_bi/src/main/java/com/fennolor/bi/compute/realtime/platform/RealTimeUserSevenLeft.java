/*
 * Computes per-platform retention for a cohort day that DateUtil.getFewDaysAgoString derives from
 * the given day with offset -6. One query counts users whose first totalusercreate row falls on
 * that cohort day. A second counts how many of those users appear in realtime_activeuser on the
 * given day. ComputeUtil merges both result sets into one map of UserDayLeftBean values. The
 * cohort day's per-platform rows are then deleted and rebuilt from that map in one batch and one
 * commit, so a rerun replaces the earlier output.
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

public class RealTimeUserSevenLeft extends SQLBase
  {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_seven_left";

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

      // Cohort day: it feeds every date placeholder, the delete and the stored day column, while
      // only the logday match uses the given day itself.
      String yesterdaySevDaysAgoString = DateUtil.getFewDaysAgoString(day, -6);

      // logday is the given day in compact form.
      String dayYmd = day.replaceAll("-", "");
      try
      {
        StringBuilder sql = new StringBuilder();
        // Only users whose first creation falls on the cohort day are kept,
        // because of the earlier-createDay anti-join.
        sql.append("select t.platform,count(distinct t.userid) from totalusercreate t left join totalusercreate b on t.userid = b.userid")
                .append(" and b.createDay < ? where t.createDay = ? ");

        // The join matches on userid alone, so a user with an earlier creation row on any platform
        // is left out of every platform's count.
        sql.append(" and b.userid is null group by t.platform ");

        userCreateStatement = getMysqlReadStatement(sql.toString());

        // Both placeholders take the cohort day: the first bounds the earlier-row join and the
        // second selects the cohort rows.
        userCreateStatement.setString(1, yesterdaySevDaysAgoString);
        userCreateStatement.setString(2, yesterdaySevDaysAgoString);

        userCreateResult = userCreateStatement.executeQuery();

        Map userDayLeftMap = new HashMap();
        // Seeds userDayLeftMap from the creation counts; the login counts below are merged into
        // this same map, and the insert loop reads only this map.
        ComputeUtil.computeLeftUserCreateNum(userCreateResult, userDayLeftMap);

        sql.setLength(0);
        // The b join plus b.userid is not null acts as an inner join to cohort-day creations, and
        // c repeats the earlier-creation anti-join. Grouping by b.platform credits activity to the
        // creation platform, so a user with cohort rows on two platforms counts in both.
        sql.append("select b.platform,count(distinct a.userid) ")
                .append("from realtime_activeuser a ")
                .append("left join totalusercreate b on a.userid = b.userid ");
        sql.append("and b.createDay = ? ");

        sql.append("left join totalusercreate c on c.userid = b.userid ");
        sql.append("and c.createDay < ? ");

        sql.append("where a.logday = ? ");
        sql.append("and b.userid is not null and c.userid is null group by b.platform ");

        loginStatement = getMysqlReadStatement(sql.toString());
        loginStatement.setString(1, yesterdaySevDaysAgoString);
        loginStatement.setString(2, yesterdaySevDaysAgoString);
        loginStatement.setString(3, dayYmd);
        loginResult = loginStatement.executeQuery();
        ComputeUtil.computeLeftLoginUserNum(loginResult, userDayLeftMap);

        insertStatement = getMysqlStatement("insert into realtime_user_seven_left (day,serverid,channelid,platformid,usercreatenum,loginusernum,user_seven_left) values (?,'0','0',?,?,?,?)");

        // Removes the cohort day's per-platform rows (serverid and channelid '0', platformid not
        // '0') before reinserting, using the insert statement's own connection.
        PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from realtime_user_seven_left where day = ? and serverid = '0' and channelid = '0' and platformid != '0'");
        try {
          deleteStatement.setString(1, yesterdaySevDaysAgoString);
          deleteStatement.executeUpdate();
        } finally {
          // Closed here because this statement is not among those passed to closeAllConnection.
          deleteStatement.close();
        }

        // Every inserted row is stamped with the cohort day, not the given day.
        Timestamp day_t = new Timestamp(DateUtil.getDay(yesterdaySevDaysAgoString).getTime());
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
        // This is the only commit; an exception before it skips the commit, and the finally block
        // still closes the statements and result sets.
        insertStatement.getConnection().commit();

        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
      } finally {
        closeAllConnection(insertStatement, userCreateStatement, loginStatement, userCreateResult, loginResult);
      }
    }

    public static void main(String[] args)
            throws Exception {
      // Requires exactly day and statementId. An unparsable day ends the run with no
      // output.
      if ((args.length != 2) || (DateUtil.getDay(args[0]) == null)) {
        return;
      }

      new RealTimeUserSevenLeft().selectAndInsertMysql(args[0], args[1]);
    }
  }
