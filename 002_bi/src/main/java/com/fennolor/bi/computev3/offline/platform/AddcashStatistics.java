/*
 * Aggregates one day's add-cash events per platform, product and cash amount from the big-data
 * store and writes the totals into the MySQL table addcash_statistics. selectAndInsertMysql reads
 * the grouped rows, then queues a delete of that day's existing platform-level rows ahead of one
 * insert per group in a single batch, and commits it; main runs it from the command line.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddcashStatistics extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement psInsert = null;
        Statement stResult = null;
        ResultSet rsResult = null;
        // The dt range from dayBefore to dayAfter is wider than the day itself; the eventtime
        // bounds, computed in the given timezone from 00:00:00 to 23:59:59 inclusive, decide which
        // events count.
        String dayBefore = DateUtil.getFewDaysAgoString(day,-1);
        String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
        long dayStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long dayEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try {
            stResult = getBigDataStatement(statementId);
            // Each result row is one platform, product and cashadd group with its event count,
            // distinct users and summed cash; e.g. three users topping up 30 five times in total
            // give 5, 3 and 150.
            String sqlResult = "select platform, productid, cashadd, count(*), count(distinct userid), sum(cashadd) " +
                    "from addcash where dt >= '" + dayBefore + "' and dt<='" + dayAfter + "' and eventtime >=" + dayStartTime + " and eventtime<=" + dayEndTime + " "
                    + "group by platform, productid, cashadd order by platform, productid, cashadd";
            rsResult = stResult.executeQuery(sqlResult);
            //按平台汇总，serverid和channelid固定为0
            String sqlInsert = "insert into addcash_statistics (day,timezone,serverid,channelid,platformid,"
                    + "productid,cashadd,times,usernum,totalcash) "
                    + "values (?," + timezone + ",?,?,?,?,?,?,?,?)";
            psInsert = getMysqlStatement(sqlInsert);

            String sqlDelete =
                    "delete from addcash_statistics where day = '" + day
                            + "' and platformid != '0' and serverid = '0' and channelid = '0' and timezone=" + timezone + "";
            // The delete is queued before any insert, so rerunning a day and timezone replaces its
            // platform rows instead of duplicating them; rows with platformid '0' are kept.
            psInsert.addBatch(sqlDelete);
            Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());
            while (rsResult.next()) {
                psInsert.setTimestamp(1, dayTime);
                psInsert.setInt(2, 0);
                psInsert.setInt(3, 0);
                // Result columns 1 to 6 fill insert parameters 4 to 9; the sum is read as an int.
                psInsert.setInt(4, rsResult.getInt(1));
                psInsert.setString(5, rsResult.getString(2));
                psInsert.setInt(6, rsResult.getInt(3));
                psInsert.setInt(7, rsResult.getInt(4));
                psInsert.setInt(8, rsResult.getInt(5));
                psInsert.setInt(9, rsResult.getInt(6));
                psInsert.addBatch();
            }
            psInsert.executeBatch();
            // Delete and inserts are committed together once the whole batch has run.
            psInsert.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

        } finally {
            closeAllConnection(psInsert, stResult, rsResult);
        }

    }

    public static void main(String[] args) throws Exception {
        // With any other argument count, or a first argument for which DateUtil.getDay returns
        // null, nothing runs and nothing is logged.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AddcashStatistics().selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }

}
