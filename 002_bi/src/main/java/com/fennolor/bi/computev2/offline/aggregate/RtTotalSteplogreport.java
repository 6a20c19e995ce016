/*
 * Records, per day and timezone, each device whose first steplogreport row falls on that day in
 * rt_totalsteplogreport, then copies that partition to MySQL totalsteplogreport.
 * selectAndInsertMysql replays the last client_days days in order through doCompute. For each day,
 * doCompute seeds the partition from 1970-01-01 and appends devices not seen in any partition from
 * mOpenDate to the previous day. It then optionally drops listed devices and replaces the day's
 * MySQL rows. Rebuilding one day changes which devices later days treat as new, so the days run in
 * sequence ending at day.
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
 * rt_totalsteplogreport表，记录steplogreport中设备首次出现的数据
 *
 */
public class RtTotalSteplogreport extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil useTime = new TimeUtil();
        // 依次计算最近client_days天
        int offset = 1 - Integer.parseInt(client_days);
        for (int i = offset; i <= 0; i++) {
            String tmpday = DateUtil.getFewDaysAgoString(day, i);
            doCompute(tmpday, statementId, timezone, i);
        }
        LOGGER.info("end, useTime={}", useTime.getTimeAndReset());
    }

    /**
     * 计算一次
     */
    private void doCompute(String day, String statementId, String timezone, int i) throws Exception {
        ResultSet r = null;
        Statement statement = null;
        PreparedStatement preparedStatement = null;
        String timeColumn;
        String wholeConditionSql;
        String dayDt2;
        // The previous day bounds the left join on earlier partitions. In the eventtime branch it
        // is also the lower dt of the read window.
        String dayDt = DateUtil.getFewDaysAgoString(day, -1);
        // 开服日期之前不计算
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            String steplogreportTable = " steplogreport ";

            // With computeWithRealdeviceid, rows come from daysteplogreport, filtered by dt and
            // timezone and ordered by logtime. Otherwise steplogreport is read with a dt window
            // plus eventtime bounds, or a single dt partition.
            if (computeWithRealdeviceid) {// 是否真实deviceid
                timeColumn = " logtime ";
                wholeConditionSql = " dt = '" + day + "' and timezone = " + timezone;// dt
                steplogreportTable = " daysteplogreport ";
            } else {// 查询起始、结束时间戳
                //多时区或者日志时区不为20时，按eventtime逐条过滤
                if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                    timeColumn = " eventtime ";
                    dayDt2 = DateUtil.getFewDaysAgoString(day, 1);//day+1
                    long queryStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);//query日志起始时间戳
                    long queryEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);//query日志结束时间戳
                    wholeConditionSql = " dt >= '" + dayDt + "' and dt <= '" + dayDt2 + "' and eventtime >= " + queryStartTime + " and eventtime <= " + queryEndTime + " ";

                } else {
                    timeColumn = " logtime ";
                    wholeConditionSql = " dt = '" + day + "' ";
                }
            }

            // One statement runs the seed, the insert, the optional filter and the final read, in
            // that order.
            statement = getBigDataStatement(statementId);
            // 先用1970-01-01分区的初始数据覆盖当天分区
            statement.execute(new StringBuilder().append("insert overwrite table rt_totalsteplogreport partition (dt='").append(day).append("',timezone=").append(timezone).append(") ")
                    .append("select null,serverid,platform,channel,deviceid from rt_totalsteplogreport where dt = '")
                    .append("1970-01-01").append("' and timezone = ").append(timezone).toString());
            // serverid is fixed at 0 and the left join matches on deviceid alone, so a device
            // counts once across all servers. first_value gives every row of a device the same
            // platform and channel, taken from its earliest row by timeColumn, so distinct
            // collapses it to one row. A device logged three times on the day yields a single row.
            String sql = "insert into table rt_totalsteplogreport partition(dt='" + day + "',timezone=" + timezone + ")"
                    + " select null,0, a.platform, a.channel, a.deviceid"
                    + " from "
                    + " (select distinct deviceid, platform, channel"
                    + " from ("
                    + " select deviceid, first_value(platform) over (partition by deviceid order by " + timeColumn + ") as platform,"
                    + " first_value(channel) over (partition by deviceid order by " + timeColumn + ") as channel"
                    + " from " + steplogreportTable + " where " + wholeConditionSql + ")a)a"
                    + " left join rt_totalsteplogreport b on a.deviceid = b.deviceid and b.dt >= '" + mOpenDate + "' and b.dt <= '" + dayDt + "' and b.timezone = " + timezone
                    + " where b.deviceid is null ";
            statement.execute(sql);

            // When adid_deviceid_num is set, the partition is rewritten without devices listed
            // with devicetype 1 in remove_deviceid_kudu since mOpenDate, seed rows included.
            if (adid_deviceid_num != null) {
                // 增加过滤非法deviceid之后的插入逻辑
                String toInsertSql = " insert overwrite table rt_totalsteplogreport partition (dt = '" + day + "', timezone = " + timezone + ")"
                        + " select a.createday, a.serverid, a.platform, a.channel, a.deviceid"
                        + " from (select createday,serverid,platform, channel, deviceid from rt_totalsteplogreport where dt = '" + day + "' and timezone=" + timezone + ")a "
                        + " left join (select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid"
                        + " where b.deviceid is null";
                statement.execute(toInsertSql);
            }
            // 查询当天的首次设备记录
            r = statement.executeQuery("select dt,serverid,platform,channel,deviceid from rt_totalsteplogreport where dt = '" + day + "' and timezone = " + timezone + " and length(deviceid) <= 100 ");
            preparedStatement = getMysqlStatement("insert into totalsteplogreport (createday,timezone,serverid,platform,channel,deviceid) values (?," + timezone + ",?,?,?,?)");
            // Deleting first makes each day's MySQL load a full replacement. The two setInt calls
            // fill serverid and platform.
            preparedStatement.execute("delete from totalsteplogreport where createday = '" + day + "' and timezone = " + timezone);
            while (r.next()) {
                preparedStatement.setString(1, r.getString(1));
                preparedStatement.setInt(2, r.getInt(2));
                preparedStatement.setInt(3, r.getInt(3));
                preparedStatement.setString(4, r.getString(4));
                preparedStatement.setString(5, r.getString(5));
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();
        } finally {
            closeAllConnection(preparedStatement, statement, r);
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
            RtTotalSteplogreport totalmaccreate = new RtTotalSteplogreport();
            totalmaccreate.selectAndInsertMysql(day, statementId, timezone);
        }
    }
}
