/*
 * Records, per channel, how much was charged on the run day in realtime_ltv. The totals cover
 * users created in the preceding 29 days, split by creation day, and separately users new on the
 * run day. Two reads share the same day filter: one groups recent users' charges by createday and
 * channel from totalusercreate, the other groups new users' charges by their first charging
 * channel. Both result sets feed one insert batch after the day's rows for the timezone are
 * deleted, and a single commit follows.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算从 00:00-day 23:59:59的数据
 *
 * 统计近期新增用户及当天新增用户在该天的充值
 *
 *
 */
public class RealTimeLTV  extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    
    private static final String TABLE = "realtime_ltv";


    public RealTimeLTV() {
    }
    
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        
        TimeUtil timeUtil = new TimeUtil();
        
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatementMysql1 = null;
        PreparedStatement selectStatementMysql2 = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;

        // This is yesterday and the other is 29 days back, e.g. 2024-01-30
        // gives 2024-01-29 and 2024-01-01.
        String yesterday = DateUtil.getFewDaysAgoString(day, -1);//得到昨天
        String before29Day = DateUtil.getFewDaysAgoString(day, -29);//得到29天前
        
        try {
        	String sql ;  
            // The multi-timezone filter scans logday from D-1 to D+1 and keeps events inside local
            // midnight to 23:59:59 of D; both queries below reuse it through alias a.
            if (is_multi_timezone.equals("true")) {
            	String shijiandayBefore = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String shijiandayAfter = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
                sql = " a.logday >=" + shijiandayBefore + " and a.logday <=" + shijiandayAfter + " and a.eventtime >=" + startTime + " and a.eventtime <=" + endTime + " ";
            } else{
            	// A separate variable keeps day dashed, because day is later compared with
            	// createday in sql2, used in the delete and written as the createday of same-day
            	// users.
            	String logDay = day.replaceAll("-", "");
            	sql = " a.logday = " + logDay + " ";
            }
        	
            //计算29天前到昨天新增的用户在当天的充值数
            //最后以createday, channel group by之后的结果放在rs1
            String sql1 = "select createday, channel, sum(cashadd) from realtime_addcash a join (select min(createday) createday, channel, userid from " +
                    "totalusercreate where createday>='"+before29Day+"' and createday<='"+yesterday+"' and timezone = ? " +
                    "and channel != '0' group by channel, userid)b on a.userid = b.userid where " + sql + " group by createday, " +
                    "channel order by createday, channel";

            //取参数day那天新增的玩家（totalusercreate中之前没有他们）的充值，按照首次充值渠道进行分组
            //最后以channel group by之后的结果放在rs2
            String sql2 = "select channelid, sum(totalcash) from (select substring_index(group_concat(distinct channelid order by logtime),',',1) as channelid, userid, " +
                    "sum(cashadd) as totalcash from realtime_addcash a where " + sql + " group by userid)a left join " +
                    "totalusercreate b on a.userid = b.userid and b.createday < '"+day+"' and " +//利用totalusercreate去除了所有之前新增的用户，保留了当天新增的用户
                    "b.timezone = ? where b.userid is null and a.channelid != '0' group by channelid";

            // In sql1, min(createday) per channel and userid picks each user's earliest creation
            // inside the window. The join with realtime_addcash is on userid alone, so a user
            // listed under two channels adds their charges to both channels' rows. Each query has
            // only the timezone placeholder.
            selectStatementMysql1 = getMysqlReadStatement(sql1);
            selectStatementMysql1.setString(1, timezone);
            rs1 = selectStatementMysql1.executeQuery();
            
            // sql2 orders by logtime in both modes. Because channelid != '0' is checked after the
            // first channel is chosen, a user whose first charge came through channel '0' is left
            // out entirely. Both result sets stay open together until the inserts finish.
            selectStatementMysql2 = getMysqlReadStatement(sql2);
            selectStatementMysql2.setString(1, timezone);
            rs2 = selectStatementMysql2.executeQuery();

            insertStatement = getMysqlStatement("insert into " + TABLE
                    + " (day,timezone, serverid,channelid,platformid,createday,total_cash) values "
                    + "(?,?,?,?,?,?,?)");

            PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from " + TABLE + " where day = '" + day  + "' and timezone = ? and serverid = '0' and platformid = '0' and channelid != '0' ");
            try {
                deleteStatement.setString(1, timezone);
                deleteStatement.execute();
            } finally {
                deleteStatement.close();
            }

            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());

            // rs1 rows keep their own createday. Example: a user created three days before the run
            // day who charges 30 today adds 30 to the row for that createday and their channel.
            while (rs1.next()) {
                int index = 1;
                insertStatement.setTimestamp(index++, time);
                insertStatement.setString(index++, timezone);
                insertStatement.setString(index++, "0");
                insertStatement.setString(index++, rs1.getString(2));
                insertStatement.setString(index++, "0");
                insertStatement.setString(index++, rs1.getString(1));
                insertStatement.setInt(index++, rs1.getInt(3));
                insertStatement.addBatch();
            }

            // rs2 rows use the run day as createday, so same-day new users sit beside the older
            // cohorts in the same table.
            while (rs2.next()) {
                int index = 1;
                insertStatement.setTimestamp(index++, time);
                insertStatement.setString(index++, timezone);
                insertStatement.setString(index++, "0");
                insertStatement.setString(index++, rs2.getString(1));
                insertStatement.setString(index++, "0");
                insertStatement.setString(index++, day);
                insertStatement.setInt(index++, rs2.getInt(2));
                insertStatement.addBatch();
            }

            // One batch holds rows from both result sets and is committed on the connection that
            // ran the delete.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(selectStatementMysql1,selectStatementMysql2,insertStatement,rs1,rs2);
        }
    }
    
    /**
     * 程序入口
     */
    public static void main(String[] args) throws Exception {
        // Exits without work unless there are exactly three arguments and the first parses as a
        // day.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeLTV().selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
