/*
 * For every offset in days, takes the users in payuser on the date that far from day. It counts,
 * per tagvalue, how many of them appear in dayuseractive on day. It writes one firstpay_user_left
 * row per offset and tag. A single delete first clears all rows for day and the timezone, then
 * every insert joins the same batch, which is executed and committed once. Offsets whose date
 * fails DateUtil.isOpenedDate are skipped without stopping the loop.
 */
package com.fennolor.bi.compute_timezone.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstPayUserLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    // day offsets before the log date whose first-pay users are checked for retention
    private static final int[] days = {1,2,3,4,5,6,7,8,9,10,
                                       11,12,13,14,15,16,17,18,19,20,
                                       21,22,23,24,25,26,27,28,29,30,
                                       31,32,33,34,35,36,37,38,39,40,
                                       41,42,43,44,45,46,47,48,49,50,
                                       51,52,53,54,55,56,57,58,59,89,119,149,179,209,239,269,299,329,359,
                                       419,479,539,599,659,719};
    

    @Override
    public void selectAndInsertMysql(String day, String taskId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, taskId, timezone);
        // Accepts "+8" or "08" and stores "8". Non-integer input throws before any statement is
        // opened.
        timezone = String.valueOf(Integer.parseInt(timezone));

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysqlStatement = null;
        Statement selectBigDataStatement = null;
        ResultSet beforeResultSet = null;
        try {
            selectBigDataStatement = getBigDataStatement(taskId);
            // All eight columns, timezone included, are placeholders here, bound per result row in
            // the loop.
            insertMysqlStatement = getMysqlStatement("insert into firstpay_user_left"
                    + "(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?,?,?)");
            // The delete is keyed by logdate, which is the run day, so one statement clears the
            // rows of all offsets for this day and timezone before any are reinserted.
            insertMysqlStatement.addBatch("delete from firstpay_user_left where logdate = '" + day + "' and timezone = " + timezone
                    + " and serverid='0' and channelid='0' and platformid='0'");
            // Walks all 75 offsets: every day from 1 to 59, then every 30 days up to 359, then
            // every 60 days up to 719.
            for (int i = 0; i < days.length; i++) {
                // Offset 30 in the array becomes -30 here, giving the cohort date dt stored as
                // createdate.
                String dt = DateUtil.getFewDaysAgoString(day, -days[i]);
                if (!DateUtil.isOpenedDate(dt)) {
                    continue;
                }

                // Inner join of the cohort's payers with day's active (tagvalue, userid) pairs,
                // grouped by tagvalue. A payer active under two tag values is counted once in each
                // group.
                beforeResultSet = selectBigDataStatement
                        .executeQuery("select b.tagvalue, count(distinct a.userid) from  (select distinct userid from payuser where dt = '"
                                + dt + "' and timezone = " + timezone
                                + " and platform = 0 and serverid = 0 and channel = '0')a  inner join"
                                + " (select distinct tagvalue, userid from dayuseractive"
                                + " where dt = '" + day + "' and timezone = " + timezone
                                + ") b on a.userid = b.userid group by b.tagvalue");
                // Adds one insert per tag group. An offset with no overlapping users adds nothing.
                while (beforeResultSet.next()) {
                    insertMysqlStatement.setString(1, day);
                    insertMysqlStatement.setInt(2, Integer.parseInt(timezone));
                    insertMysqlStatement.setString(3, beforeResultSet.getString(1));
                    insertMysqlStatement.setString(4, "0");
                    insertMysqlStatement.setString(5, "0");
                    insertMysqlStatement.setString(6, "0");
                    // Stores the cohort date as text, paired with logdate to tell offsets apart.
                    insertMysqlStatement.setString(7, dt);
                    insertMysqlStatement.setInt(8, beforeResultSet.getInt(2));
                    insertMysqlStatement.addBatch();
                }
            }

            // Runs the delete and every queued insert in one batch, then commits once for the
            // whole run.
            insertMysqlStatement.executeBatch();
            insertMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertMysqlStatement, selectBigDataStatement, beforeResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly a day that DateUtil.getDay parses, a task id and a timezone. Otherwise it
        // returns without running.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
