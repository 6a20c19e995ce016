/*
 * Keeps a running last-login time per device in totalmaclastlogin, one partition per day and
 * timezone, overall and per server, platform and channel. Each of the four statements unions the
 * day's per-key maximum login time with the previous day's rows for the same dimension and keeps
 * the larger value. This carries forward every device ever seen. The overall statement overwrites
 * the partition and must run first; the other three append to it.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * from userlogin, generate totalmaclastlogin
 */
public class TotalMacLastlogin extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 因为历史数据也要纳入查询
     * select, 从bigdata中查询
     *
     * @param day         计算某天的数据
     * @param statementId getBigDataStatement 的 id
     * @param timezone
     * @throws Exception
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bdStatement = null;

        // 当天数据条件
        String timePerid_a;

        //各端设备最终登陆时间
        String tab_name = " userlogin ";
        String timeValue;

        // Yesterday's partition is the running total this day builds on; if it is empty, the
        // result holds only the day's own logins.
        final String preDay = DateUtil.getFewDaysAgoString(day, -1);

        //开服之前的日期不计算
        if (!DateUtil.isOpenedDate(day)) {
            // Days before the open date return before any statement is opened.
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            //维度计算所需数据
            if (computeWithRealdeviceid) {//device
                // Real-device mode reads the day's dt partition of dayuseractive and takes
                // max(logtime) directly.
                timeValue = " max(logtime) as lastlogintime ";
                timePerid_a = " dt = '" + day + "' ";
                tab_name = " dayuseractive ";
            } else {
                if ("true".equals(is_multi_timezone)) {
                    //多时间
                    final String afterDay = DateUtil.getFewDaysAgoString(day, 1);
                    // Multi-timezone mode filters on eventtime between the start and end of the
                    // day in the given timezone. The dt range reaches one partition on each side,
                    // because events of that local day can sit in neighbouring partitions.
                    long beginTimeSeconds = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                    long endTimeSeconds = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                    // eventtime becomes a 'yyyy-MM-dd HH:mm:ss' string shifted by timezone hours;
                    // for example, with timezone 8 an event at 16:00 becomes 00:00 of the next
                    // date. The fixed-width format lets max pick the latest time by string order.
                    timeValue = " max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as lastlogintime ";
                    timePerid_a = " dt >= '" + preDay + "' and dt <= '" + afterDay + "' and eventtime >= " + beginTimeSeconds + " and eventtime <= " + endTimeSeconds + " ";
                } else {
                    //同一时区
                    timeValue = " max(logtime) as lastlogintime ";
                    timePerid_a = " dt = '" + day + "' ";
                }

            }

            //设置查询语句
            bdStatement = getBigDataStatement(statementId);


            /** deviceid **/
            String sqlTotalMaclastl = "insert overwrite table totalmaclastlogin partition(dt='" + day + "',timezone=" + timezone + ") " +
                    "select 0,0,'0',a.deviceid,max(lastlogintime) as lastlogintime from " +
                    "(select deviceid," + timeValue + " from " + tab_name + " where " + timePerid_a + " group by deviceid " +
                    "union all " +
                    "select deviceid,lastlogintime from totalmaclastlogin where dt = '" + preDay + "' and timezone = " + timezone + " and serverid = 0 and platform = 0 and channel='0') as a group by a.deviceid;";
            // Overall rows are (0, 0, '0'). The overwrite clears any earlier run of this day
            // before the appends below.
            bdStatement.execute(sqlTotalMaclastl);

            /** serverid **/
            sqlTotalMaclastl = "insert into table totalmaclastlogin partition(dt='" + day + "',timezone=" + timezone + ") " +
                    "select a.serverid,0,'0',a.deviceid,max(lastlogintime) as lastlogintime from " +
                    "(select serverid,deviceid," + timeValue + " from " + tab_name + " where " + timePerid_a + " and serverid > 0 group by serverid,deviceid " +
                    "union all " +
                    "select serverid,deviceid,lastlogintime from totalmaclastlogin where dt = '" + preDay + "' and timezone = " + timezone + " and serverid > 0) as a group by a.serverid,a.deviceid;";
            // Server rows keep only serverid > 0, both in the day's data and in the history
            // carried forward.
            bdStatement.execute(sqlTotalMaclastl);

            /** platform **/
            sqlTotalMaclastl = "insert into table totalmaclastlogin partition(dt='" + day + "',timezone=" + timezone + ") " +
                    "select 0,a.platform,'0',a.deviceid,max(lastlogintime) as lastlogintime from " +
                    "(select platform,deviceid," + timeValue + " from " + tab_name + " where " + timePerid_a + " and platform > 0 group by platform,deviceid " +
                    "union all " +
                    "select platform,deviceid,lastlogintime from totalmaclastlogin where dt = '" + preDay + "' and timezone = " + timezone + " and platform > 0) as a group by a.platform,a.deviceid;";
            // Platform rows keep only platform > 0, both today and in the history carried forward.
            bdStatement.execute(sqlTotalMaclastl);


            /** channel **/
            sqlTotalMaclastl = "insert into table totalmaclastlogin partition(dt='" + day + "',timezone=" + timezone + ") " +
                    "select 0,0,a.channel,a.deviceid,max(lastlogintime) as lastlogintime from " +
                    "(select channel,deviceid," + timeValue + " from " + tab_name + " where " + timePerid_a + " and channel !='0' group by channel,deviceid " +
                    "union all " +
                    "select channel,deviceid,lastlogintime from totalmaclastlogin where dt = '" + preDay + "' and timezone = " + timezone + " and channel !='0') as a group by a.channel,a.deviceid;";
            // Channel rows keep channels other than '0'. Example: a device with a channel row
            // yesterday and no login today is copied forward unchanged, while one that logs in
            // today gets the later of the two times.
            bdStatement.execute(sqlTotalMaclastl);

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(null, bdStatement);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            TotalMacLastlogin loginMac = new TotalMacLastlogin();
            loginMac.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
