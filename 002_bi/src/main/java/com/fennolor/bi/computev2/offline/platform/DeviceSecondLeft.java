/*
 * Computes per-platform device retention for one creation day and writes the same rows to both
 * device_second_left and realtime_mac_second_left. The creation day is derived from endDay,
 * devices created on it are counted per platform, and then those also active on endDay are
 * counted, both into one map of beans. Each table gets its own batch that deletes the day's old
 * rows before inserting, so a rerun replaces them.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 以天为单位 2日留存 按平台纬度
 *
 *
 */

public class DeviceSecondLeft extends SQLBase
{
  private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

  @Override
  public void selectAndInsertMysql(String endDay, String statementId, String timezone) throws Exception
  {
    LOGGER.info("start, day={}, statementId={}, timezone={}", endDay, statementId, timezone);
    TimeUtil timeUtil = new TimeUtil();
    PreparedStatement pstmt = null;
    PreparedStatement device_pstmt = null;
    Statement stmt = null;
    ResultSet valueUserRs = null;
    ResultSet actUserRs = null;

    // The creation day is endDay shifted by -1 through DateUtil; only the active-device subquery
    // uses endDay itself.
    String day = DateUtil.getFewDaysAgoString(endDay, -1);

    // A creation day before the opened date ends the run before any connection is opened.
    if(!DateUtil.isOpenedDate(day))
    {
      LOGGER.info("earlier than open date, exit!");
      return;
    }

    try
    {
      stmt = getBigDataStatement(statementId);

      // Platform 0, other servers and other channels are excluded, so each row is one platform's
      // distinct created-device count; timezone is spliced in unquoted and must be numeric text.
      valueUserRs = stmt.executeQuery("select platform,count(distinct deviceid) from totalmaccreate where dt = '" + day
              + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform");

      Map<String, UserDayLeftBean> userMap = new HashMap<String, UserDayLeftBean>();

      ComputeUtil.computeLeftUserCreateNum(valueUserRs, userMap);

      //endDay 活跃的设备中 day 当天新增的设备
      actUserRs = stmt
              .executeQuery("select a.platform,count(distinct a.deviceid) from (select distinct platform,deviceid from totalmaccreate where dt = '"
                      + day
                      + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0') as a left join "
                      + "(select distinct deviceid from dayuseractive where dt = '" + endDay + "' and timezone=" + timezone
                      + ") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.platform");

      // The left join plus the not-null filter keeps only created devices seen active on endDay,
      // so a platform with none returning yields no row here.
      ComputeUtil.computeLeftLoginUserNum(actUserRs, userMap);

      // Timezone is written into the SQL text, leaving five placeholders in order: day, platform
      // id, created count, returning count, retention value.
      pstmt = getMysqlStatement("insert into device_second_left" + " (day,timezone," + "platformid"
              + ",devicecreatenum,logindevicenum,device_second_left) values (?," + timezone + ",?,?,?,?)");

      String delSql = "delete from device_second_left where day = '" + day
              + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone=" + timezone + "";
      // Queued ahead of the inserts so this batch removes the day's old rows before writing new
      // ones.
      pstmt.addBatch(delSql);

      // serverid and channelid are fixed as '0' literals alongside timezone, so the five
      // placeholders line up with those of pstmt and each loop pass can bind both statements with
      // the same values.
      device_pstmt = getMysqlStatement("insert into realtime_mac_second_left (day,timezone,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_second_left) values (?,"+timezone+",'0','0',?,?,?,?)");
      String macdelSql = "delete from realtime_mac_second_left where day = '"+day+"' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'";
      device_pstmt.addBatch(macdelSql);

      Timestamp d = new Timestamp(DateUtil.getDay(day).getTime());
      for (Map.Entry<String, UserDayLeftBean> e : userMap.entrySet())
      {
        UserDayLeftBean r = e.getValue();
        pstmt.setTimestamp(1, d);
        pstmt.setString(2, r.getId());
        pstmt.setInt(3, r.getUserCreateNum());
        pstmt.setInt(4, r.getLoginUserNum());
        pstmt.setFloat(5, r.getDayLeft());
        pstmt.addBatch();

        device_pstmt.setTimestamp(1,d);
        device_pstmt.setString(2,r.getId());
        device_pstmt.setInt(3,r.getUserCreateNum());
        device_pstmt.setInt(4,r.getLoginUserNum());
        device_pstmt.setFloat(5, r.getDayLeft());
        device_pstmt.addBatch();
      }
      pstmt.executeBatch();
      pstmt.getConnection().commit();

      // This runs only after device_second_left has been committed, so a failure here leaves that
      // table already updated.
      device_pstmt.executeBatch();
      device_pstmt.getConnection().commit();

      LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    }
    finally
    {
      // Closes both insert statements and the query resources even when a step throws.
      closeAllConnection(pstmt, device_pstmt, stmt, valueUserRs, actUserRs);
    }
  }

  public static void main(String[] args) throws Exception
  {
    // Needs exactly endDay, statement id and timezone, with endDay accepted by DateUtil.getDay;
    // otherwise main returns silently.
    if (args.length != 3 || DateUtil.getDay(args[0]) == null)
      return;

    DeviceSecondLeft deviceSecondLeft = new DeviceSecondLeft();
    deviceSecondLeft.selectAndInsertMysql(args[0], args[1], args[2]);
  }
}
