/*
 * Computes the cumulative payment of newly created users: for each cohort day at fixed offsets
 * before an end day, it counts the users created that day who paid anything up to the end day and
 * sums their payments, per tag and platform. selectAndInsertMysql runs one big-data query per
 * offset, writes one insert per result row, and queues the inserts behind a delete of the end
 * day's platform-level rows in new_user_ltv. Everything is sent with one executeBatch and
 * committed, and the finally block closes the statements and the result set.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewUserLTV extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final int SeqNum = 1;
    /**
     * 76 cohort offsets in days: daily from 0 to 59, every 30 days from 89 to 359, every 60 days
     * from 419 to 719.
     */
    private static final int[] days = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51,
            52, 53, 54, 55, 56, 57, 58, 59, 89, 119, 149, 179, 209, 239, 269, 299, 329, 359, 419, 479, 539, 599, 659, 719};

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // timezone is an hour offset
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPst = null;
        Statement bigdataSt = null;
        ResultSet resultSet = null;

        String nextday = DateUtil.getFewDaysAgoString(day, 1);
        long begin_stamp = 0l;
        // end_stamp, the last second of day in the given timezone, closes every cohort's window;
        // only begin_stamp changes per cohort.
        long end_stamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            bigdataSt = getBigDataStatement(statementId);
            // Parameters are startday, endday, tagvalue, platformid, addcash_user and cashadd;
            // serverid and channelid are fixed at '0'.
            mysqlPst = getMysqlStatement("insert into new_user_ltv (startday,endday,timezone,tagvalue,serverid,channelid,platformid,addcash_user,cashadd) values (?," + "?," + timezone + ",?,'0','0',?,?,?)");
            // The delete runs first within the batch and clears only rows whose platformid isn't
            // '0'.
            mysqlPst.addBatch("delete from new_user_ltv where endday = '" + day + "' and timezone = " + timezone + " and platformid != '0'");
            // 76 offsets with SeqNum 1 give 76 blocks, each holding one subquery.
            int blocks = (int) (Math.ceil((1.0 * days.length) / (1.0 * SeqNum)));
            for (int i = 0; i < blocks; i++) {
                StringBuffer sbAll = new StringBuffer();
                for (int j = 0; j < SeqNum; j++) {
                    int index = i * SeqNum + j;
                    if (index < days.length) {
                        String dateBegin = DateUtil.getFewDaysAgoString(day, -(days[index]));
                        if (DateUtil.isOpenedDate(dateBegin)) {
                            String timerange = "";
                            if (is_multi_timezone.equals("true")) {
                                // In multi-timezone mode, dt spans from the day before the cohort
                                // day to the day after day, and eventtime bounds then keep only
                                // payments between cohort-day midnight and the end of day in this
                                // timezone.
                                String dateBegin_end = DateUtil.getFewDaysAgoString(dateBegin, -1);
                                begin_stamp = TimeUtil.strToTimestamp(dateBegin + " 00:00:00", timezone);
                                timerange = " dt >= '" + dateBegin_end + "' and dt <= '" + nextday + "' and eventtime >=" + begin_stamp + " and eventtime <=" + end_stamp + " ";
                            } else {
                                timerange = " dt >= '" + dateBegin + "' and dt <= '" + day + "' ";
                            }

                            // Only payment rows with cashadd > 0 are summed per user, and users
                            // are matched to the creation rows with platform > 0, serverid 0 and
                            // channel '0' on the cohort day.
                            String subSQL = "select '" + dateBegin + "',b.tagvalue,b.platform,count(distinct a.userid),sum(a.cashadd) from (select userid, sum(cashadd) as cashadd from addcash where "
                                    + timerange + " and cashadd > 0 group by userid) as a  join  "
                                    + "(select tagvalue,platform,userid from totalusercreate where dt = '" + dateBegin + "' and timezone = " + timezone
                                    + " and platform > 0 and serverid = 0 and channel = '0') b  on a.userid = b.userid group by b.tagvalue,b.platform";
                            sbAll.append(j == 0 ? "" : " union all ").append(subSQL);
                        }
                    }
                }
                if (sbAll.length() > 0) {
                    resultSet = bigdataSt.executeQuery(sbAll.toString());
                    while (resultSet.next()) {
                        // Columns map as cohort date, tag, platform, paying-user count and summed
                        // payment, with day as the fixed endday.
                        mysqlPst.setString(1, resultSet.getString(1));
                        mysqlPst.setString(2, day);
                        mysqlPst.setString(3, resultSet.getString(2));
                        mysqlPst.setInt(4, resultSet.getInt(3));
                        mysqlPst.setLong(5, resultSet.getLong(4));
                        mysqlPst.setLong(6, resultSet.getLong(5));
                        mysqlPst.addBatch();
                    }
                }

            }
            mysqlPst.executeBatch();
            mysqlPst.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPst, bigdataSt, resultSet);
        }
    }

    /**
     * Runs only with exactly three arguments and a parsable day; otherwise it returns without
     * doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new NewUserLTV().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
