/*
 * Sums one day's negative currency changes for one timezone per server, currency type, reason,
 * item parameter and ten-level role band, with the number of log entries and distinct roles. The
 * results go into mall_statistics_10_level. selectAndInsertMysql picks a time filter and queries
 * the big-data store. It then turns each row into a batched insert placed after a queued delete of
 * the same day and timezone, and executes and commits the batch. main forwards day, statement id
 * and timezone.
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

public class MallStatistics10Level extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPs = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            String timeSql = "";
            // With multi-timezone on, a local day can spread over neighbouring dt partitions. So
            // partitions at offsets -1 to +1 are scanned, and eventtime, bounded by 00:00:00 and
            // 23:59:59 of day in the given timezone, selects the exact day. Otherwise the single
            // dt partition is enough.
            if(is_multi_timezone.equals("true")){
                String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
                String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
                long eventtime_start = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
                long eventtime_end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
                timeSql = " dt >= '" + dayBefore + "' and dt <= '" + dayAfter + "' and eventtime >= " + eventtime_start + " and eventtime <= " + eventtime_end + " ";
            }else{
                timeSql = " dt = '" + day + "' ";
            }
            statement = getBigDataStatement(statementId);
            // Only rows with changenum < 0 count, so the sum is a spending total that is zero or
            // negative. Rows whose param is empty, or NULL (where the comparison is unknown), are
            // left out. The band floor((rolelevel - 1)/10) puts levels 1 to 10 in band 0 and level
            // 25 in band 2.
            rs = statement.executeQuery("select serverid,currencytype,reason,param,floor((rolelevel - 1)/10) as level,sum(changenum),count(logid),count(distinct roleid) from currency where " +timeSql+ " and changenum < 0 and param !='' group by serverid,currencytype,reason,param,level");
            mysqlPs = getMysqlStatement("insert into mall_statistics_10_level (day,timezone,serverid,currencytype,reason,param,rolelevel,sumchangenum,times,rolenum) values (?,"+timezone+",?,?,?,?,?,?,?,?)");
            // Queued before the inserts, so a rerun replaces this day's non-zero-server rows for
            // the timezone.
            mysqlPs.addBatch("delete from mall_statistics_10_level where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");
            // Built once from the day string and reused for every inserted row.
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                mysqlPs.setTimestamp(1, ts);
                // Parameters follow the select order: serverid as text, currencytype and reason as
                // ints, param as a long, the level band, the sum as a long, then the log count and
                // the distinct role count.
                mysqlPs.setString(2, rs.getString(1));
                mysqlPs.setInt(3, rs.getInt(2));
                mysqlPs.setInt(4, rs.getInt(3));
                mysqlPs.setLong(5, rs.getLong(4));
                mysqlPs.setInt(6, rs.getInt(5));
                mysqlPs.setLong(7, rs.getLong(6));
                mysqlPs.setInt(8, rs.getInt(7));
                mysqlPs.setInt(9, rs.getInt(8));
                mysqlPs.addBatch();
            }

            // The batch runs and commits on the statement's own connection. The finally block
            // closes all three resources whether or not this step succeeded.
            mysqlPs.executeBatch();
            Connection connection = mysqlPs.getConnection();
            connection.commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPs, statement, rs);
        }
    }

    /**
     * Returns without doing anything unless there are three arguments and the first is a valid
     * day.
     */
    public static void main(String[] args) throws Exception {
        if(args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new MallStatistics10Level().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
