/*
 * For one day and timezone, measures how many devices created on each day from mOpenDate up to the
 * day before are active on that day, per channel and tag, and rewrites those channel rows in
 * realtime_device_days_left. One big-data query returns the created and still-active counts side
 * by side. The loop binds each row and works out the ratio, after the old rows for the day are
 * deleted, and the batch is committed once. The timezone is checked as numeric before it is pasted
 * into the SQL.
 */
package com.fennolor.bi.computev3.cover_user_tag.channel;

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

/**
 * For every creation day from mOpenDate to yesterday, writes how many devices created that day
 * were active on `day`, per channel and tag. Rows are stored under `day`, with the creation day
 * as its own column.
 */
public class RealTimeDeviceDaysLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        timezone = requireNumeric(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPst = null;
        Statement stmt = null;
        ResultSet rs_res = null;

        // Offset -1 from day. It is the last creation day included, so day itself is never counted
        // as a creation day here.
        String targetDay = DateUtil.getFewDaysAgoString(day, -1);
        try {
            stmt = getBigDataStatement(statementId);
            // Subquery a counts new devices per channel, creation day and tag. Subquery b counts,
            // for the same keys, those devices that also appear in dayuseractive on day. The left
            // join keeps creation days with no active device, and ifnull turns their missing count
            // into 0. Result columns come in this order: createday, tagvalue, newdevice,
            // leftdevice, channel.
            rs_res = stmt.executeQuery(
                    "SELECT a.createday, a.tagvalue, a.newdevice, ifnull(b.leftdevice, 0), a.channel FROM (" +
                            "SELECT channel, dt AS createday, tagvalue, count(DISTINCT deviceid) AS newdevice FROM totalmaccreate " +
                            "WHERE dt >= '" + mOpenDate + "' AND dt <= '" + targetDay + "' and timezone = " + timezone +
                            " AND platform = 0 AND serverid = 0 AND channel != '0' " +
                            "GROUP BY channel, createday, tagvalue" +
                            ")a LEFT JOIN (" +
                            "SELECT a.channel, a.mindt, a.tagvalue, count(DISTINCT a.deviceid) leftdevice FROM (" +
                            "SELECT DISTINCT channel, dt AS mindt,deviceid,tagvalue FROM totalmaccreate " +
                            "WHERE dt >= '" + mOpenDate + "' AND dt <= '" + targetDay + "' and timezone = " + timezone +
                            " AND serverid =0 AND channel != '0' AND platform = 0) a INNER JOIN (" +
                            "SELECT DISTINCT deviceid FROM dayuseractive WHERE dt='" + day + "' and timezone = " + timezone + ") b " +
                            "ON a.deviceid=b.deviceid " +
                            "GROUP BY a.channel, a.mindt, a.tagvalue" +
                            ")b ON a.createday = b.mindt AND a.tagvalue= b.tagvalue AND a.channel = b.channel");
            // Timezone is fixed in the SQL text. The nine ? are day, serverid, channelid,
            // platformid, createday, tagvalue, the two counts and the rate, in that order.
            mysqlPst = getMysqlStatement(
                    "insert into realtime_device_days_left(day, timezone, serverid, channelid, platformid, createday, tagvalue," +
                    " devicecreatenum, logindevicenum, device_days_left) " +
                    "values (?,"+timezone+",?,?,?,?,?,?,?,?)");
            // 先删除之前的计算结果，保证重复计算时数据不重复
            mysqlPst.execute("delete from realtime_device_days_left where day = '"+ day +"' and timezone = " + timezone +
                    " and platformid = 0 and channelid != 0 and serverid = 0");
            // Every row is stored under day itself; the creation day from the result goes in its
            // own column.
            Timestamp dayT = new Timestamp(DateUtil.getDay(day).getTime());
            while(rs_res.next()){
                Integer devicecreatenum = rs_res.getInt(3);
                Integer logindevicenum = rs_res.getInt(4);
                mysqlPst.setTimestamp(1, dayT);
                // serverid and platformid are written as "0", matching the filters in both the
                // query and the delete.
                mysqlPst.setString(2, "0");
                // The insert column order is channelid and then createday, while the select
                // returns createday first. Hence column 5 goes to parameter 3.
                mysqlPst.setString(3, rs_res.getString(5));
                mysqlPst.setString(4, "0");
                mysqlPst.setString(5, rs_res.getString(1));
                mysqlPst.setString(6, rs_res.getString(2));
                mysqlPst.setInt(7, devicecreatenum);
                mysqlPst.setInt(8, logindevicenum);
                // Rate = active / created in float, passed through ComputeUtil.retainFourDecimal:
                // 10 active out of 40 created gives 0.25.
                mysqlPst.setFloat(9, ComputeUtil.retainFourDecimal(((float)logindevicenum) / ((float)devicecreatenum)));
                mysqlPst.addBatch();
            }
            mysqlPst.executeBatch();
            mysqlPst.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPst,stmt,rs_res);
        }
    }
    /**
     * Throws NumberFormatException when the value is not a decimal number, or NullPointerException
     * for null, and otherwise returns it unchanged.
     */
    private static String requireNumeric(String value) {
        new BigDecimal(value);
        return value;
    }

    /**
     * Does nothing unless there are exactly three arguments and DateUtil.getDay accepts the first
     * one.
     */
    public static void main(String[] args) throws Exception{
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeDeviceDaysLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
