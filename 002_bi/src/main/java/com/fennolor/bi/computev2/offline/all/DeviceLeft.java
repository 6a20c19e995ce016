/*
 * Fills device_left with counts of devices that were created on an earlier date and are active on
 * the run day. Each earlier date is set by one entry of the offset table, and the counts are split
 * by the tagvalue recorded at creation. It first clears every row for the run day and timezone
 * whose serverid, channelid and platformid are 0. It then runs one big-data query per usable
 * offset and adds one insert per returned tag to a single batch, which is executed and committed
 * once at the end.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Offsets in days back from the run day: every day from 1 to 59, then every 30 from 89 to 359,
     * then every 60 from 419 to 719. For example, 89 makes createdate the date 89 days before
     * logdate.
     */
    private static final int[] days = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
            31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
            41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
            51, 52, 53, 54, 55, 56, 57, 58, 59,
            89, 119, 149, 179, 209, 239, 269, 299, 329, 359,
            419, 479, 539, 599, 659, 719};

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        timezone = String.valueOf(Integer.parseInt(timezone.trim()));
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        try {
            bigDataStatement = getBigDataStatement(statementId);
            mysqlStatement = getMysqlStatement("insert into device_left(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?,?,?)");
            // Runs at once rather than in the batch, and is keyed on logdate, the run day. A rerun
            // for the same day therefore clears all offsets before rebuilding them.
            mysqlStatement.execute("delete from device_left where logdate = '" + day + "' and timezone = " + timezone + " and serverid='0' and channelid='0' and platformid='0'");

            for (int i = 0; i < days.length; i++) {
                String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -days[i]);
                // Offsets whose cohort date isOpenedDate rejects are skipped, so early run days
                // produce rows only for the shorter offsets.
                if (DateUtil.isOpenedDate(fewDaysAgoString)) {
                    // 第n天的新增设备分类打点，今天登录的设备量
                    resultSet = bigDataStatement.executeQuery("select a.tagvalue, count(distinct a.deviceid) from " +
                            " (select distinct tagvalue, deviceid from totalmaccreate where dt = '" + fewDaysAgoString +
                            "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0')a " +
                            " left join (select distinct deviceid from dayuseractive_view where dt = '" + day + "' and timezone = " + timezone + ")b" +
                            " on a.deviceid = b.deviceid where b.deviceid is not null group by a.tagvalue");
                    // The left join with the not-null filter keeps only cohort devices active on
                    // the run day, so a tag with no returning device yields no row. Each new
                    // executeQuery on the same Statement closes the previous ResultSet under JDBC
                    // rules, which leaves only the last one for the finally block.
                    while (resultSet.next()) {
                        mysqlStatement.setString(1, day);
                        // The normalized timezone is bound here as an int parameter. The delete
                        // above splices it into the SQL text instead.
                        mysqlStatement.setInt(2, Integer.parseInt(timezone));
                        mysqlStatement.setString(3, resultSet.getString(1));
                        mysqlStatement.setString(4, "0");
                        mysqlStatement.setString(5, "0");
                        mysqlStatement.setString(6, "0");
                        // createdate holds the cohort date and logdate holds the run day, so one
                        // run writes rows for many createdates under a single logdate.
                        mysqlStatement.setString(7, fewDaysAgoString);
                        mysqlStatement.setInt(8, resultSet.getInt(2));
                        mysqlStatement.addBatch();
                    }
                }
            }
            // Rows for every offset go out in one batch followed by one commit on the statement's
            // connection.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }
    }


    public static void main(String[] args) throws Exception {
        // Requires exactly three arguments and a day that DateUtil.getDay can turn into a date.
        // Otherwise it returns silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) return;

        DeviceLeft deviceLeft = new DeviceLeft();
        deviceLeft.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
