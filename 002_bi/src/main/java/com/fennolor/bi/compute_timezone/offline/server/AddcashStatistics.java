/*
 * Computes, for one day in the given timezone, how much of the currency was added per server,
 * product and amount, and writes it to addcash_statistics. It selects addcash events whose
 * eventtime lies within that local day, then in one batch deletes the day's existing server-level
 * rows for that timezone and inserts the new ones. It commits that batch in a single call.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每日新增元宝总量
 */
public class AddcashStatistics extends SQLBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String dataEnv, String timezone) throws Exception
    {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dataEnv, timezone);
        // 记录时间
        TimeUtil timeUtil = new TimeUtil();
        
        PreparedStatement pstmt = null;
        Statement stmt = null;
        ResultSet rs = null;

        // The dt filter spans the day before through the day after, so events whose local day
        // falls in a neighbouring dt partition are still scanned; eventtime then narrows the rows
        // to the exact local day.
        String preDay = DateUtil.getFewDaysAgoString(day, -1);
        String afterDay = DateUtil.getFewDaysAgoString(day, 1);
        
        // Both bounds are inclusive and are converted from the given timezone.
        long tsFrom = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
        long tsTo = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
        
        try
        {
            // addcash新增元宝分布
            String sql = "select serverid, productid, cashadd, count(*), count(distinct userid), sum(cashadd) from addcash" +
            		" where dt >= '" + preDay + "' and dt<='" + afterDay + "' and eventtime >=" + tsFrom
            		+ " and eventtime<=" + tsTo
            		+ " group by serverid, productid, cashadd order by serverid, productid, cashadd";
            stmt = getBigDataStatement(dataEnv);
            rs = stmt.executeQuery(sql);

            // 插入addcash_statistics表
            sql = "insert into addcash_statistics (day,timezone,serverid,channelid,platformid,productid,cashadd,times,usernum,totalcash) values (?,"
                    +timezone+",?,?,?,?,?,?,?,?)";
            pstmt = getMysqlStatement(sql);

            // The delete is queued ahead of the inserts, so executeBatch runs it first and the
            // commit replaces the day's server rows in one go; platformid and channelid rows other
            // than '0' are kept.
            pstmt.addBatch("delete from addcash_statistics where day = '" + day +
                    "' and platformid = '0' and serverid != '0' and channelid = '0' and timezone="+timezone+"");

            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());

            while (rs.next())
            {
                pstmt.setTimestamp(1, timestamp);
                pstmt.setString(2, rs.getString(1));
                // Channel and platform are always written as '0', which marks these rows as
                // server-level totals.
                pstmt.setString(3, "0");
                pstmt.setString(4, "0");
                pstmt.setString(5, rs.getString(2));
                pstmt.setInt(6, rs.getInt(3));
                // times is count(*), usernum is the count of distinct users, and totalcash is the
                // sum of cashadd for the group.
                pstmt.setInt(7, rs.getInt(4));
                pstmt.setInt(8, rs.getInt(5));
                pstmt.setInt(9, rs.getInt(6));
                
                pstmt.addBatch();

            }
            pstmt.executeBatch();
            pstmt.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }
        finally
        {
            this.closeAllConnection(pstmt, stmt, rs);
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Runs only with exactly three arguments and a day that DateUtil.getDay can parse;
        // anything else returns without output.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null)
            new AddcashStatistics().selectAndInsertMysql(args[0], args[1], args[2]);
    }
    

}
