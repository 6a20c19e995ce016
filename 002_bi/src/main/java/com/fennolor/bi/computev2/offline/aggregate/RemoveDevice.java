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
 * 剔除设备 入库
 *
 */
public class RemoveDevice extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 同一个adid对应的设备数超过adid_deviceid_num时，这些设备记为剔除设备
     *
     * @param day 表里的日期
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        // Runs only when adid_deviceid_num is set; the task manager adds this task only then, and
        // the value must be a plain integer string, or parseInt throws before any statement opens.
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil useTime = new TimeUtil();
        Statement statement = null;
        Statement bigDataStatement = null;
        PreparedStatement preparedStatement = null;
        ResultSet r = null;
        try {
            // trim lets surrounding whitespace through. The bound below is strict: with deviceNum
            // 3, an adid needs at least 4 distinct devices in the day before its devices are
            // marked.
            int deviceNum = Integer.parseInt(adid_deviceid_num.trim());
            // With several timezones or a log timezone other than 20, the local day spans two dt
            // partitions, so dt covers day-1 to day+1 and eventtime narrows it to the local day's
            // 00:00:00 to 23:59:59 in the given timezone.
            String dayDT;// 日志的dt查询 dt>x and dt<y and eventtime>x and eventtime<y
            //查询日志的时间范围
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) { // 多时区或者日志时区不为20
                String day2 = DateUtil.getFewDaysAgoString(day, 1);//day+1
                String dayBefore = DateUtil.getFewDaysAgoString(day, -1);//day-1
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);//query日志起始时间戳
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);//query日志结束时间戳
                dayDT = " dt >= '" + dayBefore + "' and dt <= '" + day2 + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else {
                // Single-partition case: no eventtime filter, so the whole dt partition counts as
                // the day.
                dayDT = " dt = '" + day + "' ";
            }
            // Devices are written as devicetype 1 (removed); RemoveDeviceUpdate later turns paying
            // ones into devicetype 2. devicesource 1 marks the adid rule as the reason.
            int removePower = 1; // 剔除
            int deviceSource = 1; // adid对应设备数超限
            // Statement "3" is fixed and runs the kudu upsert. The caller's statementId is used
            // only for the reread below.
            bigDataStatement = getBigDataStatement("3");
            statement = getBigDataStatement(statementId);
            // 当天adid对应设备数超过阈值的设备; devices already listed since mOpenDate keep their
            // first dt and are left out.
            String sql = " select distinct '" + day + "', a.deviceid, " + deviceSource + ", " + removePower
                    + " from "
                    + " (select distinct adid, deviceid from addeviceid_view where " + dayDT + " and adid != '')a"
                    + " inner join (select adid from (select distinct adid, deviceid from addeviceid_view where " + dayDT + " and adid != '')t"
                    + " group by adid having count(distinct deviceid) > " + deviceNum + ")b on a.adid = b.adid"
                    + " left join (select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "')c on a.deviceid = c.deviceid"
                    + " where c.deviceid is null";
            // The upsert writes new devices only. Devices already in remove_deviceid_kudu since
            // mOpenDate are kept out by the anti-join, so their dt and devicetype are not changed.
            bigDataStatement.execute("upsert into remove_deviceid_kudu (dt, deviceid, devicesource, devicetype) " + sql);

            // 读取当天已标记的设备
            r = statement.executeQuery("select distinct dt, deviceid, devicetype from remove_deviceid_kudu where dt = '" + day + "' and devicetype = " + removePower);
            // 更新数据库剔除设备表
            preparedStatement = getMysqlStatement("insert into remove_deviceid (day, deviceid, devicetype) values (?,?,?) on duplicate key update day=values(day), devicetype=values(devicetype)");
            // Reads every devicetype 1 row of the day, including rows from earlier runs, so each
            // run re-sends the whole day. Rows are only added or updated in MySQL, never deleted.
            while (r.next()) {
                preparedStatement.setString(1, r.getString(1));
                preparedStatement.setString(2, r.getString(2));
                preparedStatement.setInt(3, r.getInt(3));
                preparedStatement.addBatch();
            }
            // With no marked devices the batch is empty and the commit below still runs.
            preparedStatement.executeBatch();
            // The commit is explicit, so the MySQL connection is expected to run without
            // autocommit.
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", useTime.getTimeAndReset());
        } finally {
            // Runs on success and on exception. Any of these may still be null if an earlier step
            // threw.
            closeAllConnection(preparedStatement, bigDataStatement, statement, r);
        }
    }

    /**
     * Needs exactly day, statementId and timezone, with a day that DateUtil.getDay can parse; any
     * other arguments make it do nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String day = args[0];
            String statementId = args[1];
            String timezone = args[2];
            RemoveDevice removeDevice = new RemoveDevice();
            removeDevice.selectAndInsertMysql(day, statementId, timezone);
        }
    }
}
