/*
 * Counts, in 5-minute slots of one day in a given UTC offset, the distinct devices whose first
 * step-log event that day falls in the slot and that have no totalsteplogreport row dated earlier
 * in that offset. The counts are stored as activenum in the all-zero server, channel and platform
 * rows of realtime_user_active_num. One aggregate read feeds an insert batch that begins with a
 * delete of those rows and is committed after executeBatch.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeSteplogreport extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_active_num";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertPreparedStatement = null;
        PreparedStatement readPeriodActiveStmt = null;
        ResultSet result = null;

        String beforeDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String afterDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        String sinceTimestamp = day + " 00:00:00";
        String untilTimestamp = day + " 23:59:59";
        long start = TimeUtil.strToTimestamp(sinceTimestamp, timezone);
        long end = TimeUtil.strToTimestamp(untilTimestamp, timezone);
        // BigDecimal normalization throws on non-numeric text before the value enters the SQL, and
        // runs after the epoch bounds are built from the raw argument.
        timezone = new BigDecimal(timezone.trim()).toPlainString();

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("select ");
            // The epoch second is truncated down to a 5-minute boundary before FROM_UNIXTIME, then
            // moved by (timezone − 8) hours. An event 4 min 59 s past a boundary still falls in
            // that boundary's slot, and an offset of 5.5 shifts by −150 minutes, which keeps slots
            // on 5-minute marks.
            sql.append("date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute, ");
            sql.append("count(distinct c.deviceid) ");
            sql.append("from (");
            // Taking min(eventtime) per device means each device is counted once, in the slot of
            // its earliest event within the bounds.
            sql.append("select min(a.eventtime)eventtime, a.deviceid from realtime_steplogreport a ");
            // A device counts as new when no totalsteplogreport row for this offset is dated
            // before day, and that includes devices absent from that table.
            sql.append("left join totalsteplogreport b on a.deviceid = b.deviceid and b.createday < '" + day + "' ");
            sql.append("and b.timezone = " + timezone + " ");
            sql.append("where a.logday >= " + beforeDay + " and a.logday <= " + afterDay + " ");
            sql.append("and a.eventtime >= " + start + " and a.eventtime <= " + end + " ");
            sql.append("and b.deviceid is null group by a.deviceid)c ");
            sql.append("group by fiveMinute");

            readPeriodActiveStmt = getMysqlReadStatement(sql.toString());
            result = readPeriodActiveStmt.executeQuery();
            sql = new StringBuilder();
            sql.append("insert into " + TABLE + " ");
            sql.append("(day,timezone,time,serverid,channelid,platformid,activenum,livenum) ");
            sql.append("values (?," + timezone + ",?,?,?,?,?,?)");
            insertPreparedStatement = getMysqlStatement(sql.toString());
            //先删除全区全渠道的统计数据，再重新写入
            sql = new StringBuilder();
            sql.append("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " " +
                    "and serverid = '0' and channelid = '0' and platformid = '0'");
            insertPreparedStatement.addBatch(sql.toString());

            Timestamp sqlDateDay = new Timestamp(DateUtil.getDay(day).getTime());
            while (result.next()) {
                insertPreparedStatement.setTimestamp(1, sqlDateDay);
                // Java substring(11, 16) takes "HH:mm" from "yyyy-MM-dd HH:mm:ss" text, so "...
                // 14:35:00" is stored as "14:35".
                insertPreparedStatement.setString(2, result.getString(1).substring(11, 16));
                insertPreparedStatement.setString(3, "0");
                insertPreparedStatement.setString(4, "0");
                insertPreparedStatement.setString(5, "0");
                insertPreparedStatement.setInt(6, result.getInt(2));
                // livenum is written as 0 for every row; only activenum carries the count.
                insertPreparedStatement.setInt(7, 0);
                insertPreparedStatement.addBatch();
            }

            insertPreparedStatement.executeBatch();
            insertPreparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(readPeriodActiveStmt, insertPreparedStatement, result);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            // An unparseable day or an argument count other than three returns without work.
            if (null == DateUtil.getDay(args[0])) {
                return;
            }
            RealTimeSteplogreport compute = new RealTimeSteplogreport();
            compute.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
