/*
 * Computes per-product add-cash statistics for one day in one timezone and stores them as
 * aggregate rows in the MySQL table addcash_statistics, with server, channel and platform all set
 * to 0. Rows are read from the big-data addcash table, grouped by product and cash amount. The
 * day's old aggregate rows are then deleted and the new ones inserted in one batch, which is
 * committed once.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddcashStatistics extends SQLBase {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        // The dt range covers the partitions one day either side of dt, because a local day in
        // timeZone can fall into more than one partition; the eventtime bounds then narrow it back
        // to exactly that local day.
        String day1 = DateUtil.getFewDaysAgoString(dt, -1);
        String day2 = DateUtil.getFewDaysAgoString(dt, 1);
        
        long sTime = TimeUtil.strToTimestamp(dt + " 00:00:00", timeZone);
        long eTime = TimeUtil.strToTimestamp(dt + " 23:59:59", timeZone);
        Statement bigDataStatement = null;
        PreparedStatement statement = null;
        ResultSet resultSet1 = null;
        
        try {
            bigDataStatement = getBigDataStatement(statementId);
            
            // Columns come back as product, cash amount, event count, distinct users and cash
            // total, and are bound in that order to parameters 5 through 9.
            String sql = "select productid, cashadd, count(*), count(distinct userid), sum(cashadd)"
                    + " from addcash where dt >= '" + day1 + "' and dt<='" + day2 + "' "
                    + " and eventtime >=" + sTime + " and eventtime<=" + eTime 
                    + " group by productid, cashadd order by productid, cashadd";
            resultSet1 = bigDataStatement.executeQuery(sql);
            
            // The timezone is written into the SQL text, so the nine placeholders are the day, the
            // three zero ids and the five result columns.
            statement = getMysqlStatement(
                    "insert into addcash_statistics (day,timezone,serverid,channelid,platformid,productid,cashadd,"
                    + "times,usernum,totalcash) values (?,"+ timeZone +",?,?,?,?,?,?,?,?)");
            
            // Added to the batch first so it runs before the inserts, which lets a rerun for the
            // same day replace its rows instead of duplicating them; when the query returns no
            // rows, the day's rows are simply cleared.
            statement.addBatch("delete from addcash_statistics where day = '" + dt
                            + "' and serverid = '0' and channelid = '0'"
                            + " and platformid = '0' and timezone=" + timeZone );
            
            Timestamp ts = new Timestamp(DateUtil.getDay(dt).getTime());
            while (resultSet1.next()) {
                statement.setTimestamp(1, ts);
                statement.setInt(2, 0);            
                statement.setInt(3, 0);
                statement.setInt(4, 0);
                statement.setString(5, resultSet1.getString(1));
                statement.setInt(6, resultSet1.getInt(2));
                statement.setInt(7, resultSet1.getInt(3));
                statement.setInt(8, resultSet1.getInt(4));
                statement.setInt(9, resultSet1.getInt(5));
                
                statement.addBatch();
            }
            statement.executeBatch();
            statement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(statement, bigDataStatement, resultSet1);
        }
    }
   
    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments (day, statement id, timezone) and a day that
        // DateUtil.getDay can parse; otherwise it does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AddcashStatistics().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
