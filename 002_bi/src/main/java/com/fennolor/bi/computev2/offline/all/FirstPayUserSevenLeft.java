/*
 * Produces one firstpay_user_seven_left row per report day and timezone. The row holds the count
 * of distinct platform, server and channel 0 paying users on the cohort date from
 * DateUtil.getFewDaysAgoString(day, -6), the count of those active on the report day, and their
 * ratio. Counting happens on the big-data store; the MySQL side then deletes and reinserts that
 * cohort date's row in one committed batch.
 */
package com.fennolor.bi.computev2.offline.all;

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

public class FirstPayUserSevenLeft extends SQLBase {
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId, timezone);
        TimeUtil timer=new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet beforeResult = null;
        ResultSet afterResult = null;

        String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -6) ;
        // A cohort date before the open date stops the job before any query or delete.
        if (!DateUtil.isOpenedDate(fewDaysAgoString)) {
            LOGGER.info("earlier than open date, exit!");
            return ;
        }


        try {
            bigDataStatement = getBigDataStatement(statementId);
            beforeResult = bigDataStatement.executeQuery("select count(distinct userid) from payuser where dt = '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");

            Integer beforeNum = 0;
            while (beforeResult.next()) {
                beforeNum = beforeResult.getInt(1);
            }
            // Retained users are cohort members who also appear in dayuseractive for the report
            // day, found via a left join with the non-null filter.
            afterResult = bigDataStatement.executeQuery("select count(distinct a.userid) from " +
                    "(select distinct userid from payuser where dt = '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b " +
                    "on a.userid = b.userid where b.userid is not null");
            Integer afterNum = 0;
            while (afterResult.next()) {
                afterNum = afterResult.getInt(1);
            }

            mysqlStatement = getMysqlStatement("insert into firstpay_user_seven_left (day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_seven_left) values (?," + timezone + ",?,?,?,?,?,?)");
            // Deleting first within the same batch keeps one row per cohort date, timezone and
            // zero ids across reruns; an empty cohort leaves only this delete.
            mysqlStatement.addBatch("delete from firstpay_user_seven_left where day = '"+ fewDaysAgoString + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone +"");
            // The stored day is the cohort date, not the report day.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(fewDaysAgoString).getTime());
            if(beforeNum > 0){
                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2,"0");
                mysqlStatement.setString(3,"0");
                mysqlStatement.setString(4,"0");
                mysqlStatement.setInt(5,beforeNum);
                mysqlStatement.setInt(6,afterNum);
                // For example, 21 retained of 70 gives 0.3, passed through
                // ComputeUtil.retainFourDecimal.
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal(afterNum.floatValue()/beforeNum.floatValue()));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        }finally {
            closeAllConnection(mysqlStatement, bigDataStatement, beforeResult, afterResult);
        }
    }

    public static void main(String[] args) throws Exception{
        // Silently does nothing unless given day, statement id and timezone, with a day that
        // DateUtil.getDay parses.
        if (args.length!=3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserSevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
