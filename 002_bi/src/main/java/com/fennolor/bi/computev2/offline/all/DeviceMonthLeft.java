/*
 * Computes thirty-day device retention for one timezone, for the rows whose platform, serverid and
 * channel are all 0. The cohort is the devices created 29 days before the run day. One big-data
 * query counts the cohort. A second counts how many of those devices appear in dayuseractive on
 * the run day. device_month_left's row for the cohort day is then replaced through one batch
 * holding a delete followed by an optional insert, and a commit follows. Statements and result
 * sets are released in the finally block whether or not a step throws.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMonthLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Normalizes the timezone to a plain integer string, such as " 08 " to "8", because it is
        // concatenated into every SQL string below. Non-numeric input throws before any query
        // runs.
        timezone = String.valueOf(Integer.parseInt(timezone.trim()));
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet createResultSet = null;
        ResultSet loginResultSet = null;

        // The cohort date is 29 days before day, so counting the cohort day as the first, day is
        // the thirtieth. When isOpenedDate rejects that date, the method logs and returns before
        // any connection is opened.
        String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -29);
        if (!DateUtil.isOpenedDate(fewDaysAgoString)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            bigDataStatement = getBigDataStatement(statementId);

            // 29天前新增
            createResultSet = bigDataStatement.executeQuery("select count(distinct deviceid) from totalmaccreate" +
                    " where dt = '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer deviceCreateNum = 0;
            // Each count query returns a single row. The value stays 0 if none comes back.
            while (createResultSet.next()) {
                deviceCreateNum = createResultSet.getInt(1);
            }

            // 今天登录的29天前注册设备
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
            mysqlStatement = getMysqlStatement("insert into device_month_left (day,timezone,serverid,channelid,platformid," +
                    "devicecreatenum,logindevicenum,device_month_left) values (?," + timezone + ",?,?,?,?,?,?)");
            // 先删除
            mysqlStatement.addBatch("delete from device_month_left where day = '" + fewDaysAgoString +
                    "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            // 插入
            Timestamp timestamp = new Timestamp(DateUtil.getDay(fewDaysAgoString).getTime());
            // The insert is added only for a non-empty cohort. Otherwise the batch contains only
            // the delete, which still clears a stale row for the cohort day. Placeholder 1 is the
            // cohort day as a Timestamp, because the timezone is already in the SQL text.
            if (deviceCreateNum > 0) {
                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2, "0");
                mysqlStatement.setString(3, "0");
                mysqlStatement.setString(4, "0");
                mysqlStatement.setInt(5, deviceCreateNum);
                mysqlStatement.setInt(6, loginDeviceNum);
                // Stored as the raw float quotient, without the ComputeUtil.retainFourDecimal step
                // used by the fourteen-, seven- and next-day jobs. For example, 45 returning
                // devices out of 300 created gives 0.15.
                mysqlStatement.setFloat(7, loginDeviceNum / deviceCreateNum.floatValue());
                mysqlStatement.addBatch();
            }

            // Batch order puts the delete before the insert, so a rerun for the same day leaves a
            // single row. The commit is issued on the connection behind the statement.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, createResultSet, loginResultSet);
        }
    }


    public static void main(String[] args) throws Exception {
        // Silently does nothing unless given exactly day, statementId and timezone, with a day
        // that DateUtil.getDay accepts.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) return;

        DeviceMonthLeft deviceMonthLeft = new DeviceMonthLeft();
        deviceMonthLeft.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
