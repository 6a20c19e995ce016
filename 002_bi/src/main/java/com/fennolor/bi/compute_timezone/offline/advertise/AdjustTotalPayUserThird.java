/*
 * Builds a per-day list of users who paid through a third-party channel, with their ad attribution
 * for one timezone, and rewrites it into a MySQL table. selectAndInsertMysql takes the day's
 * addcash events whose thirdpay_channel is not '0'. It maps each payment's deviceid to adids
 * through addeviceidaggregate, then joins those adids to adjust_attribution rows for the same dt
 * and timezone. The rows are inserted in one batch led by a delete of that day and timezone, so a
 * rerun replaces earlier output.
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

public class AdjustTotalPayUserThird extends SQLBase {
  private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

  @Override
  public void selectAndInsertMysql(String day, String statementId, String timezone)
      throws Exception {
    LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    TimeUtil timeUtil = new TimeUtil();
    PreparedStatement pstmtInsert = null;
    Statement stmtSelect = null;
    ResultSet rs = null;
    String beginDateStr = DateUtil.getFewDaysAgoString(day, -1);
    String endDateStr = DateUtil.getFewDaysAgoString(day, 1);
    long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
    long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

    // Table names are kept in locals and concatenated into the query, so switching a source means
    // changing only these three lines.
    String fennolorPayTable = "addcash";
    String outPayTable = "addeviceidaggregate";
    String adjustTable = "adjust_attribution";

    try {
      stmtSelect = getBigDataStatement(statementId);

      // 查询当天第三方充值用户及其归因信息
      StringBuilder sqlAdjustTodaySys = new StringBuilder();
      sqlAdjustTodaySys.append("select distinct '").append(day).append("' as logdate, ");
      sqlAdjustTodaySys.append("createday, ");
      // Payment time minus attribution time from c, in seconds over 86400. A payment 90000 seconds
      // after attribution falls in period floor(90000/86400) = 1.
      sqlAdjustTodaySys.append("floor((a.eventtime-c.eventtime)/86400) as period, ");
      sqlAdjustTodaySys.append("platform, country, tracker, c.adid ");
      sqlAdjustTodaySys.append("from (");
      sqlAdjustTodaySys.append("select eventtime, deviceid ");
      sqlAdjustTodaySys.append("from " + fennolorPayTable + " ");
      sqlAdjustTodaySys.append("where dt >= '").append(beginDateStr).append("' and dt <= '")
          .append(endDateStr).append("' ");
      // The dt range only bounds which dates are read. The inclusive eventtime bounds cut the
      // payments to the day in the given timezone.
      sqlAdjustTodaySys.append("and eventtime >= ").append(beginTime).append(" ");
      sqlAdjustTodaySys.append("and eventtime <= ").append(endTime).append(" ");
      // The thirdpay_channel value is compared as a string, and only payments whose value is not
      // '0' are kept.
      sqlAdjustTodaySys.append("and thirdpay_channel != '0'");
      sqlAdjustTodaySys.append(")a ");
      sqlAdjustTodaySys.append("inner join (");
      // addeviceidaggregate is read without a dt filter, so every device-to-adid pair it holds is
      // used. A device linked to two adids yields rows for both, and distinct removes exact
      // repeats.
      sqlAdjustTodaySys.append("select adid, deviceid ");
      sqlAdjustTodaySys.append("from " + outPayTable + "");
      sqlAdjustTodaySys.append(")b on a.deviceid = b.deviceid ");
      sqlAdjustTodaySys.append("inner join (");
      sqlAdjustTodaySys
          .append("select createday, eventtime, platform, country, tracker, adid ");
      sqlAdjustTodaySys.append("from " + adjustTable + " ");
      sqlAdjustTodaySys.append("where dt='").append(day).append("' ");
      // timezone is spliced unquoted and must be numeric text. It also picks which attribution
      // rows apply.
      sqlAdjustTodaySys.append("and timezone = ").append(timezone).append(" ");
      sqlAdjustTodaySys.append(")c on b.adid = c.adid");
      rs = stmtSelect.executeQuery(sqlAdjustTodaySys.toString());


      // 插入mysql 数据库
      pstmtInsert = getMysqlStatement("insert ignore into adjust_adv_totalpayuserthird_tracker"
          + "(logdate,createdate,timezone,period,platform,country,tracker,reattributed,adid) "
          + "values (?,?," + timezone + ",?,?,?,?,'all',?)");

      // 删除mysql中已有数据
      pstmtInsert.addBatch("delete from adjust_adv_totalpayuserthird_tracker where logdate = '"
          + day + "' and timezone = " + timezone + " and reattributed = 'all'");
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
    // Runs only with exactly three arguments and a day accepted by DateUtil.getDay; otherwise it
    // silently does nothing.
    if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
      new AdjustTotalPayUserThird().selectAndInsertMysql(args[0], args[1], args[2]);
    }
  }
}
