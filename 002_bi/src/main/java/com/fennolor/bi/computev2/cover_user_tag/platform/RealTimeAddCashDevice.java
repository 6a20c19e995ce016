/*
 * Builds a running count of distinct paying devices per platform and tag over day, in five-minute
 * buckets. Each device is placed once, at its earliest addcash time. The devices are counted per
 * bucket, and a self-join on those counts adds up every bucket up to and including each one. The
 * is_multi_timezone setting picks between two ways of defining the day: by the dt partition with
 * logtime, or by an eventtime window shifted for timezone. Old rows for day and timezone are
 * deleted, and the results are inserted in one batch and one commit.
 */
package com.fennolor.bi.computev2.cover_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashDevice extends SQLBase {

  private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

  @Override
  public void selectAndInsertMysql(String day, String statementId, String timezone)
      throws Exception {

    LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    // timezone goes into the bucket arithmetic, the SQL filters and the insert template as raw
    // text.
    timezone = requireNumeric(timezone);
    TimeUtil timeUtil = new TimeUtil();
    PreparedStatement mysqlPst = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      String dt_field = " logtime ";
      // Each bucket is 300 seconds from midnight of day. For example, a logtime of 01:07:30 is
      // 4050 seconds after midnight, and 4050/300 = 13.5 floors to bucket 13.
      String quantum_sql = " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss') - unix_timestamp('"
          + day + "', 'yyyy-MM-dd'))/300)" + " as quantum ";
      // By default, only the dt partition equal to day is read.
      String cond_sql = " a.dt = '" + day + "' ";
      if (is_multi_timezone.equals("true")) {
        String prevDay = DateUtil.getFewDaysAgoString(day, -1);
        String nextDay = DateUtil.getFewDaysAgoString(day, 1);
        // The start and end bounds of the local day, computed for the given timezone, are compared
        // directly with eventtime.
        long startTs = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTs = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        dt_field = " eventtime ";
        // timezone*3600 moves eventtime into local time before bucketing. For example, timezone 8
        // adds 28800 seconds.
        quantum_sql =
            " floor((eventtime- unix_timestamp('" + day + "','yyyy-MM-dd')+" + timezone + "*3600)/"
                + "300) as quantum ";
        // Three dt partitions are scanned because rows for one local day can sit under a
        // neighbouring date. The eventtime bounds then keep only the local day.
        cond_sql = " a.dt >= '" + prevDay + "' and a.dt <= '" + nextDay + "' and a.eventtime >= "
            + startTs + " and a.eventtime <= " + endTs;
      }

      stmt = getBigDataStatement(statementId);
      // min(dt_field) per device, platform and tag puts each device in only its first bucket. The
      // join on a.quantum >= b.quantum then sums the earlier buckets. For example, counts of 5 in
      // bucket 0 and 3 in bucket 2 give cum values of 5 and 8. No row is produced for bucket 1.
      // The operator <=> lets null tags match each other.
      rs = stmt.executeQuery("with ta as (select " + quantum_sql
          + ", a.platform, tagvalue, count(distinct deviceid) as nums" +
          " from (select min(" + dt_field + ") as " + dt_field + ", t.tagvalue," +
          " a.platform, a.deviceid from addcash a" +
          " left join devicetag t on a.deviceid = t.id" +
          " where " + cond_sql + " group by t.tagvalue,a.platform,a.deviceid)a" +
          " group by quantum, a.platform, tagvalue)" +
          " select a.quantum, a.platform, a.tagvalue, sum(b.nums) as cum" +
          " from ta a join ta b on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue" +
          " and a.platform = b.platform group by a.quantum, a.platform, a.tagvalue");
      mysqlPst = getMysqlStatement(
          "insert into realtime_addcash_device_tag (day, timezone, time, serverid, channelid, platformid, " +
              "tagvalue, addcash_device) values (?," + timezone + ",?,'0','0',?,?,?)");
      // Only rows for day and timezone with a real platform, channel '0' and server '0' are
      // cleared, which is the same scope the inserts write.
      mysqlPst.execute(
          "delete from realtime_addcash_device_tag where day = '" + day + "' and timezone = " + timezone + " and channelid = '0'" +
              " and platformid != '0' and serverid = '0' ");
      Timestamp dayT = new Timestamp(DateUtil.getDay(day).getTime());
      while (rs.next()) {
        mysqlPst.setTimestamp(1, dayT);
        mysqlPst.setString(2, DateUtil.formatQuantum(rs.getLong(1)));
        mysqlPst.setString(3, rs.getString(2));
        // Devices with no devicetag match carry a null tag, and they are stored as "Unknown".
        mysqlPst.setString(4, rs.getString(3) == null ? "Unknown" : rs.getString(3));
        mysqlPst.setInt(5, rs.getInt(4));
        mysqlPst.addBatch();
      }
      mysqlPst.executeBatch();
      mysqlPst.getConnection().commit();
      LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    } finally {
      // Runs on every exit, including when some resources are still null.
      closeAllConnection(mysqlPst, stmt, rs);
    }
  }

  /**
   * Throws NumberFormatException for non-numeric input and otherwise returns the string untouched.
   */
  private static String requireNumeric(String value) {
    new BigDecimal(value);
    return value;
  }

  public static void main(String[] args) throws Exception {
    // Does nothing unless there are three arguments and the first parses as a day.
    if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
      new RealTimeAddCashDevice().selectAndInsertMysql(args[0], args[1], args[2]);
    }
  }

}
