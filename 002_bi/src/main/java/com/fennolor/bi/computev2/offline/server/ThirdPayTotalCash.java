/*
 * Sums third-party payment amounts and counts payment records per server and payment channel for
 * one day. It writes one thirdpay_total_cash row per pair. Unlike the retention jobs, the query
 * rows are streamed straight into the insert batch without an intermediate map. The batch starts
 * with a delete of that day's earlier rows and ends with one commit.
 */
package com.fennolor.bi.computev2.offline.server;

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
    public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysqlStatement = null;
        Statement selectStatement = null;
        ResultSet selectResultSet = null;
        try {
            String selectCondition = null;
            // Multi-timezone mode reads dt partitions one day either side of day and keeps only
            // events between local midnight and 23:59:59 in the given timezone.
            if (is_multi_timezone.equals("true")) {
                String subLeftDay = DateUtil.getFewDaysAgoString(day, -1);
                String addRightDay = DateUtil.getFewDaysAgoString(day, 1);
                Long leftTime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
                Long rightTime = TimeUtil.strToTimestamp(day +" 23:59:59", timezone);
                selectCondition = " dt >= '"+subLeftDay+"' and dt <= '"+addRightDay+"' and eventtime >= "+leftTime+" and eventtime <= " + rightTime +" ";
            } else{
                selectCondition = " dt = '" + day + "' ";
            }
            selectStatement = getBigDataStatement(statementId);
            // Rows with a thirdpay_channel that is empty, '0' or null are excluded, so only real
            // channels are summed. sum(cashadd) gives the total, and count(1) counts addcash
            // records.
            selectResultSet = selectStatement.executeQuery("select serverid, thirdpay_channel, sum(cashadd),count(1) from addcash where " + selectCondition + " and thirdpay_channel !='' and thirdpay_channel !='0'" +
                    " and thirdpay_channel is not null group by serverid, thirdpay_channel");

            String insertSql = "insert into thirdpay_total_cash (day,timezone,serverid,thirdpayid,total_cash,cash_count) values (?,"+ timezone +",?,?,?,?)";
            insertMysqlStatement = getMysqlStatement(insertSql);
            // Clears the day's rows for this timezone before the new inserts, within the same
            // batch.
            String delLastTimeDataSql = "delete from thirdpay_total_cash where day = '" + day + "' and timezone = "+ timezone +" and channelid = '0' and platformid = '0' and serverid != '0' ";
            insertMysqlStatement.addBatch(delLastTimeDataSql);

            // The run day itself is stored, not an offset day.
            Timestamp nowday = new Timestamp(DateUtil.getDay(day).getTime());
            while (selectResultSet.next()) {
                //insert into mysql table
                insertMysqlStatement.setTimestamp(1, nowday);
                // Column 1 of the query is serverid and column 2 the channel, written as
                // thirdpayid.
                insertMysqlStatement.setString(2, selectResultSet.getString(1));
                insertMysqlStatement.setString(3, selectResultSet.getString(2));
                // Sum and count are read as long, so totals beyond int range are kept.
                insertMysqlStatement.setLong(4, selectResultSet.getLong(3));
                insertMysqlStatement.setLong(5, selectResultSet.getLong(4));
                insertMysqlStatement.addBatch();
            }
            // Inserts are sent and committed only after the whole result set has been read.
            insertMysqlStatement.executeBatch();
            insertMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes the statements and result set whether or not the work succeeded.
            closeAllConnection(insertMysqlStatement, selectStatement,selectResultSet);
        }
    }

    /**
     * @param args day [yyyy-mm-dd]  statementId  timezone
     */
    public static void main(String[] args) throws Exception {
        // Does nothing unless exactly three arguments are given and the first parses as a date.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new ThirdPayTotalCash().selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }
}
