/*
 * Counts the distinct users in payuser on a cohort date dt, set 89 days from day, and how many of
 * them appear in dayuseractive on day. It then stores both counts and their ratio in
 * firstpay_user_90day_left for one timezone. The big-data statement runs the two count queries.
 * The MySQL statement then batches a delete of the cohort's old row with the new row and commits.
 * Each row is pinned to server, channel and platform '0'.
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

public class FirstPayUser90DayLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String taskId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, taskId, timezone);
        // Normalises the timezone text, so "+8" or "08" becomes "8". A non-numeric value throws
        // NumberFormatException before any statement is opened. The result is spliced into every
        // SQL string below.
        timezone = String.valueOf(Integer.parseInt(timezone));

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysqlStatement = null;
        Statement selectBigDataStatement = null;
        ResultSet beforeResultSet = null;
        ResultSet afterResultSet = null;

        String dt = DateUtil.getFewDaysAgoString(day, -89);
        // Returns before the try block when DateUtil.isOpenedDate rejects dt, so nothing is
        // opened, closed or written.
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
            // The count query yields one row. The loop keeps the last value and leaves 0 when no
            // row comes back.
            while (beforeResultSet.next()) {
                beforeNum = beforeResultSet.getInt(1);
            }
            // Joining to the day's active users and dropping null matches counts only cohort
            // payers seen on day, so afterNum never exceeds beforeNum.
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

            insertMysqlStatement = getMysqlStatement("insert into firstpay_user_90day_left "
                    + "(day,timezone,serverid,channelid,platformid,beforenum,afternum,leftnum) values (?," + timezone
                    + ",?,?,?,?,?,?)");
            // The delete is queued ahead of the insert, so a rerun for the same dt and timezone
            // replaces the row.
            insertMysqlStatement.addBatch("delete from firstpay_user_90day_left where day = '" + dt
                    + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(dt).getTime());
            // With no cohort payers the ratio would be 0/0 (NaN). Only the delete runs then, and
            // the cohort is left with no row.
            if (beforeNum.intValue() > 0) {
                insertMysqlStatement.setTimestamp(1, timestamp);
                insertMysqlStatement.setString(2, "0");
                insertMysqlStatement.setString(3, "0");
                insertMysqlStatement.setString(4, "0");
                insertMysqlStatement.setInt(5, beforeNum);
                insertMysqlStatement.setInt(6, afterNum);
                // Plain float ratio: 50 of 200 gives 0.25, 1 of 3 gives 0.33333334.
                insertMysqlStatement.setFloat(7, (float) afterNum / (float) beforeNum);
                insertMysqlStatement.addBatch();
            }
            insertMysqlStatement.executeBatch();
            insertMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertMysqlStatement, selectBigDataStatement, beforeResultSet, afterResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Exits silently unless there are exactly three arguments (day, task id, timezone) and
        // DateUtil.getDay can parse the day.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUser90DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
