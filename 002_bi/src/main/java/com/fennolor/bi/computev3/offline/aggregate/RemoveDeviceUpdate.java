package com.fennolor.bi.computev3.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 付费设备 入库
 *
 */
public class RemoveDeviceUpdate extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 更新白名单，剔除设备中的付费设备
     *
     * @param day 表里的日期
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        // Runs only when workRoomUpate is "true"; otherwise it returns before opening any
        // statement, and the finally block then closes only nulls.
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil useTime = new TimeUtil();
        Statement statement = null;
        Statement bigDataStatement = null;
        PreparedStatement preparedStatement = null;
        ResultSet r = null;
        try {
            if (!"true".equals(workRoomUpate)) {
                // 无需白名单
                return;
            }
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
                dayDT = " dt = '" + day + "' ";
            }
            // Rows selected from devicetype 1 are written back as devicetype 2; the final read
            // picks only devicetype 2, so this value has to match it.
            int uploadPower = 2; // 付费
            // This set holds column 1 of each result, which is b.dt, so it collects the dt values
            // touched, not device ids.
            HashSet<String> dtSet = new HashSet<String>(); // 记录涉及的dt
            bigDataStatement = getBigDataStatement("3");
            statement = getBigDataStatement(statementId);
            // 付费设备
            String sql = " select distinct b.dt, b.deviceid, b.devicesource, " + uploadPower
                    + " from "
                    + " (select distinct deviceid from addcash_view where " + dayDT
                    + " union all select distinct deviceid from paydevice where dt >= '" + mOpenDate + "')a"
                    + " inner join (select * from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid";
            // The select runs the same SQL string before the upsert, while the rows are still
            // devicetype 1, so the dt values gathered match the rows the upsert then rewrites.
            r = statement.executeQuery(sql);
            while (r.next()) {
                dtSet.add(r.getString(1));
            }
            bigDataStatement.execute("upsert into remove_deviceid_kudu (dt, deviceid, devicesource, devicetype) " + sql);
            // With no dt collected, nothing is read or written to MySQL, which also avoids
            // building an empty "in ()" list.
            if (!dtSet.isEmpty()) {
                // 读取这些dt下已标记的设备
                StringBuilder sb = new StringBuilder();
                for (String dt : dtSet) {
                    // Quotes and backslashes in each value are escaped before it is placed between
                    // single quotes in the in-list.
                    sb.append(escapeLiteral(dt)).append("','");
                }
                // The loop leaves a trailing "','" of 3 characters, so it is cut off. Values a and
                // b give ('a','b').
                String dts = "('" + sb.substring(0, sb.length() - 3) + "')";
                // All usertype 2 rows of the touched dt values are reread, not only today's
                // matches, so the MySQL copy is rewritten for each whole dt.
                r = bigDataStatement.executeQuery("select distinct dt, deviceid, devicetype from remove_deviceid_kudu where dt in " + dts + " and devicetype = 2");
                // 更新数据库白名单
                preparedStatement = getMysqlStatement("insert into remove_deviceid (day, deviceid, devicetype) values (?,?,?) on duplicate key update day=values(day), devicetype=values(devicetype)");
                while (r.next()) {
                    preparedStatement.setString(1, r.getString(1));
                    preparedStatement.setString(2, r.getString(2));
                    preparedStatement.setInt(3, r.getInt(3));
                    preparedStatement.addBatch();
                }
                preparedStatement.executeBatch();
                // The commit is explicit, so the MySQL connection is expected to run without
                // autocommit.
                preparedStatement.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", useTime.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, bigDataStatement, statement, r);
        }
    }

    /**
     * Null becomes an empty string, so a null dt still adds an entry '' to the in-list.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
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
            RemoveDeviceUpdate removeDeviceUpdate = new RemoveDeviceUpdate();
            removeDeviceUpdate.selectAndInsertMysql(day, statementId, timezone);
        }
    }
}
