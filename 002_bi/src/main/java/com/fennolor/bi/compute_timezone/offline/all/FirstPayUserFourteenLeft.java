/*
 * Produces the retention row for payers whose payment date lies 13 days from day, for one
 * timezone. Two queries on the big-data statement give the cohort size and the number of those
 * users present in dayuseractive on day. These feed a MySQL batch that deletes the cohort's
 * existing row, inserts the new counts with their ratio into firstpay_user_fourteen_left, and
 * commits. Dates refused by DateUtil.isOpenedDate end the run before any connection is used.
 */
package com.fennolor.bi.compute_timezone.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstPayUserFourteenLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String taskId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, taskId, timezone);
        // The canonical integer form of timezone is what later lands in the SQL text and in the
        // timezone column.
        timezone = String.valueOf(Integer.parseInt(timezone));

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysqlStatement = null;
        Statement selectBigDataStatement = null;
        ResultSet beforeResultSet = null;
        ResultSet afterResultSet = null;

        // Offset -13 fixes dt as the cohort date that the row is stored under.
        String dt = DateUtil.getFewDaysAgoString(day, -13);
        if (!DateUtil.isOpenedDate(dt)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        // Statements and result sets are opened only inside this try, so the finally block closes
        // them however the queries or batch end.
        try {
            int serverId = 0;
            selectBigDataStatement = getBigDataStatement(taskId);
            beforeResultSet = selectBigDataStatement
                    .executeQuery("select count(distinct userid) from payuser where dt= '" + dt + "' and timezone="
                            + timezone + " and platform = 0 and serverid = " + serverId + " and channel = '0'");
            Integer beforeNum = 0;
            // A count query gives a single row. Looping keeps its value and falls back to 0 on an
            // empty result.
            while (beforeResultSet.next()) {
                beforeNum = beforeResultSet.getInt(1);
            }
            // Keeps only cohort payers that have a matching user id in dayuseractive on day.
            // Because this is a subset of the first query's set, the ratio stays between 0 and 1.
            afterResultSet = selectBigDataStatement
                    .executeQuery("select count(distinct a.userid) from (select distinct userid from payuser where dt= '"
                            + dt + "' and timezone=" + timezone
                            + " and platform = 0 and serverid = 0 and channel = '0') as a left join (select distinct userid from dayuseractive where dt = '"
                            + day + "' and timezone=" + timezone
                            + ") b on a.userid = b.userid where b.userid is not null");
            Integer afterNum = 0;
            while (afterResultSet.next()) {
                afterNum = afterResultSet.getInt(1);
            }

            // The timezone is fixed in the SQL text, so the placeholders start at the day column.
            insertMysqlStatement = getMysqlStatement("insert into firstpay_user_fourteen_left "
                    + "(day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_fourteen_left) values (?," + timezone
                    + ",?,?,?,?,?,?)");
            // Queued first so the old cohort row is removed before the replacement is inserted in
            // the same batch.
            insertMysqlStatement.addBatch("delete from firstpay_user_fourteen_left where day = '" + dt
                    + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(dt).getTime());
            // Guards the division. With no payers the batch just deletes and writes nothing.
            if (beforeNum.intValue() > 0) {
                insertMysqlStatement.setTimestamp(1, timestamp);
                insertMysqlStatement.setString(2, "0");
                insertMysqlStatement.setString(3, "0");
                insertMysqlStatement.setString(4, "0");
                insertMysqlStatement.setInt(5, beforeNum);
                insertMysqlStatement.setInt(6, afterNum);
                // For example, 7 active out of 25 payers gives 0.28, which is handed to
                // ComputeUtil.retainFourDecimal before it is stored.
                insertMysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal((float) afterNum / (float) beforeNum));
                insertMysqlStatement.addBatch();
            }
            insertMysqlStatement.executeBatch();
            // The delete and insert are committed together on the statement's connection.
            insertMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertMysqlStatement, selectBigDataStatement, beforeResultSet, afterResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Silently does nothing unless it gets three arguments and a day that DateUtil.getDay can
        // parse.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserFourteenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
