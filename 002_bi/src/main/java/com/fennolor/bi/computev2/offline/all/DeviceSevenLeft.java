/*
 * Computes seven-day device retention for one timezone, for the rows whose platform, serverid and
 * channel are all 0. The cohort is the devices created six days before the run day, and returning
 * devices are those that appear in dayuseractive on the run day. One pair of counts and one ratio
 * is written to both device_seven_left and realtime_mac_seven_left. Each table uses its own
 * prepared statement holding a delete of the cohort day's row followed by an optional insert. The
 * first table's batch is executed and committed, then the second's, and the finally block releases
 * every statement and result set.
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

/**
 * 实时七日留存表   实时扫号设备七日留存表
 */
public class DeviceSevenLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Normalizes the timezone to a plain integer string, such as " 08 " to "8", because it is
        // concatenated into each query. A non-numeric value throws NumberFormatException before
        // any work.
        timezone = String.valueOf(Integer.parseInt(timezone.trim()));
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        PreparedStatement macStatement = null;
        Statement bigDataStatement = null;
        ResultSet createResultSet = null;
        ResultSet loginResultSet = null;

        // The cohort date is six days before day, so counting the cohort day as the first, day is
        // the seventh. When isOpenedDate rejects it, the method returns before connecting.
        String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -6);
        if (!DateUtil.isOpenedDate(fewDaysAgoString)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            bigDataStatement = getBigDataStatement(statementId);

            // 6天前新增
            createResultSet = bigDataStatement.executeQuery("select count(distinct deviceid) from totalmaccreate" +
                    " where dt = '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer deviceCreateNum = 0;
            // The single count row is read into deviceCreateNum. If the query returns no row, it
            // stays 0.
            while (createResultSet.next()) {
                deviceCreateNum = createResultSet.getInt(1);
            }

            // 今天登录的6天前注册设备
            loginResultSet = bigDataStatement.executeQuery("select count(distinct a.deviceid) from " +
                    "(select distinct deviceid from totalmaccreate where dt = '" + fewDaysAgoString + "' " +
                    "and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b " +
                    "on a.deviceid = b.deviceid where b.deviceid is not null");
            Integer loginDeviceNum = 0;
            // Same pattern as above: the last row read wins, and the default is 0.
            while (loginResultSet.next()) {
                loginDeviceNum = loginResultSet.getInt(1);
            }

            // 结果更新到MySql
            mysqlStatement = getMysqlStatement("insert into device_seven_left (day,timezone,serverid,channelid,platformid," +
                    "devicecreatenum,logindevicenum,device_seven_left) values (?," + timezone + ",?,?,?,?,?,?)");
            // 先删除
            mysqlStatement.addBatch("delete from device_seven_left where day = '" + fewDaysAgoString +
                    "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");

            //mac更新表
            macStatement = getMysqlStatement("insert into realtime_mac_seven_left (day,timezone,serverid,channelid,platformid," +
                    "maccreatenum,loginmacnum,mac_seven_left) values (?," + timezone + ",?,?,?,?,?,?)");
            // 先删除
            macStatement.addBatch("delete from realtime_mac_seven_left where day = '" + fewDaysAgoString +
                    "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");

            // 插入
            Timestamp timestamp = new Timestamp(DateUtil.getDay(fewDaysAgoString).getTime());
            // Without a positive cohort, neither insert is added, and both batches run only their
            // deletes. This clears stale rows for the cohort day and avoids a ratio with a zero
            // divisor. Placeholder 1 is the cohort day, 2 to 4 are serverid, channelid and
            // platformid, and 5 to 7 are the counts and ratio, because the timezone is embedded in
            // the SQL text.
            if (deviceCreateNum > 0) {
                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2, "0");
                mysqlStatement.setString(3, "0");
                mysqlStatement.setString(4, "0");
                mysqlStatement.setInt(5, deviceCreateNum);
                mysqlStatement.setInt(6, loginDeviceNum);
                // For example, 80 returning devices out of 500 created gives 0.16, which is passed
                // through ComputeUtil.retainFourDecimal.
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal(loginDeviceNum / deviceCreateNum.floatValue()));
                mysqlStatement.addBatch();

                //填充更新表
                macStatement.setTimestamp(1, timestamp);
                // realtime_mac_seven_left gets the same values in the same positions, under
                // maccreatenum, loginmacnum and mac_seven_left.
                macStatement.setString(2, "0");
                macStatement.setString(3, "0");
                macStatement.setString(4, "0");
                macStatement.setInt(5, deviceCreateNum);
                macStatement.setInt(6, loginDeviceNum);
                macStatement.setFloat(7, ComputeUtil.retainFourDecimal(loginDeviceNum / deviceCreateNum.floatValue()));
                macStatement.addBatch();
            }
            // device_seven_left's delete and insert run in batch order, then a commit is issued on
            // that statement's connection. This completes before the second table's batch starts.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            // An exception in this batch leaves the device_seven_left commit above already issued.
            macStatement.executeBatch();
            macStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Every statement and result set opened above goes to closeAllConnection, including
            // any left null by an earlier exception.
            closeAllConnection(mysqlStatement, macStatement, bigDataStatement, createResultSet, loginResultSet);
        }
    }


    public static void main(String[] args) throws Exception {
        // Runs only with exactly day, statementId and timezone, and a day DateUtil.getDay can
        // parse. Otherwise it returns silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) return;

        DeviceSevenLeft deviceSevenLeft = new DeviceSevenLeft();
        deviceSevenLeft.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
