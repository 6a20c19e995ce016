/*
 * Counts new devices per server in five-minute buckets for one day and timezone, and rewrites the
 * server rows of realtime_new_device. totalmaccreate is read for the day's partition, limited to
 * platform 0, a non-zero server and channel '0'. The earliest logtime per device and server
 * decides the bucket. Rows are bound into a batched insert that is executed and committed.
 */
package com.fennolor.bi.compute_timezone.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算客户端每5分钟的新设备
 *
 */
public class RealTimeNewDevice extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The offset is spliced into the SQL text, so it is reduced to a plain number first.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
        TimeUtil time = new TimeUtil();
        PreparedStatement statement = null;
        Statement bdStatement = null;
        ResultSet bdResultSet = null;
        try {
            bdStatement = getBigDataStatement(statementId);

            // 查询当前天最早出现的的设备，且是新设备，然后groupby server
            bdResultSet = bdStatement.executeQuery(
                    "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, c.serverid, count(distinct c.deviceid) from " +
                            "(select min(logtime) as logtime, serverid, deviceid from totalmaccreate where dt = '" + day + "' and timezone = " + timezone + " " +
                            "and platform = 0 and serverid != 0 and channel = '0' group by deviceid,serverid) as c group by fiveMinute, c.serverid"
            );

                // The timezone goes into the SQL text while day, time, server and count are bound
                // in that order.
                statement = getMysqlStatement("insert into realtime_new_device (day,timezone,time,serverid,channelid,platformid,new_device) values (?," + timezone + ",?,?,'0','0',?)");
                // The queued delete clears the day's server rows of this timezone before the inserts, so reruns
                // do not duplicate.
                statement.addBatch("delete from realtime_new_device where day = '" + day + "' and timezone = " + timezone + " and serverid != '0' and channelid = '0' and platformid = '0'");
                // Every row stores the day at midnight, as parsed by DateUtil.getDay.
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());

                while (bdResultSet.next()) {
                    statement.setTimestamp(1, timestamp);
                    // Characters 11 to 15 of the bucket text are 'HH:mm', e.g. '13:05'.
                    statement.setString(2, bdResultSet.getString(1).substring(11, 16));
                    statement.setString(3, bdResultSet.getString(2));
                    // The third column is the distinct device count for the bucket and server.
                    statement.setInt(4, bdResultSet.getInt(3));
                    statement.addBatch();
                }
                statement.executeBatch();
                statement.getConnection().commit();

            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(statement, bdStatement, bdResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            // 检查参数，错误就return。
            return;
        }

        new RealTimeNewDevice().selectAndInsertMysql(args[0], args[1], args[2]);

    }
}
