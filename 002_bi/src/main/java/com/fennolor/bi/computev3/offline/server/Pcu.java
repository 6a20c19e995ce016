/*
 * Finds each server's peak concurrent online count for day from onlinenum samples and writes it to
 * pcu. Samples are bucketed into five-minute slots. The maximum is taken per server, platform and
 * channel within each slot, those maxima are summed per server and slot, and the largest sum per
 * server is kept. The results replace that day's per-server rows in one MySQL batch.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pcu extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Canonical integer text for timezone. It is used both in SQL text and as a number of
        // hours in the quantum formula.
        timezone = String.valueOf(Integer.parseInt(timezone));
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        try {
            String countStr = null;
            String dateCondition = null;
            // In multi-timezone mode, dt spans the values around day, and eventtime is bounded to
            // day's 00:00:00 to 23:59:59 in this timezone. The quantum formula also adds
            // timezone*3600 seconds to eventtime's offset from day.
            if (is_multi_timezone.equals("true")){
                String startDay =DateUtil.getFewDaysAgoString(day,-1);
                String endDay =DateUtil.getFewDaysAgoString(day,1);
                long startNum = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endNum = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                countStr = " floor((eventtime- unix_timestamp('"+day+"','yyyy-MM-dd')+"+timezone+"*3600+150)/300) as quantum ";
                dateCondition = " dt >= '" + startDay + "' and dt <= '"+endDay+"' and eventtime >= "+startNum+" and eventtime <= "+endNum+" ";
            }
            else{
                // quantum = floor((seconds since midnight + 150) / 300), so slot k covers 300k-150
                // to 300k+150 seconds. For example, 00:07:40 is 460 s, and (460+150)/300 = 2.03
                // gives slot 2.
                countStr = " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('"+day+"', 'yyyy-MM-dd') + 150)/300) as quantum ";
                dateCondition = " dt = '" + day + "' ";
            }
            // The a.quantum < 24*12 filter keeps slots 0 to 287 only. Samples from 23:57:30
            // onward, which would fall in slot 288, are dropped.
            bigDataStatement = this.getBigDataStatement(statementId);
            //按每5分钟一段汇总在线人数，取各服当天的峰值
            resultSet = bigDataStatement
                    .executeQuery("select serverid," +
                            "max(nums) from (" +
                            "select serverid,quantum," +
                            "sum(onlinenum) as nums from " +
                            "(select serverid,platform,channel,max(onlinenum) as onlinenum," + countStr +
                            "from onlinenum " +
                            "where " + dateCondition + "" +
                            "group by serverid,platform,channel,quantum) " +
                            "as a " +
                            "where a.quantum < 24*12 " +
                            "group by serverid,quantum) a group by serverid");

            // channelid and platformid are fixed at 0 because the query sums across all platforms
            // and channels.
            mysqlStatement = this.getMysqlStatement("insert into pcu (day,timezone,serverid,channelid,platformid,pcu) " +
                    "values (?,"+timezone+",?,0,0,?)");
            // Queued before the inserts, so rerunning a day replaces its per-server pcu rows for
            // this timezone.
            mysqlStatement.addBatch("delete from pcu where day = '"+day +
                    "' and timezone = " + timezone +
                    " and channelid = 0 and platformid = 0 and serverid != 0 "
            );

            Timestamp currecyDayTimeStamp = new Timestamp(DateUtil.getDay(day).getTime());

            // Column 1 is serverid and column 2 is the peak. Each row becomes one batched insert
            // dated day.
            while (resultSet.next()) {
                mysqlStatement.setTimestamp(1, currecyDayTimeStamp);
                mysqlStatement.setInt(2, resultSet.getInt(1));
                mysqlStatement.setInt(3, resultSet.getInt(2));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            this.closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }
    }

    public static void main(String args[]) throws Exception {
        // Runs only for exactly three arguments whose first parses as a date.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new Pcu().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
