/*
 * Computes fourteen-day device retention for one timezone, for the rows whose platform, serverid
 * and channel are all 0. The cohort is the devices created 13 days before the run day. Two count
 * queries run against the big-data store: one for the cohort size, and one for how many of those
 * devices appear in dayuseractive on the run day. The cohort day's row in device_fourteen_left is
 * then replaced with both counts and their ratio. The delete and the insert share one batch on the
 * MySQL statement, which runs in that order and is followed by a commit.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFourteenLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Parses and re-renders the timezone, so padded input like " 08 " becomes "8" before it is
        // spliced into the SQL text. Non-numeric input throws NumberFormatException before any
        // query runs.
        timezone = String.valueOf(Integer.parseInt(timezone.trim()));
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet createResultSet = null;
        ResultSet loginResultSet = null;

        // The cohort date is 13 days before day, as the inline comments state. Counting the cohort
        // day as the first, day is the fourteenth. The method returns before opening any statement
        // when isOpenedDate rejects this date.
        String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -13);
        if (!DateUtil.isOpenedDate(fewDaysAgoString)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            bigDataStatement = getBigDataStatement(statementId);

            // 13天前新增
            createResultSet = bigDataStatement.executeQuery("select count(distinct deviceid) from totalmaccreate" +
                    " where dt = '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer deviceCreateNum = 0;
            // A count query yields one row. The loop keeps the last value read and leaves 0 if no
            // row comes back.
            while (createResultSet.next()) {
                deviceCreateNum = createResultSet.getInt(1);
            }

            // 今天登录的13天前注册设备
            loginResultSet = bigDataStatement.executeQuery("select count(distinct a.deviceid) from " +
                    "(select distinct deviceid from totalmaccreate where dt = '" + fewDaysAgoString + "' " +
                    "and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b " +
                    "on a.deviceid = b.deviceid where b.deviceid is not null");
            Integer loginDeviceNum = 0;
            while (loginResultSet.next()) {
                loginDeviceNum = loginResultSet.getInt(1);
            }

            // 结果更新到MySql
            mysqlStatement = getMysqlStatement("insert into device_fourteen_left (day,timezone,serverid,channelid,platformid," +
                    "devicecreatenum,logindevicenum,device_fourteen_left) values (?," + timezone + ",?,?,?,?,?,?)");
            // 先删除
            mysqlStatement.addBatch("delete from device_fourteen_left where day = '" + fewDaysAgoString +
                    "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            // 插入
            Timestamp timestamp = new Timestamp(DateUtil.getDay(fewDaysAgoString).getTime());
            // Only a positive cohort size adds an insert. With zero, the batch holds just the
            // delete, so an earlier row for the cohort day is removed and no ratio is formed from
            // a zero divisor. The timezone sits in the SQL text, so placeholder 1 is the day, 2 to
            // 4 are serverid, channelid and platformid, 5 and 6 are the counts, and 7 is the
            // ratio.
            if (deviceCreateNum > 0) {
                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2, "0");
                mysqlStatement.setString(3, "0");
                mysqlStatement.setString(4, "0");
                mysqlStatement.setInt(5, deviceCreateNum);
                mysqlStatement.setInt(6, loginDeviceNum);
                // Float division: 37 returning devices out of 100 created gives 0.37. That value
                // is passed through ComputeUtil.retainFourDecimal before it is stored.
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal(loginDeviceNum / deviceCreateNum.floatValue()));
                mysqlStatement.addBatch();
            }
            // The batch runs the delete before the insert, so rerunning the same day replaces the
            // row instead of duplicating it. Commit is then called on the statement's connection.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, createResultSet, loginResultSet);
        }
    }


    public static void main(String[] args) throws Exception {
        // Expects exactly day, statementId and timezone. Any other argument count, or a day that
        // DateUtil.getDay returns null for, ends silently without work.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) return;

        DeviceFourteenLeft deviceFourteenLeft = new DeviceFourteenLeft();
        deviceFourteenLeft.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
