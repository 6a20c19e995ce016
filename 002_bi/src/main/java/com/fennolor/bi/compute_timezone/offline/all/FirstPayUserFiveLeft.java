/*
 * Measures, for one timezone, how many distinct payers from the date four days from day are active
 * on day. It writes the payer count, the active count and their rounded ratio to
 * firstpay_user_five_left. Two count queries run on the big-data statement first. Their results
 * feed one MySQL batch, made of a delete for the cohort's key followed by at most one insert,
 * which is executed and then committed. Server, channel and platform are always written as '0'.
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

public class FirstPayUserFiveLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String taskId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, taskId, timezone);
        timezone = String.valueOf(Integer.parseInt(timezone));

        TimeUtil timeUtil = new TimeUtil();
        // Starting every handle at null lets the finally block pass all four to closeAllConnection
        // whichever step failed.
        PreparedStatement insertMysqlStatement = null;
        Statement selectBigDataStatement = null;
        ResultSet beforeResultSet = null;
        ResultSet afterResultSet = null;

        // With offset -4, dt is the cohort date, and the stored row is keyed by dt rather than by
        // day.
        String dt = DateUtil.getFewDaysAgoString(day, -4);
        if (!DateUtil.isOpenedDate(dt)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            int serverId = 0;
            // The task id selects the big-data statement used for both queries below.
            selectBigDataStatement = getBigDataStatement(taskId);
            beforeResultSet = selectBigDataStatement
                    .executeQuery("select count(distinct userid) from payuser where dt= '" + dt + "' and timezone="
                            + timezone + " and platform = 0 and serverid = " + serverId + " and channel = '0'");
            Integer beforeNum = 0;
            while (beforeResultSet.next()) {
                beforeNum = beforeResultSet.getInt(1);
            }
            // Left join plus the not-null filter acts as an intersection: cohort payers who also
            // appear in dayuseractive on day.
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

            // Only timezone is inlined into the VALUES list, which leaves seven placeholders in
            // order: day, serverid, channelid, platformid, beforenum, afternum and the ratio
            // column.
            insertMysqlStatement = getMysqlStatement("insert into firstpay_user_five_left "
                    + "(day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_five_left) values (?," + timezone
                    + ",?,?,?,?,?,?)");
            // Queued before the insert so the batch first clears any row for this dt and timezone.
            // It is still executed when beforeNum is 0.
            insertMysqlStatement.addBatch("delete from firstpay_user_five_left where day = '" + dt
                    + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(dt).getTime());
            // Skips the insert when nobody paid on dt, which avoids storing a 0/0 ratio.
            if (beforeNum.intValue() > 0) {
                insertMysqlStatement.setTimestamp(1, timestamp);
                insertMysqlStatement.setString(2, "0");
                insertMysqlStatement.setString(3, "0");
                insertMysqlStatement.setString(4, "0");
                insertMysqlStatement.setInt(5, beforeNum);
                insertMysqlStatement.setInt(6, afterNum);
                // The raw ratio goes through ComputeUtil.retainFourDecimal. For example, 30 of 120
                // gives 0.25 before that call.
                insertMysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal((float) afterNum / (float) beforeNum));
                insertMysqlStatement.addBatch();
            }
            insertMysqlStatement.executeBatch();
            // Commits on the connection behind the MySQL statement, so the delete and the insert
            // become visible together.
            insertMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertMysqlStatement, selectBigDataStatement, beforeResultSet, afterResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Requires exactly day, task id and timezone, with a day that DateUtil.getDay accepts.
        // Otherwise it returns without doing anything.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserFiveLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
