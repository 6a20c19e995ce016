/*
 * Computes the cumulative payment of newly created devices: for each cohort day at a fixed set of
 * offsets before an end day, it counts the paying devices created that day and sums what they paid
 * up to the end day, per tag and platform. selectAndInsertMysql runs one big-data query per
 * offset, turns each result row into an insert, and queues all of them behind a delete of the end
 * day's platform-level rows in new_device_ltv. A single executeBatch and commit finish the run,
 * and the finally block closes the statements and the result set.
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

public class NewDeviceLTV extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final int SeqNum = 1;
    /**
     * 76 cohort offsets in days: every day from 0 to 59, then every 30 days from 89 to 359, then
     * every 60 days from 419 to 719.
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


        // nextday and end_stamp depend only on day and are shared by every cohort; end_stamp is
        // the last second of day in the given timezone.
        String nextday = DateUtil.getFewDaysAgoString(day, 1);
        long begin_stamp = 0l;
        long end_stamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);


        try {
            bigdataSt = getBigDataStatement(statementId);
            // Parameters are startday, endday, tagvalue, platformid, addcash_device and cashadd;
            // serverid and channelid are fixed at '0' and timezone is inserted as a literal.
            mysqlPst = getMysqlStatement("insert into new_device_ltv (startday,endday,timezone,tagvalue,serverid,channelid,platformid,addcash_device,cashadd) values (?," + "?," + timezone + ",?,'0','0',?,?,?)");
            // Queued before any insert, so this day's rows with platformid other than '0' are
            // replaced as a whole while platform '0' rows stay.
            mysqlPst.addBatch("delete from new_device_ltv where endday = '" + day + "' and timezone = " + timezone + " and platformid != '0'");
            // With SeqNum 1 this gives ceil(76 / 1) = 76 blocks, one query per offset.
            int blocks = (int) (Math.ceil((1.0 * days.length) / (1.0 * SeqNum)));
            for (int i = 0; i < blocks; i++) {
                StringBuffer sbAll = new StringBuffer();
                for (int j = 0; j < SeqNum; j++) {
                    int index = i * SeqNum + j;
                    if (index < days.length) {
                        // For example, index 61 holds 119, so the cohort is the devices created
                        // 119 days before day, and payments are summed over the 120 days through
                        // day.
                        String dateBegin = DateUtil.getFewDaysAgoString(day, -(days[index]));
                        if (DateUtil.isOpenedDate(dateBegin)) {
                            String timerange = "";
                            // In multi-timezone mode the dt partition range is widened by one day
                            // on each side, and eventtime then trims payments to cohort-day
                            // 00:00:00 through day 23:59:59 in the given timezone.
                            if (is_multi_timezone.equals("true")) {
                                String dateBegin_end = DateUtil.getFewDaysAgoString(dateBegin, -1);
                                begin_stamp = TimeUtil.strToTimestamp(dateBegin + " 00:00:00", timezone);
                                timerange = " dt >= '" + dateBegin_end + "' and dt <= '" + nextday + "' and eventtime >=" + begin_stamp + " and eventtime <=" + end_stamp + " ";
                            } else {
                                // Otherwise the dt partitions alone bound the window, from the
                                // cohort day through day.
                                timerange = " dt >= '" + dateBegin + "' and dt <= '" + day + "' ";
                            }
                            // Only the platform-level creation rows (channel '0', platform != '0') are counted;
                            // payments are summed per device before the join so count and sum see
                            // one row per device.
                            String subSQL = "select '" + dateBegin + "',b.tagvalue,b.platform,count(distinct a.deviceid),sum(a.cashadd) from (select deviceid, sum(cashadd) as cashadd from addcash where  "
                                    + timerange + " group by deviceid) as a  join  "
                                    + "(select tagvalue,platform,deviceid from totalmaccreate where dt = '" + dateBegin
                                    + "' and timezone = " + timezone + " and channel = '0' and platform != '0') b  on a.deviceid = b.deviceid group by b.tagvalue,b.platform";

                            sbAll.append(j == 0 ? "" : " union all ").append(subSQL);
                        }
                    }
                }
                if (sbAll.length() > 0) {
                    resultSet = bigdataSt.executeQuery(sbAll.toString());
                    while (resultSet.next()) {
                        // Columns map as cohort date to startday, tag to tagvalue, platform to
                        // platformid, the device count to addcash_device and the summed payment to
                        // cashadd.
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
            new NewDeviceLTV().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
