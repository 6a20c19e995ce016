/*
 * Audits one day's steplogreport rows with platform 3. For each row it compares the deviceid with
 * StringUtil.clientMd5 of the row's uuid, logging every mismatch with its channel, uuid and
 * deviceid, then logging the mismatch and row totals. It only reads from the big-data store and
 * writes nothing to MySQL.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMacCheck extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timeUtil = new TimeUtil();
        ResultSet resultSet = null;
        Statement bigDataStatement = null;
        try {
            bigDataStatement = getBigDataStatement(statementId);
            resultSet = bigDataStatement.executeQuery("select channel,uuid,deviceid from steplogreport where dt='" + day + "' and platform=3;");
            // index0 counts every row read. index1 counts rows whose deviceid is non-null and
            // differs from clientMd5(uuid). A row with a null deviceid adds to index0 only.
            int index0 = 0;
            int index1 = 0;
            while (resultSet.next()) {
                index0++;
                String channel = resultSet.getString(1);
                String uuid = resultSet.getString(2);
                String deviceid = resultSet.getString(3);
                if (null != deviceid && !deviceid.equals(StringUtil.clientMd5(uuid))) {
                    index1++;
                    LOGGER.error("channel=" + channel + ";uuid=" + uuid + ";deviceid=" + deviceid);
                }
            }
            // The totals are logged at error level even when index1 is 0.
            LOGGER.error("DeviceMacCheck index1=" + index1 + ";index0=" + index0);
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // No MySQL statement is opened here, so null is passed in its place.
            closeAllConnection(null, bigDataStatement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs at least day and statementId, and ignores any extra arguments. A day that
        // DateUtil.getDay cannot parse ends the run silently.
        if (args.length < 2 || DateUtil.getDay(args[0]) == null) return;
        DeviceMacCheck deviceMacCheck = new DeviceMacCheck();
        deviceMacCheck.selectAndInsertMysql(args[0], args[1]);
    }
}
