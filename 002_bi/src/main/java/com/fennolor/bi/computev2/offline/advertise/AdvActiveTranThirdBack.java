/*
 * Sums third-party payments per platform, country and tracker for the devices that
 * ad_adv_totalmacback lists for the day and timezone, and writes the groups to the MySQL table
 * adv_active_third_back. selectAndInsertMysql runs one aggregate query on the big-data store, then
 * deletes and re-inserts that day and timezone in MySQL as one batch. It reads the inherited
 * is_multi_timezone and time_zone settings to bound the payment day, and it reads the macback
 * partition that AdvBackMac writes for the same day.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 第三方广告活跃用户付费& 第三方回传
 */
public class AdvActiveTranThirdBack extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt1 = null;
        Statement statement = null;
        ResultSet rs = null;
        String yesterday = DateUtil.getFewDaysAgoString(day, -1);
        try {
            String sql;
            // Outside the single-timezone setup a local day can spill into neighbouring dt
            // partitions, so the filter scans offsets -1 to +1 around day and keeps only eventtime
            // between the day's 00:00:00 and 23:59:59 in the given timezone; otherwise only the dt
            // = day partition is read.
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
                long stime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long etime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                sql = " dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + stime
                        + " and eventtime <= " + etime + " ";
            } else {
                sql = " dt = '" + day + "' ";
            }
            statement = getBigDataStatement(statementId);
            StringBuilder sqlStr = new StringBuilder();
            // Devices are inner-joined to their summed cashadd where thirdpay_channel != '0' and
            // then grouped, so device A paying 10 and 5 and device B paying 20 under one tracker
            // give devicepaymoney 35 and paydevice 2. Groups with no paying device produce no row.
            sqlStr.append("select ifnull(cast(platform as string),'') platform, country, tracker, " +
                    "sum(devicepaymoney)devicepaymoney, sum(paydevice)paydevice from (");
            sqlStr.append("select f.platform, f.country, f.tracker, nvl(dtp,0)devicepaymoney, " +
                    "nvl(pd,0)paydevice from ( ");
            sqlStr.append("select ifnull(cast(platform as string),'') platform, country, tracker, " +
                    "sum(totalpay)dtp, count(distinct deviceid)pd from ( ");
            sqlStr.append("select platform, country, tracker, a.deviceid, totalpay from ");
            sqlStr.append("(select distinct platform, country, tracker, deviceid from ad_adv_totalmacback ");
            sqlStr.append("where dt = '" + day + "' and timezone = " + timezone + ")a ");
            sqlStr.append("inner join ( ");
            sqlStr.append("select deviceid, sum(cashadd) totalpay from addcash ");
            sqlStr.append("where " + sql + " ");
            sqlStr.append("and thirdpay_channel != '0' group by deviceid ");
            sqlStr.append(")b on a.deviceid = b.deviceid)c ");
            sqlStr.append("group by platform, country, tracker");
            sqlStr.append(")f ");
            sqlStr.append(")a group by platform, country, tracker");
            rs = statement.executeQuery(sqlStr.toString());

            pstmt1 = getMysqlStatement("insert into adv_active_third_back values (?,?,?,?,?,?,?)");
            // The delete for the same logdate and timezone is queued ahead of the inserts so that
            // a rerun replaces the day's rows.
            pstmt1.addBatch("delete from adv_active_third_back where logdate = '" + day + "' " +
                    "and timezone = " + timezone);
            while (rs.next()) {
                pstmt1.setString(1, day);
                // Integer.valueOf throws NumberFormatException for a non-numeric timezone, which
                // aborts the job before the batch runs.
                pstmt1.setInt(2, Integer.valueOf(timezone));
                pstmt1.setString(3, rs.getString(1));
                pstmt1.setString(4, rs.getString(2));
                pstmt1.setString(5, rs.getString(3));
                pstmt1.setInt(6, rs.getInt(4));
                pstmt1.setInt(7, rs.getInt(5));
                pstmt1.addBatch();
            }
            pstmt1.executeBatch();
            pstmt1.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmt1, statement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments, day, statement id and timezone; with any other count, or
        // if DateUtil.getDay rejects the day, it returns silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new AdvActiveTranThirdBack().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
