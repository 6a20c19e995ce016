/*
 * Aggregates one local day of add-cash events from the big-data store into addcash_statistics in
 * MySQL, with one row per platform, product and cash amount. selectAndInsertMysql reads the
 * grouped counts, then sends one batch that first deletes that day's per-platform rows for the
 * timezone and then inserts the fresh ones, so a rerun replaces rows rather than duplicating them;
 * main runs it from the command line.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// -- addcash_statistics
@SuppressWarnings("deprecation")
public class AddcashStatistics extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    public AddcashStatistics() {
    }

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pre1 = null;
        Statement sta1 = null;
        String sql = null;
        ResultSet result = null;
        
        // The dt partition range is widened by one day on each side, and the eventtime bounds
        // below then narrow it to exactly the requested day in the given timezone.
        String lastday = DateUtil.getFewDaysAgoString(day, -1);
        String nextday = DateUtil.getFewDaysAgoString(day, 1);
        long dbday_start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long dbday_end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try{
            // 日志数据库
            sta1 = getBigDataStatement(statementId);

            // Each group is one cash amount of one product on one platform: three top-ups of 100
            // by two users give times 3, usernum 2 and totalcash 300.
            sql = "select platform, productid, cashadd, count(*), count(distinct userid), sum(cashadd) from addcash where dt >= '" + lastday + "' and dt<='" + nextday + "' and eventtime >=" + dbday_start + " and eventtime<=" + dbday_end + " group by platform, productid, cashadd order by platform, productid, cashadd";
            result = sta1.executeQuery(sql);

            // mysql 数据库
            sql = "insert into addcash_statistics (day,timezone,serverid,channelid,platformid,productid,cashadd,times,usernum,totalcash) values (?,"+timezone+",?,?,?,?,?,?,?,?)";
            pre1 = getMysqlStatement(sql);

            // Queued ahead of the inserts so it runs first in the batch; it only removes rows with
            // server and channel '0' and a non-'0' platform, so platform '0' rows are kept.
            sql = "delete from addcash_statistics where day = '" + day + "' and platformid != '0' and serverid = '0' and channelid = '0' and timezone="+timezone+"";
            pre1.addBatch(sql);

            Timestamp daystamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (result.next()) {
                pre1.setTimestamp(1, daystamp);
                pre1.setString(2, "0");
                pre1.setString(3, "0");
                pre1.setString(4, result.getString(1));
                pre1.setString(5, result.getString(2));
                pre1.setInt(6, result.getInt(3));
                pre1.setInt(7, result.getInt(4));
                pre1.setInt(8, result.getInt(5));
                pre1.setInt(9, result.getInt(6));
                pre1.addBatch();
            }

            pre1.executeBatch();
            pre1.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally{
            closeAllConnection(pre1, sta1, result);
        }
    }


    public static void main(String[] args) throws Exception {
        // Expects day, statementId and timezone; with any other argument count or a day that
        // DateUtil.getDay cannot parse, it does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null)
        {
            AddcashStatistics New = new AddcashStatistics();
            New.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
