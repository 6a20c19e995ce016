/*
 * Sums one day's negative currency changes for one timezone per server, currency type, reason and
 * ten-level role band, with log entry and distinct role counts. The item parameter is ignored, and
 * the results are stored in mall_statistics_10_level_no_param. selectAndInsertMysql validates the
 * timezone, builds a time filter and queries the big-data store. It then queues a delete of the
 * same day and timezone followed by one insert per result row, and executes the batch and commits.
 * main forwards day, statement id and timezone.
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

public class MallStatistics10LevelNoParam extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The timezone is spliced into the SQL text as a bare number, so it must be an optional
        // sign, digits and an optional decimal part. "8", "-5" and "5.5" pass, while null or
        // "UTC+8" throw before any connection is opened.
        if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("timezone must be numeric: " + timezone);
        }
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPs = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            String timeSql = "";
            // A multi-timezone day may touch neighbouring dt partitions, so offsets -1 to +1 are
            // scanned and eventtime limits the rows to 00:00:00 through 23:59:59 of day in this
            // timezone. Otherwise only partition day is read.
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
            // param is neither filtered nor grouped on, so all items under a reason merge within
            // each level band. For example, role levels 11 to 20 all land in band 1 via
            // floor((rolelevel - 1)/10). Only negative changes are summed.
            rs = statement.executeQuery("select serverid,currencytype,reason,floor((rolelevel - 1)/10) as level,sum(changenum),count(logid),count(distinct roleid) from currency where " +timeSql+ " and changenum < 0 group by serverid,currencytype,reason,level");
            mysqlPs = getMysqlStatement("insert into mall_statistics_10_level_no_param (day,timezone,serverid,currencytype,reason,rolelevel,sumchangenum,times,rolenum) values (?,"+timezone+",?,?,?,?,?,?,?)");
            // Placed in the batch before any insert, so the same day and timezone can be
            // recomputed without duplicate non-zero-server rows.
            mysqlPs.addBatch("delete from mall_statistics_10_level_no_param where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                mysqlPs.setTimestamp(1, ts);
                // The seven result columns fill parameters 2 to 8: serverid as text, currencytype,
                // reason and band as ints, the sum as a long, then the two counts.
                mysqlPs.setString(2, rs.getString(1));
                mysqlPs.setInt(3, rs.getInt(2));
                mysqlPs.setInt(4, rs.getInt(3));
                mysqlPs.setInt(5, rs.getInt(4));
                mysqlPs.setLong(6, rs.getLong(5));
                mysqlPs.setInt(7, rs.getInt(6));
                mysqlPs.setInt(8, rs.getInt(7));
                mysqlPs.addBatch();
            }

            // Executes the delete and all inserts together, then commits on the connection that
            // owns the insert statement.
            mysqlPs.executeBatch();
            Connection connection = mysqlPs.getConnection();
            connection.commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPs, statement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        if(args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new MallStatistics10LevelNoParam().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
