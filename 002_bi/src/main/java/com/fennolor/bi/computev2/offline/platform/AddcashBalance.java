/*
 * Sums one day's recharge records in the big-data addcash table per platform and recharge type,
 * and writes them to the MySQL addcash_balance table. selectAndInsertMysql builds a partition
 * filter from the inherited multi-timezone flag and picks a query from the third-party-channel
 * flag. It then queues a delete of the day's platform-level rows ahead of one insert per result
 * row, runs the batch and commits.
 */
package com.fennolor.bi.computev2.offline.platform;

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
 * Summary : addcashBalance 充值明细
 */
public class AddcashBalance extends SQLBase {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception  {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlstatement = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            String partitioninfo = "";
            // In multi-timezone mode the neighbouring dt partitions are scanned, and the eventtime
            // bounds keep exactly the local day; those bounds are the day's start and end
            // converted in the given timezone.
            if (is_multi_timezone.equals("true")) {
            	String yesterday = DateUtil.getFewDaysAgoString(day, -1);
            	String nextday = DateUtil.getFewDaysAgoString(day, 1);
            	long start = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
            	long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
            	partitioninfo =" dt >= '"+yesterday + "' and dt <= '" +nextday+"' and eventtime >= "+ start + " and eventtime <= " + end +" ";
            } else {
            	partitioninfo = " dt = '" + day + "' ";
            }
            statement = getBigDataStatement(statementId);
            String sql = null;
            // 判断是不是真服接口被认证服接口再次调用生成的订单记录
            if (ifornot_thirdpay_channel.equals("true")) {
                // 增加充值笔数到记录里
                sql = " select platform,1 as addtype,sum(cashadd),count(outerorderid) as num from addcash where "+ partitioninfo +" and (bitand(addtype, 2) != 2 or (bitand(addtype, 2) = 2 and thirdpay_channel = '0')) group by platform  union all  select platform,2 as addtype,sum(cashadd),count(outerorderid) as num from addcash where " + partitioninfo + " and bitand(addtype, 2) = 2 and thirdpay_channel != '0' group by platform";
            } else 
            {
            	// With the flag set, the union above groups by bit 2 of addtype instead of by
            	// addtype itself. A row with that bit set and thirdpay_channel other than '0'
            	// counts as type 2, and every other row as type 1, so addtype 3 with channel '0'
            	// lands in type 1.
            	sql = "select platform,addtype,sum(cashadd),count(outerorderid) as num from addcash where " + partitioninfo +" group by platform,addtype";
            }
            rs = statement.executeQuery(sql);
            mysqlstatement = getMysqlStatement("insert into addcash_balance (day,timezone,platformid,addtype,sumcashadd,outerorderidnum) values (?,"+timezone+",?,?,?,?)");
            // Queued before the inserts so a rerun for the same day and timezone replaces the rows
            // with serverid and channelid '0' instead of duplicating them.
            mysqlstatement.addBatch("delete from addcash_balance where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
           Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                mysqlstatement.setTimestamp(1, timestamp);
                mysqlstatement.setString(2, rs.getString(1));
                mysqlstatement.setInt(3, rs.getInt(2));
                mysqlstatement.setLong(4, rs.getLong(3));
                mysqlstatement.setInt(5, rs.getInt(4));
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
        // Does nothing unless given exactly day, statement id and timezone, with a day that
        // parses.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new AddcashBalance().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
