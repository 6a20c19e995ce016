/*
 * Counts payers on the date one day from day and how many of them show up in dayuseractive on day,
 * for one timezone. It writes both counts and their rounded ratio into firstpay_user_second_left.
 * Two count queries on the big-data statement come first. A MySQL batch of one delete and at most
 * one insert follows and is committed. Unlike the other cohort offsets in this package, there is
 * no DateUtil.isOpenedDate check, so the queries run for any dt.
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

public class FirstPayUserSecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String taskId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, taskId, timezone);
        // Canonicalises timezone to integer text before it is concatenated into the queries, the
        // insert and the delete.
        timezone = String.valueOf(Integer.parseInt(timezone));

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysqlStatement = null;
        Statement selectBigDataStatement = null;
        ResultSet beforeResultSet = null;
        ResultSet afterResultSet = null;

        // Offset -1 makes dt the cohort date, and the written row is keyed by dt.
        String dt = DateUtil.getFewDaysAgoString(day, -1);
        try {
            int serverId = 0;
            selectBigDataStatement = getBigDataStatement(taskId);
            // Cohort size: distinct payers on dt for this timezone with server, platform and
            // channel all 0.
            beforeResultSet = selectBigDataStatement
                    .executeQuery("select count(distinct userid) from payuser where dt= '" + dt + "' and timezone="
                            + timezone + " and platform = 0 and serverid = " + serverId + " and channel = '0'");
            Integer beforeNum = 0;
            while (beforeResultSet.next()) {
                beforeNum = beforeResultSet.getInt(1);
            }
            // The left join with the not-null filter keeps cohort payers who also appear in
            // dayuseractive on day.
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

            // The timezone is embedded in VALUES, so the seven placeholders bind day, the three
            // '0' keys, both counts and the ratio.
            insertMysqlStatement = getMysqlStatement("insert into firstpay_user_second_left "
                    + "(day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_second_left) values (?," + timezone
                    + ",?,?,?,?,?,?)");
            // Queued first, and executed even when no insert follows, so a rerun always clears the
            // old row for dt.
            insertMysqlStatement.addBatch("delete from firstpay_user_second_left where day = '" + dt
                    + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(dt).getTime());
            // Skips the insert when beforeNum is 0, so no NaN ratio is written.
            if (beforeNum.intValue() > 0) {
                insertMysqlStatement.setTimestamp(1, timestamp);
                insertMysqlStatement.setString(2, "0");
                insertMysqlStatement.setString(3, "0");
                insertMysqlStatement.setString(4, "0");
                insertMysqlStatement.setInt(5, beforeNum);
                insertMysqlStatement.setInt(6, afterNum);
                // For example, 12 of 48 payers active gives 0.25, which passes through
                // ComputeUtil.retainFourDecimal before binding.
                insertMysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal((float) afterNum / (float) beforeNum));
                insertMysqlStatement.addBatch();
            }
            insertMysqlStatement.executeBatch();
            insertMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes every handle that was opened. Any that are still null were never created
            // because an earlier step threw.
            closeAllConnection(insertMysqlStatement, selectBigDataStatement, beforeResultSet, afterResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Exactly three arguments, with a day that DateUtil.getDay can parse, are needed.
        // Otherwise main returns without output.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
