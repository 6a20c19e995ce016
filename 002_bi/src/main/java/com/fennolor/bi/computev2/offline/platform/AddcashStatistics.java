/*
 * Builds recharge statistics for one local day from the big-data addcash table, per platform,
 * product and cash amount, and writes them to the MySQL addcash_statistics table. The query always
 * scans the neighbouring dt partitions and keeps only eventtimes inside the local day. Purchases
 * are counted by quantity when the Hive table has that column. The day's platform-level rows are
 * then cleared and refilled in one batch and committed.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.HiveUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Summary : addcashStatistics 充值明细表
 */
public class AddcashStatistics extends SQLBase {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlstatement = null;
        Statement statement = null;
        ResultSet rs = null;
        String yesterday = DateUtil.getFewDaysAgoString(day, -1);
        String nextday = DateUtil.getFewDaysAgoString(day, 1);
        long start = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
        long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
        try {
            statement = getBigDataStatement(statementId);
            String quantitypart = "count(*)";
            // addcash 表有 quantity 列时按数量求和
            HiveUtil hive = new HiveUtil();
            // The database name is the second space-separated token of use_database, so a value
            // such as "use stats" checks table addcash in stats. Without a quantity column, each
            // row counts as one purchase.
            if (hive.judgeHiveMeta(use_database.split(" ")[1], "addcash", "quantity"))
            {
            	 quantitypart = "sum(quantity)";
            } 
            // Each group yields times (the quantity sum or row count), distinct paying users and
            // summed cashadd, inserted in the select's column order.
            rs = statement.executeQuery("select platform, productid, cashadd, "+quantitypart+", count(distinct userid), sum(cashadd) from addcash where dt >= '"+yesterday+"' and dt<='"+nextday+"' and eventtime >="+start +" and eventtime<="+end+" group by platform, productid, cashadd order by platform, productid, cashadd");
            mysqlstatement = getMysqlStatement("insert into addcash_statistics (day,timezone,serverid,channelid,platformid,productid,cashadd,times,usernum,totalcash) values (?,"+timezone+",?,?,?,?,?,?,?,?)");
            // Queued ahead of the inserts so rerunning a day and timezone replaces its
            // platform-level rows.
            mysqlstatement.addBatch("delete from addcash_statistics where day = '" + day + "' and platformid != '0' and serverid = '0' and channelid = '0' and timezone="+timezone+"");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                mysqlstatement.setTimestamp(1, timestamp);
                // serverid and channelid are fixed at "0", the same scope the delete clears.
                mysqlstatement.setString(2, "0");
                mysqlstatement.setString(3, "0");
                mysqlstatement.setString(4, rs.getString(1));
                mysqlstatement.setString(5, rs.getString(2));
                mysqlstatement.setInt(6, rs.getInt(3));
                mysqlstatement.setInt(7, rs.getInt(4));
                mysqlstatement.setInt(8, rs.getInt(5));
                mysqlstatement.setInt(9, rs.getInt(6));
                mysqlstatement.addBatch();
            }
            mysqlstatement.executeBatch();
            mysqlstatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlstatement, statement, rs);
        }
        
    }
    
    public static void main(String[] args) throws Exception {
        // Does nothing unless given exactly three arguments with a day that parses.
        if(args.length == 3 && DateUtil.getDay(args[0])!=null){
            new AddcashStatistics().selectAndInsertMysql(args[0], args[1], args[2]);
        }
        
    }

}
