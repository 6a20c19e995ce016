/*
 * Computes cumulative payment figures for cohorts of new devices. For each offset in days, the
 * cohort is the devices created on the start day found that many days before the given end day.
 * Their addcash records from the start day through the end day are summed per tag value. One query
 * runs per offset, and each result row is batched as a new_device_ltv row with server, channel and
 * platform set to 0. The batch opens with a delete of this end day and timezone and is committed
 * once.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewDeviceLTV extends SQLBase {
    /**
     * With 1 offset per query, each start day is its own query and no union is built in practice.
     */
    private static final int SeqNum = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * These are the day offsets back from the end day: every day up to 59, then every 30 days up
     * to 359, then every 60 days up to 719, for 76 cohorts in all.
     */
    private static final int[] days = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
            51, 52, 53, 54, 55, 56, 57, 58, 59, 89, 119, 149, 179, 209, 239, 269, 299, 329, 359, 419, 479, 539, 599, 659,
            719};

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        checkTimezone(timezone);

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet = null;

        // checkDay is the day after day. In multi-timezone mode it is the upper dt bound, and
        // timestamp244 is local 23:59:59 of day in the given timezone.
        String checkDay = DateUtil.getFewDaysAgoString(day, 1);
        long timestamp244 = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            bigDataStatement = getBigDataStatement(statementId);
            mysqlStatement = getMysqlStatement("insert into new_device_ltv (startday,endday,timezone,tagvalue,serverid,channelid,platformid,addcash_device,cashadd) values (?,?,"+timezone+",?,?,?,?,?,?)");
            mysqlStatement.addBatch("delete from new_device_ltv where endday = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");

            // 76 offsets divided by 1 gives 76 passes.
            int seq = (int) Math.ceil((double) days.length / SeqNum);
            for (int i = 0; i < seq; i++) {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < SeqNum; j++) {
                    int index = i * SeqNum + j;
                    // This break stops the last pass from running past the array when SeqNum does
                    // not divide its length.
                    if (index >= days.length) {
                        break;
                    }
                    // For example, offset 89 makes openDay 89 days before day, so the window
                    // covers 90 days inclusive. Start days for which isOpenedDate is false produce
                    // no query.
                    String openDay = DateUtil.getFewDaysAgoString(day, -days[index]);
                    if (DateUtil.isOpenedDate(openDay)) {
                        String dtCondition;
                        // The dt range is widened by one day at each end, and eventtime then
                        // limits payments to local openDay 00:00:00 through day 23:59:59.
                        if (is_multi_timezone.equals("true")) {
                            String prevDay = DateUtil.getFewDaysAgoString(openDay, -1);
                            long timestampStart = TimeUtil.strToTimestamp(openDay + " 00:00:00", timezone);
                            dtCondition = " dt >= '" + prevDay + "' and dt <= '" + checkDay + "' and eventtime >=" + timestampStart + " and eventtime <=" + timestamp244 + " ";
                        } else {
                            dtCondition = " dt >= '" + openDay + "' and dt <= '" + day + "' ";
                        }

                        // The cohort is every distinct device in totalmaccreate for openDay and
                        // this timezone with channel not '0'. Each tag gets the count of paying
                        // cohort devices and the sum of their cashadd.
                        String log = "select '" + openDay + "',b.tagvalue,count(distinct a.deviceid),sum(a.cashadd) from (select deviceid, cashadd from addcash where " + dtCondition
                                + " ) as a  join (select distinct tagvalue, deviceid from totalmaccreate where dt = '" + openDay + "' and timezone = " + timezone + " and channel != '0') b  on a.deviceid = b.deviceid group by b.tagvalue";
                        sb.append((j == 0) ? "" : " union all ").append(log);
                    }
                }

                if (sb.length() > 0) {
                    bigDataResultSet = bigDataStatement.executeQuery(sb.toString());
                    while (bigDataResultSet.next()) {
                        int pos = 1;
                        mysqlStatement.setString(pos++, bigDataResultSet.getString(1));
                        mysqlStatement.setString(pos++, day);
                        mysqlStatement.setString(pos++, bigDataResultSet.getString(2));
                        mysqlStatement.setInt(pos++, 0);
                        mysqlStatement.setInt(pos++, 0);
                        mysqlStatement.setInt(pos++, 0);
                        mysqlStatement.setLong(pos++, bigDataResultSet.getLong(3));
                        mysqlStatement.setLong(pos++, bigDataResultSet.getLong(4));
                        mysqlStatement.addBatch();
                    }
                }
            }

            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, bigDataResultSet);
        }
    }

    private static void checkTimezone(String timezone) {
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("timezone must be numeric: " + timezone, e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new NewDeviceLTV().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
