/*
 * Totals payments per server and third-party payment channel for day from addcash and stores them
 * in thirdpay_total_cash. A single big-data query sums cashadd and counts rows, grouped by
 * serverid and thirdpay_channel. Each result row becomes one batched insert, queued behind a
 * delete of that day's per-server rows for the timezone, and the batch is then committed.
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

public class ThirdPayTotalCash extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Normalises timezone to integer text before it is placed into SQL.
        timezone = String.valueOf(Integer.parseInt(timezone));
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        try {
            String dateCondition = null;
            // Multi-timezone mode widens dt around day and keeps only eventtime within day's
            // 00:00:00 to 23:59:59 in this timezone.
            if (is_multi_timezone.equals("true")) {
                String startDay = DateUtil.getFewDaysAgoString(day, -1);
                String endDay = DateUtil.getFewDaysAgoString(day, 1);

                long startNum = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endNum = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                dateCondition = " dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= " + startNum + " and eventtime <= " + endNum + " ";
            } else {
                dateCondition = " dt = '" + day + "' ";
            }
            bigDataStatement = this.getBigDataStatement(statementId);
            // Rows whose thirdpay_channel is empty, '0' or null are excluded. count(1) counts
            // payment rows, not distinct users.
            resultSet = bigDataStatement.executeQuery("select serverid," +
                    "thirdpay_channel,sum(cashadd),count(1) " +
                    "from addcash " +
                    "where " + dateCondition + " and thirdpay_channel !='' and thirdpay_channel !='0' and thirdpay_channel is not null group by serverid,thirdpay_channel");

            mysqlStatement = this.getMysqlStatement("insert into thirdpay_total_cash (day,timezone,serverid,thirdpayid,total_cash,cash_count) " +
                    "values (?," + timezone + ",?,?,?,?)");
            // Runs first in the batch, so rerunning day replaces its per-server rows instead of
            // adding duplicates.
            mysqlStatement.addBatch("delete from thirdpay_total_cash where day = '" + day +
                    "' and timezone = " + timezone +	" and channelid = '0' and platformid = '0' and serverid != '0' ");

            Timestamp currecyDayTimeStamp = new Timestamp(DateUtil.getDay(day).getTime());

            while (resultSet.next()) {
                mysqlStatement.setTimestamp(1, currecyDayTimeStamp);
                mysqlStatement.setInt(2, resultSet.getInt(1));
                // The channel value is copied as text into thirdpayid. The sum and the count are
                // bound as longs.
                mysqlStatement.setString(3, resultSet.getString(2));
                mysqlStatement.setLong(4, resultSet.getLong(3));
                mysqlStatement.setLong(5, resultSet.getLong(4));
                mysqlStatement.addBatch();
            }
            // Commit follows the whole batch; if executeBatch throws, it is skipped and the
            // finally block still closes everything.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            this.closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }
    }

    public static void main(String args[]) throws Exception {
        // Does nothing unless exactly three arguments are given and the first parses as a date.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new ThirdPayTotalCash().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
