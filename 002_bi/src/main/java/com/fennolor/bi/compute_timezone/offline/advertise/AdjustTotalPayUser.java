/*
 * Builds a per-day list of paying users and their ad attribution for one timezone and rewrites it
 * into a MySQL table. selectAndInsertMysql reads the day's payment events from adaddcash and joins
 * them by adid to the adjust_attribution rows stored under the same dt and timezone. It also works
 * out how many whole days after attribution each payment came. The result goes out in one batch
 * that starts with a delete of the same day and timezone, so a rerun replaces earlier output.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjustTotalPayUser extends SQLBase {
  private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

  @Override
  public void selectAndInsertMysql(String day, String statementId, String timezone)
      throws Exception {
    LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    TimeUtil timeUtil = new TimeUtil();
    PreparedStatement pstmtInsert = null;
    Statement stmtSelect = null;
    ResultSet rs = null;
    // The dt filter spans beginDateStr to endDateStr around day. The inclusive eventtime bounds
    // below make the exact cut: a payment at 23:59:59 local time in the given timezone counts, and
    // one at 00:00:00 of the next day does not.
    String beginDateStr = DateUtil.getFewDaysAgoString(day, -1);
    String endDateStr = DateUtil.getFewDaysAgoString(day, 1);
    long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
    long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
    try {
      stmtSelect = getBigDataStatement(statementId);

      // 查询当天充值用户及其归因信息
      StringBuilder sqlAdjustTodaySys = new StringBuilder();
      // distinct folds repeated payments by one adid into a single row when createday and period
      // match.
      sqlAdjustTodaySys.append("select distinct '").append(day).append("' as logdate, ");
      sqlAdjustTodaySys.append("createday, ");
      // period treats eventtime as seconds: a payment 200000 seconds after attribution gives
      // floor(200000/86400) = 2.
      sqlAdjustTodaySys.append("floor((a.eventtime-b.eventtime)/86400) as period, ");
      sqlAdjustTodaySys.append("platform, country, tracker, a.adid ");
      sqlAdjustTodaySys.append("from (");
      sqlAdjustTodaySys.append("select eventtime, adid ");
      sqlAdjustTodaySys.append("from adaddcash ");
      sqlAdjustTodaySys.append("where dt >= '").append(beginDateStr).append("' and dt <= '")
          .append(endDateStr).append("' ");
      sqlAdjustTodaySys.append("and eventtime >= ").append(beginTime).append(" ");
      sqlAdjustTodaySys.append("and eventtime <= ").append(endTime).append(" ");
      sqlAdjustTodaySys.append(")a ");
      sqlAdjustTodaySys.append("inner join (");
      sqlAdjustTodaySys.append("select createday, eventtime, platform, country, tracker, adid ");
      sqlAdjustTodaySys.append("from adjust_attribution ");
      sqlAdjustTodaySys.append("where dt='").append(day).append("' ");
      // timezone is appended unquoted, so it is compared as a number and must be numeric text.
      sqlAdjustTodaySys.append("and timezone = ").append(timezone).append(" ");
      sqlAdjustTodaySys.append(")b on a.adid = b.adid");
      rs = stmtSelect.executeQuery(sqlAdjustTodaySys.toString());


      // 插入mysql 数据库
      pstmtInsert = getMysqlStatement("insert ignore into adjust_adv_totalpayuser_tracker"
          + "(logdate,createdate,timezone,period,platform,country,tracker,reattributed,adid) "
          + "values (?,?," + timezone + ",?,?,?,?,'all',?)");

      // 删除mysql中已有数据
      pstmtInsert.addBatch("delete from adjust_adv_totalpayuser_tracker where logdate = '" + day
          + "' and timezone = " + timezone + " and reattributed = 'all'");
      while (rs.next()) {
        pstmtInsert.setString(1, rs.getString(1));
        pstmtInsert.setString(2, rs.getString(2));
        pstmtInsert.setInt(3, rs.getInt(3));
        pstmtInsert.setString(4, rs.getString(4));
        pstmtInsert.setString(5, rs.getString(5));
        pstmtInsert.setString(6, rs.getString(6));
        pstmtInsert.setString(7, rs.getString(7));
        pstmtInsert.addBatch();
      }

      pstmtInsert.executeBatch();
      pstmtInsert.getConnection().commit();

      LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    } finally {
      closeAllConnection(pstmtInsert, stmtSelect, rs);
    }
  }


  public static void main(String[] args) throws Exception {
    // Needs exactly three arguments and a day that DateUtil.getDay accepts; otherwise it returns
    // without doing anything.
    if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
      new AdjustTotalPayUser().selectAndInsertMysql(args[0], args[1], args[2]);
    }
  }
}
