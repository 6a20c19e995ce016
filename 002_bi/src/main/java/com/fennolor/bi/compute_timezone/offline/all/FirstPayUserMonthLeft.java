/*
 * Counts distinct payers on the cohort date 29 days from day and how many of them are in
 * dayuseractive on day, for one timezone. It saves both counts and their unrounded ratio to
 * firstpay_user_month_left. Queries go through the big-data statement chosen by taskId. Writes go
 * through one MySQL batch: a delete of the cohort's row, then the new row when there were payers,
 * followed by a commit. Server, channel and platform keys are fixed at '0'.
 */
package com.fennolor.bi.compute_timezone.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstPayUserMonthLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String taskId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, taskId, timezone);
        // Rewrites timezone in plain integer form, "+3" to "3". A non-numeric value throws
        // NumberFormatException here.
        timezone = String.valueOf(Integer.parseInt(timezone));

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysqlStatement = null;
        Statement selectBigDataStatement = null;
        ResultSet beforeResultSet = null;
        ResultSet afterResultSet = null;

        // Offset -29 sets the cohort date, which is both the filter on payuser and the day value
        // written.
        String dt = DateUtil.getFewDaysAgoString(day, -29);
        // A cohort date that DateUtil.isOpenedDate rejects ends the run before the try, with
        // nothing opened.
        if (!DateUtil.isOpenedDate(dt)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            int serverId = 0;
            selectBigDataStatement = getBigDataStatement(taskId);
            beforeResultSet = selectBigDataStatement
                    .executeQuery("select count(distinct userid) from payuser where dt= '" + dt + "' and timezone="
                            + timezone + " and platform = 0 and serverid = " + serverId + " and channel = '0'");
            Integer beforeNum = 0;
            // Reads the single count row, leaving 0 when the query returns nothing.
            while (beforeResultSet.next()) {
                beforeNum = beforeResultSet.getInt(1);
            }
            // Filtering out null join matches keeps only cohort payers active on day, so afterNum
            // is at most beforeNum.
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

            insertMysqlStatement = getMysqlStatement("insert into firstpay_user_month_left "
                    + "(day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_month_left) values (?," + timezone
                    + ",?,?,?,?,?,?)");
            // Queued ahead of the insert so each run replaces the cohort's row instead of adding a
            // second one.
            insertMysqlStatement.addBatch("delete from firstpay_user_month_left where day = '" + dt
                    + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(dt).getTime());
            // With no payers on the cohort date only the delete runs, so no 0/0 ratio is stored.
            if (beforeNum.intValue() > 0) {
                insertMysqlStatement.setTimestamp(1, timestamp);
                insertMysqlStatement.setString(2, "0");
                insertMysqlStatement.setString(3, "0");
                insertMysqlStatement.setString(4, "0");
                insertMysqlStatement.setInt(5, beforeNum);
                insertMysqlStatement.setInt(6, afterNum);
                // Stored unrounded as a float: 45 of 180 gives 0.25, 2 of 3 gives 0.6666667.
                insertMysqlStatement.setFloat(7, (float) afterNum / (float) beforeNum);
                insertMysqlStatement.addBatch();
            }
            insertMysqlStatement.executeBatch();
            // Commit on the MySQL connection after the batch, so the delete and the insert land
            // together.
            insertMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertMysqlStatement, selectBigDataStatement, beforeResultSet, afterResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Returns without work unless there are three arguments and the first parses via
        // DateUtil.getDay.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserMonthLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
