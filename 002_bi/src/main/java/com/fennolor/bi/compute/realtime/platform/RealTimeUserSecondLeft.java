/*
 * Computes next-day user retention per platform from totalusercreate and realtime_activeuser, and
 * rewrites it in realtime_user_second_left. The cohort day comes from
 * DateUtil.getFewDaysAgoString(day, -1). The first query counts users first created on the cohort
 * day. The second counts those same users present in realtime_activeuser on the run day.
 * ComputeUtil merges both into one UserDayLeftBean map. The cohort day's non-zero-platform rows
 * are deleted through a separate statement, then the map is inserted as one batch and committed.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeft extends SQLBase
  {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_second_left";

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

      // Cohort day: it is the createDay bound in both queries and the day written into each row.
      String yesterdayString = DateUtil.getFewDaysAgoString(day, -1);
      // The logday uses the compact form, as in "20240310".
      String dayYmd = day.replaceAll("-", "");
      try
      {
        StringBuilder sql = new StringBuilder();
        // The anti-join keeps only users with no earlier createDay, so each user
        // is counted once, on their first creation day.
        sql.append("select t.platform,count(distinct t.userid) from totalusercreate t left join totalusercreate b on t.userid = b.userid")
                .append(" and b.createDay < ? where t.createDay = ? ");
        sql.append(" and b.userid is null group by t.platform");

        userCreateStatement = getMysqlReadStatement(sql.toString());

        // Both placeholders take the cohort day: the first is the cutoff for earlier rows, the
        // second is the createDay filter.
        userCreateStatement.setString(1, yesterdayString);
        userCreateStatement.setString(2, yesterdayString);

        userCreateResult = userCreateStatement.executeQuery();

        Map<String, UserDayLeftBean> userDayLeftMap = new HashMap();
        ComputeUtil.computeLeftUserCreateNum(userCreateResult, userDayLeftMap);

        // Reuses the builder; setLength(0) empties it so the login query does not append to the
        // first one.
        sql.setLength(0);
        // Counts, per creation platform, distinct cohort users who appear in realtime_activeuser
        // on the run day. The c join drops any user with a create row before the cohort day,
        // matching the first query's cohort.
        sql.append("select b.platform,count(distinct a.userid) ")
                .append("from realtime_activeuser a ")
                .append("left join totalusercreate b on a.userid = b.userid ");
        sql.append("and b.createDay = ? ");

        sql.append("left join totalusercreate c on c.userid = b.userid ");
        sql.append("and c.createDay < ? ");

        sql.append("where a.logday = ? ");

        sql.append("and b.userid is not null and c.userid is null group by b.platform");

        loginStatement = getMysqlReadStatement(sql.toString());
        loginStatement.setString(1, yesterdayString);
        loginStatement.setString(2, yesterdayString);
        // logday is compared with the compact run day, while createDay uses the dashed cohort day.
        loginStatement.setString(3, dayYmd);
        loginResult = loginStatement.executeQuery();
        ComputeUtil.computeLeftLoginUserNum(loginResult, userDayLeftMap);

        insertStatement = getMysqlStatement("insert into realtime_user_second_left (day,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,'0','0',?,?,?,?)");

        // The delete is parameterised and executed immediately on the insert's connection, before
        // any insert is queued. It is closed in its own finally block, so it is released even when
        // executeUpdate throws.
        PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from realtime_user_second_left where day = ? and serverid = '0' and channelid = '0' and platformid != '0'");
        try {
          deleteStatement.setString(1, yesterdayString);
          deleteStatement.executeUpdate();
        } finally {
          deleteStatement.close();
        }

        Timestamp day_t = new Timestamp(DateUtil.getDay(yesterdayString).getTime());
        // One row per bean, with serverid and channelid fixed to '0'. If no user was created on
        // the cohort day, the day's non-zero-platform rows end up deleted and none are inserted.
        for (Map.Entry<String, UserDayLeftBean> entry : userDayLeftMap.entrySet()) {
          UserDayLeftBean userDayLeft = entry.getValue();
          insertStatement.setTimestamp(1, day_t);
          insertStatement.setString(2, userDayLeft.getId());
          insertStatement.setInt(3, userDayLeft.getUserCreateNum());
          insertStatement.setInt(4, userDayLeft.getLoginUserNum());
          insertStatement.setFloat(5, userDayLeft.getDayLeft());
          insertStatement.addBatch();
        }
        insertStatement.executeBatch();
        // The commit follows the batch. An exception before this line skips it, and the outer
        // finally only closes resources.
        insertStatement.getConnection().commit();

        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
      } finally {
        // Closes both query statements, both result sets, and the insert statement whether or not
        // the run succeeded.
        closeAllConnection(insertStatement, userCreateStatement, loginStatement, userCreateResult, loginResult);
      }
    }

    public static void main(String[] args) throws Exception {
      // Expects exactly day and statementId. If day does not parse, main exits silently.
      if ((args.length != 2) || (DateUtil.getDay(args[0]) == null)) {
        return;
      }

      new RealTimeUserSecondLeft().selectAndInsertMysql(args[0], args[1]);
    }
  }
