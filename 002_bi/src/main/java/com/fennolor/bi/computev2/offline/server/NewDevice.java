/*
 * Counts, for one day and timezone, the distinct new devices recorded in totalmaccreate per tag
 * value and server, and stores the counts in new_device. selectAndInsertMysql runs one grouped
 * query and inserts each row into a batch that starts with a delete of the same day and timezone.
 * It then executes the batch and commits. main forwards day, statement id and timezone.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统计某天各标签、各服务器下的新增设备数
 */
public class NewDevice extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPs = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = getBigDataStatement(statementId);
            // The day is matched by the dt partition and the timezone column, not by an eventtime
            // window. Only platform 0, channel '0' and non-zero servers are counted, and a device
            // seen twice under one tag and server counts once.
            rs = statement.executeQuery("select tagvalue, serverid,count(distinct deviceid) from totalmaccreate where dt = '"
                    + day + "' and timezone="+timezone+" and platform = 0 and serverid != 0 and channel = '0' group by tagvalue, serverid");
            mysqlPs = getMysqlStatement("insert into new_device (day,timezone,tagvalue,serverid,new_device) values " +
                    "(?," + timezone + ",?,?,?)");
            // Queued ahead of the inserts, so rerunning the day for this timezone replaces its
            // non-zero-server rows.
            mysqlPs.addBatch("delete from new_device where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                mysqlPs.setTimestamp(1, ts);
                // tagvalue and serverid are bound as text, and the distinct device count goes into
                // new_device.
                mysqlPs.setString(2, rs.getString(1));
                mysqlPs.setString(3, rs.getString(2));
                mysqlPs.setInt(4, rs.getInt(3));
                mysqlPs.addBatch();
            }

            // The delete and inserts execute as one batch, then commit on the statement's
            // connection.
            mysqlPs.executeBatch();
            Connection connection = mysqlPs.getConnection();
            connection.commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPs, statement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Nothing runs unless there are exactly three arguments and the first is a valid day.
        if(args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new NewDevice().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
