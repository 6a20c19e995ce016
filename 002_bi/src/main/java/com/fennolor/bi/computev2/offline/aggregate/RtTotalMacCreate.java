/*
 * Builds the day's partition of rt_totalmaccreate, holding one row per server and device first
 * seen on that day. It copies that partition to MySQL totalmaccreate, and optionally per server to
 * totalmaccreate_server. The single method runs in strict order: seed the partition from the
 * 1970-01-01 partition, append new devices from dayuseractive, optionally drop listed devices,
 * then replace the MySQL rows for that day and timezone. Because the first step overwrites the
 * partition, rerunning a day rebuilds it rather than appending twice.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时首次出现设备，同一设备取最早的logtime
 *
 */
public class RtTotalMacCreate extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 从dayuseractive里筛选首次出现的记录，插入rt_totalmaccreate
     *
     * @param day 表里的日期
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil useTime = new TimeUtil();
        Statement bigDataStatement = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            bigDataStatement = getBigDataStatement(statementId);
            String yesterday = DateUtil.getFewDaysAgoString(day, -1);
            // Overwriting from the 1970-01-01 partition clears rows left by an earlier run of this
            // day. It also carries those seed rows, with a null createday, into every day's
            // partition.
            bigDataStatement.execute(new StringBuilder().append("insert overwrite table rt_totalmaccreate partition (dt='")
                    .append(day).append("',timezone=").append(timezone)
                    .append(") select null,serverid,platform,channel,deviceid,logtime "
                            + "from rt_totalmaccreate where dt = '")
                    .append("1970-01-01").append("' and timezone = ").append(timezone)
                    .toString());
            // Per device, first_value ordered by logtime takes platform and channel from its
            // earliest row of the day, then min(logtime) per server keeps one row per server and
            // device. A device seen on server 1 at 5 and 9 and on server 3 at 7 yields (1, 5) and
            // (3, 7), both with the platform of its row at 5. The left join keeps only pairs with
            // no row for the same server in partitions from mOpenDate through yesterday.
            String sql = "insert into table rt_totalmaccreate partition(dt='" + day + "',timezone=" + timezone + ")"
                    + " select null,a.serverid,a.platform,a.channel,a.deviceid,a.logtime from"
                    + " (select serverid, platform, channel,deviceid, min(logtime) as logtime"
                    + " from (select serverid, deviceid,logtime, first_value(platform)"
                    + " over (partition by deviceid order by logtime)as platform,"
                    + " first_value(channel) over (partition by deviceid order by logtime) as channel"
                    + " from dayuseractive where dt = '" + day + "'"
                    + " and timezone = " + timezone
                    + " ) as A group by serverid,platform,channel,deviceid)a"
                    + " left join rt_totalmaccreate b on a.deviceid = b.deviceid"
                    + " and a.serverid = b.serverid and b.dt >= '" + mOpenDate + "'"
                    + " and b.dt <= '" + yesterday + "' and b.timezone = " + timezone
                    + " where b.deviceid is null ";
            bigDataStatement.execute(sql);
            // When adid_deviceid_num is set, the partition is rewritten without any device listed
            // with devicetype 1 in remove_deviceid_kudu since mOpenDate. Matching seed rows are
            // removed as well.
            if (adid_deviceid_num != null) {
                // 增加过滤非法deviceid之后的插入逻辑
                String toInsertSql = " insert overwrite table rt_totalmaccreate partition (dt = '" + day + "', timezone = " + timezone + ")"
                        + " select a.createday,a.serverid,a.platform,a.channel,a.deviceid,a.logtime"
                        + " from (select createday,serverid,platform,channel,deviceid,logtime from rt_totalmaccreate where dt = '" + day + "' and timezone=" + timezone + ")a "
                        + " left join (select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid"
                        + " where b.deviceid is null";
                bigDataStatement.execute(toInsertSql);
            }
            // 查询当天的首次设备记录
            rs = bigDataStatement.executeQuery("select dt,serverid,platform,channel,deviceid,logtime from rt_totalmaccreate where dt = '" + day + "' and timezone = " + timezone);
            // timezone is written into the SQL text, leaving six placeholders: createday,
            // serverid, platform, channel, deviceid and logtime. serverid and platform are set
            // with setInt.
            preparedStatement = getMysqlStatement("insert into totalmaccreate (createday ,timezone, serverid, platform, channel, deviceid, logtime) values (?," + timezone + ",?,?,?,?,?)");
            // Deleting the day and timezone first makes the MySQL load a full replacement, so a
            // rerun leaves no stale rows.
            preparedStatement.execute("delete from totalmaccreate where createday = '" + day + "' and timezone = " + timezone);
            while (rs.next()) {
                preparedStatement.setString(1, rs.getString(1));
                preparedStatement.setInt(2, rs.getInt(2));
                preparedStatement.setInt(3, rs.getInt(3));
                preparedStatement.setString(4, rs.getString(4));
                preparedStatement.setString(5, rs.getString(5));
                preparedStatement.setString(6, rs.getString(6));
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();
            // Only when realtime_compute_byHour is exactly "true" is the same partition also
            // copied into totalmaccreate_server. That copy leaves out platform and channel and
            // uses the same delete-then-insert pattern.
            if ("true".equals(realtime_compute_byHour)) {
                // 按服务器查询当天的首次设备记录
                rs = bigDataStatement.executeQuery("select dt,serverid,deviceid,logtime from rt_totalmaccreate where dt = '" + day + "' and timezone = " + timezone);
                preparedStatement = getMysqlStatement("insert into totalmaccreate_server (createday ,timezone, serverid, deviceid, logtime) values (?," + timezone + ",?,?,?)");
                preparedStatement.execute("delete from totalmaccreate_server where createday = '" + day + "' and timezone = " + timezone);
                while (rs.next()) {
                    preparedStatement.setString(1, rs.getString(1));
                    preparedStatement.setInt(2, rs.getInt(2));
                    preparedStatement.setString(3, rs.getString(3));
                    preparedStatement.setString(4, rs.getString(4));
                    preparedStatement.addBatch();
                }
                preparedStatement.executeBatch();
                preparedStatement.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", useTime.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, bigDataStatement, rs);
        }
    }

    /**
     * Runs only with exactly three arguments and a first argument that DateUtil.getDay accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String day = args[0];
            String statementId = args[1];
            String timezone = args[2];
            RtTotalMacCreate totalmaccreate = new RtTotalMacCreate();
            totalmaccreate.selectAndInsertMysql(day, statementId, timezone);
        }
    }
}
