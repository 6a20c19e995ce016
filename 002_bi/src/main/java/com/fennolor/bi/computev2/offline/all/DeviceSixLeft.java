/*
 * Computes a device retention figure for the all-server, all-channel, all-platform slice of one
 * timezone. It counts distinct devices created on a cohort date five days before the run day, then
 * counts how many of those devices appear in dayuseractive on the run day. Both counts and their
 * ratio go to device_six_left. The counts come from one big-data statement chosen by statementId,
 * and the MySQL write is a delete-then-insert batch committed once, so a rerun replaces the row.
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

public class DeviceSixLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        // BigDecimal throws NumberFormatException on a non-numeric timezone before any query runs,
        // and toPlainString keeps exponent form out of the SQL, so "1E+1" becomes "10" before it
        // is pasted in as a bare number.
        timezone = new BigDecimal(timezone).toPlainString();
        day = DateUtil.getFewDaysAgoString(day, 0);
        PreparedStatement pstmtw = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // This is the cohort date, day shifted by -5. Counts are selected for it and the result
        // row is stored under it, not under day.
        String beforedt = DateUtil.getFewDaysAgoString(day, -5);
        // Before the open date the method returns before any statement is opened, so no MySQL row
        // is deleted or written.
        if(!DateUtil.isOpenedDate(beforedt)){
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            bigDataStatement = getBigDataStatement(statementId);
            //before
            resultSet = bigDataStatement.executeQuery("select count(distinct deviceid) from totalmaccreate where dt = '" + beforedt + "' " +
                    "and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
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
            // This counts cohort devices also active on day. The left join plus the not-null
            // filter keeps only devices matched in dayuseractive.
            Integer loginDeviceNum = 0;
            while (resultSet1.next()) {
                loginDeviceNum = resultSet1.getInt(1);
            }
            //insert
            pstmtw = getMysqlStatement("insert into device_six_left (day,timezone,serverid,channelid,platformid,devicecreatenum,logindevicenum,device_six_left) " +
                    "values (?," + timezone + ",?,?,?,?,?,?)");
            // The delete is queued ahead of the insert, so executeBatch clears the cohort date's
            // old row first.
            pstmtw.addBatch("delete from device_six_left where day = '" + beforedt +
                    "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            Timestamp dt = new Timestamp(DateUtil.getDay(beforedt).getTime());
            // With zero created devices the insert is skipped, which avoids dividing by zero, and
            // only the delete runs. Example: 37 of 200 devices active gives 37 / 200 = 0.185,
            // passed through ComputeUtil.retainFourDecimal.
            if(deviceCreateNum > 0){
                pstmtw.setTimestamp(1, dt);
                pstmtw.setString(2, "0");
                pstmtw.setString(3, "0");
                pstmtw.setString(4, "0");
                pstmtw.setInt(5, deviceCreateNum);
                pstmtw.setInt(6, loginDeviceNum);
                pstmtw.setFloat(7, ComputeUtil.retainFourDecimal((float)loginDeviceNum / deviceCreateNum.floatValue()));
                pstmtw.addBatch();
            }
            pstmtw.executeBatch();
            pstmtw.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(pstmtw,bigDataStatement, resultSet, resultSet1);
        }
    }

    public static void main(String[] args) throws Exception{
        // The job runs only with exactly three arguments (day, statementId, timezone) and a first
        // argument that DateUtil.getDay parses; otherwise it exits silently.
        if(args.length==3 && DateUtil.getDay(args[0])!=null) {
            new DeviceSixLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
