/*
 * Aggregates one day's currency spending for one timezone per server, currency type and reason
 * only, with the sum of changes, the log count and the distinct role count, and writes them to
 * mall_statistics_all_no_param. selectAndInsertMysql chooses a time filter and runs one big-data
 * query. It then fills a MySQL batch made of a leading delete of the same day and timezone plus
 * one insert per row, and executes and commits it. main forwards day, statement id and timezone.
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

public class MallStatisticsAllNoParam extends SQLBase {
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
            // In multi-timezone mode, dt is widened to offsets -1 through +1 and eventtime selects
            // 00:00:00 to 23:59:59 of day in the timezone. Otherwise the dt partition day alone is
            // read.
            if (is_multi_timezone.equals("true")) {
                String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
                String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
                long eventtime_start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long eventtime_end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timeSql = " dt >= '" + dayBefore + "' and dt <= '" + dayAfter + "' and eventtime >= " + eventtime_start + " and eventtime <= " + eventtime_end + " ";
            } else {
                timeSql = " dt = '" + day + "' ";
            }
            statement = getBigDataStatement(statementId);
            // The coarsest grouping of the four spending reports: param is not filtered or
            // grouped, and role level is ignored, so each server, currency type and reason gives
            // one row. Only negative changes count.
            rs = statement.executeQuery("select serverid,currencytype,reason,sum(changenum),count(logid),count(distinct roleid) from currency where " + timeSql + " and changenum < 0 group by serverid,currencytype,reason");
            mysqlPs = getMysqlStatement("insert into mall_statistics_all_no_param (day,timezone,serverid,currencytype,reason,sumchangenum,times,rolenum) values (?," + timezone + ",?,?,?,?,?,?)");
            // Queued before the inserts, so rerunning the same day and timezone replaces rather
            // than duplicates non-zero-server rows.
            mysqlPs.addBatch("delete from mall_statistics_all_no_param where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + timezone + "");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                mysqlPs.setTimestamp(1, ts);
                // Parameters 2 to 7 take serverid as text, currencytype and reason as ints, the
                // sum as a long, then the two counts.
                mysqlPs.setString(2, rs.getString(1));
                mysqlPs.setInt(3, rs.getInt(2));
                mysqlPs.setInt(4, rs.getInt(3));
                mysqlPs.setLong(5, rs.getLong(4));
                mysqlPs.setInt(6, rs.getInt(5));
                mysqlPs.setInt(7, rs.getInt(6));
                mysqlPs.addBatch();
            }

            // Executes the batch and commits on the statement's connection. finally closes all
            // resources even if this step fails.
            mysqlPs.executeBatch();
            Connection connection = mysqlPs.getConnection();
            connection.commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPs, statement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Stops without output unless there are three arguments and the first is a parseable day.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new MallStatisticsAllNoParam().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
