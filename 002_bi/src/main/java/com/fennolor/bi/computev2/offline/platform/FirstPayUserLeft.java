/*
 * For one run day, goes through a list of day offsets and, for each one, counts the users found in
 * payuser on that earlier start day who are active in dayuseractive on the run day, grouped by the
 * active row's tagvalue and the payer's platform. Existing rows for the run day and timezone are
 * deleted up front. One prepared insert is then reused across all offsets, queuing a batch row per
 * result row, and a single executeBatch and commit finish the run. Offsets whose start day
 * precedes the open date are skipped rather than ending the run.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 首充用户第?天留存
 *
 */
public class FirstPayUserLeft extends SQLBase {
  private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
  /**
   * Offsets in days back from the run day: every day from 1 to 59, then steps of 30 from 89 to
   * 359, then steps of 60 from 419 to 719; offset 1 makes the start day the day before the run
   * day.
   */
  private static final int[] days = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
      23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
      42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59,
      89, 119, 149, 179, 209, 239, 269, 299, 329, 359, 419, 479, 539, 599, 659,
      719};

  @Override
  public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
    LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    // Normalizes the timezone through an integer parse, so "+08" becomes "8"; it is parsed again
    // for parameter 2 below.
    timezone = String.valueOf(Integer.parseInt(timezone));
    TimeUtil timer = new TimeUtil();
    PreparedStatement mysqlPs = null;
    Statement bigDataStmt = null;
    ResultSet bigDataRs = null;
    try {
      bigDataStmt = getBigDataStatement(statementId);
      mysqlPs = getMysqlStatement(
          "insert into firstpay_user_left(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?,?,?)");
      // Runs at once through execute rather than in the batch, and is keyed on logdate, the run
      // day, which is the value every insert below writes into logdate.
      mysqlPs.execute(
          "delete from firstpay_user_left where logdate = '" + day + "' and timezone = " + timezone + " and serverid='0' and " +
              "channelid='0' and platformid!='0'");
      for (int i = 0; i < days.length; i++) {
        // For example, offset 7 gives the day seven days before day as the start day, which is
        // stored in createdate.
        String day1 = DateUtil.getFewDaysAgoString(day, -days[i]);//特殊处理，查询start早于开服时间则跳过该天，不计算结果；
        // Uses continue instead of return, so offsets whose start day is open still produce rows.
        if (!DateUtil.isOpenedDate(day1)) {
          continue;
        }
        // The inner join keeps payers active on day; since the active side is distinct on
        // (tagvalue, userid), a user active under two tagvalues counts in both groups. Running the
        // next query on the same statement closes the previous result set under JDBC, so each
        // result is read fully before the loop moves on.
        bigDataRs = bigDataStmt
            .executeQuery("select b.tagvalue, a.platform, count(distinct a.userid) from  (select distinct platform, " +
                "userid from payuser where dt = '" + day1 + "' and timezone = " + timezone + " and platform != 0 and serverid" +
                " = 0 and channel = '0')a  inner join (select distinct tagvalue, " +
                "userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") b on a.userid = b.userid " +
                "group by b.tagvalue, a.platform");
        while (bigDataRs.next()) {
          mysqlPs.setString(1, day);
          mysqlPs.setInt(2, Integer.parseInt(timezone));
          mysqlPs.setString(3, bigDataRs.getString(1));
          // Server and channel are fixed to "0", which matches the delete's filter.
          mysqlPs.setString(4, "0");
          mysqlPs.setString(5, "0");
          mysqlPs.setString(6, bigDataRs.getString(2));
          mysqlPs.setString(7, day1);
          mysqlPs.setInt(8, bigDataRs.getInt(3));
          mysqlPs.addBatch();
        }
      }
      // One executeBatch covers all offsets; if no offset matched anything, the batch is empty.
      mysqlPs.executeBatch();
      // Commits the queued inserts together after the batch has run.
      mysqlPs.getConnection().commit();
      LOGGER.info("end, useTime={}", timer.getTimeAndReset());
    } finally {
      closeAllConnection(mysqlPs, bigDataStmt, bigDataRs);
    }
  }

  /**
   * Needs exactly three arguments and a first argument that DateUtil.getDay parses; otherwise
   * nothing runs.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
      FirstPayUserLeft firstPayUserLeft = new FirstPayUserLeft();
      firstPayUserLeft.selectAndInsertMysql(args[0], args[1], args[2]);
    }

  }

}
