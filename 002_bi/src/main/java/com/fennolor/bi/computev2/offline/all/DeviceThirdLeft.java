/*
 * Computes device retention for the all-server, all-channel, all-platform slice of one timezone,
 * using a cohort date two days before the run day. It counts distinct devices created on that date
 * and how many of them are in dayuseractive on the run day, then computes their ratio. The same
 * values are written to two MySQL tables, device_third_left and realtime_mac_third_left, and each
 * table's earlier row for the cohort date is deleted first. Both counts come from one big-data
 * statement chosen by statementId.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceThirdLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        // A non-numeric timezone fails here with NumberFormatException, and toPlainString turns
        // "1E+1" into "10" before the value is pasted into the SQL as a bare number.
        timezone = new BigDecimal(timezone).toPlainString();
        day = DateUtil.getFewDaysAgoString(day, 0);
        PreparedStatement pstmtw = null;
        PreparedStatement pstmtrealtime = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // This is the cohort date, day shifted by -2. There is no open-date check in this job, so
        // it always queries and rewrites.
        String beforedt = DateUtil.getFewDaysAgoString(day, -2);
        try {
            bigDataStatement = getBigDataStatement(statementId);
            //before
            resultSet = bigDataStatement.executeQuery("select count(distinct deviceid) from totalmaccreate where dt = '" + beforedt + "' " +
                    "and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            // The count stays 0 if no row comes back, and getInt also yields 0 for SQL NULL.
            Integer deviceCreateNum = 0;
            while (resultSet.next()) {
                deviceCreateNum = resultSet.getInt(1);
            }
            //after
            resultSet1 = bigDataStatement.executeQuery("select count(distinct a.deviceid) from (select distinct deviceid from totalmaccreate where dt = '" + beforedt + "' " +
                    "and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0')" +
                    " as a left join (select distinct deviceid from dayuseractive where dt = '" + day + "'" +
                    " and timezone=" + timezone + ") b" +
                    " on a.deviceid = b.deviceid where b.deviceid is not null");
            // This counts cohort devices also active on day. The not-null filter after the left
            // join keeps only devices with a match in dayuseractive.
            Integer loginDeviceNum = 0;
            while (resultSet1.next()) {
                loginDeviceNum = resultSet1.getInt(1);
            }
            //insert
            pstmtw = getMysqlStatement("insert into device_third_left (day,timezone,serverid,channelid,platformid,devicecreatenum,logindevicenum,device_third_left) " +
                    "values (?," + timezone + ",?,?,?,?,?,?)");
            // Both deletes go into pstmtw's batch ahead of its insert, including the one for
            // realtime_mac_third_left, so they run when pstmtw executes.
            pstmtw.addBatch("delete from device_third_left where day = '" + beforedt +
                    "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            pstmtrealtime = getMysqlStatement("insert into realtime_mac_third_left (day,timezone,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_third_left) " +
                    "values (?," + timezone + ",?,?,?,?,?,?)");
            pstmtw.addBatch("delete from realtime_mac_third_left where day = '" + beforedt + "' and timezone = " +
                    timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp dt = new Timestamp(DateUtil.getDay(beforedt).getTime());
            // With zero created devices neither insert is queued, which avoids dividing by zero,
            // and only the two deletes run. Example: 40 of 160 devices active gives 0.25 in both
            // tables.
            if(deviceCreateNum > 0){
                pstmtw.setTimestamp(1, dt);
                pstmtw.setString(2, "0");
                pstmtw.setString(3, "0");
                pstmtw.setString(4, "0");
                pstmtw.setInt(5, deviceCreateNum);
                pstmtw.setInt(6, loginDeviceNum);
                pstmtw.setFloat(7, ComputeUtil.retainFourDecimal((float)loginDeviceNum / deviceCreateNum.floatValue()));
                pstmtw.addBatch();
                // The realtime table gets the same values as device_third_left under its own
                // column names.
                pstmtrealtime.setTimestamp(1, dt);
                pstmtrealtime.setString(2, "0");
                pstmtrealtime.setString(3, "0");
                pstmtrealtime.setString(4, "0");
                pstmtrealtime.setInt(5, deviceCreateNum);
                pstmtrealtime.setInt(6, loginDeviceNum);
                pstmtrealtime.setFloat(7, ComputeUtil.retainFourDecimal((float)loginDeviceNum / deviceCreateNum.floatValue()));
                pstmtrealtime.addBatch();
            }
            // pstmtw's batch runs and is committed first, so the realtime delete has already run
            // before pstmtrealtime inserts its row.
            pstmtw.executeBatch();
            pstmtw.getConnection().commit();
            pstmtrealtime.executeBatch();
            pstmtrealtime.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // This runs on success and on failure, and some of these may still be null if an early
            // step threw.
            closeAllConnection(pstmtw, pstmtrealtime,bigDataStatement, resultSet, resultSet1);
        }
    }

    public static void main(String[] args) throws Exception{
        // The job runs only with exactly three arguments and a parseable first date; otherwise it
        // exits silently.
        if(args.length==3 && DateUtil.getDay(args[0])!=null) {
            new DeviceThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
