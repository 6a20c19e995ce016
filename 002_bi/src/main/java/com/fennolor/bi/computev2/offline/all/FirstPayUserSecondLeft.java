/*
 * Stores paying-user retention in firstpay_user_second_left. The cohort is the platform, server
 * and channel 0 payuser entries on DateUtil.getFewDaysAgoString(day, -1), and the retained count
 * is those users also in dayuseractive on the report day. After both counts are read, a delete of
 * the cohort date's row and a new insert run as one MySQL batch, which is then committed.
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

public class FirstPayUserSecondLeft extends SQLBase {
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId, timezone);
        TimeUtil timer=new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet beforeResult = null;
        ResultSet afterResult = null;

        String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -1) ;

        try {
            bigDataStatement = getBigDataStatement(statementId);
            // Cohort size; the loop copies the one count row, leaving 0 when none is returned.
            beforeResult = bigDataStatement.executeQuery("select count(distinct userid) from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer beforeNum = 0;
            while (beforeResult.next()) {
                beforeNum = beforeResult.getInt(1);
            }
            // Counts only cohort users who also have a dayuseractive row on the report day, since
            // unmatched left-join rows are filtered out.
            afterResult = bigDataStatement.executeQuery("select count(distinct a.userid) from " +
                    "(select distinct userid from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b " +
                    "on a.userid = b.userid where b.userid is not null");
            Integer afterNum = 0;
            while (afterResult.next()) {
                afterNum = afterResult.getInt(1);
            }

            // The binding order below is day timestamp, serverid, channelid, platformid,
            // beforenum, afternum and ratio; timezone sits in the SQL text.
            mysqlStatement = getMysqlStatement("insert into firstpay_user_second_left (day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_second_left) values (?," + timezone + ",?,?,?,?,?,?)");
            // Placed in the batch before the insert, so rerunning the job replaces the row for
            // this cohort date and timezone; with beforeNum 0, it is the only statement run.
            mysqlStatement.addBatch("delete from firstpay_user_second_left where day = '"+ fewDaysAgoString + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone +"");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(fewDaysAgoString).getTime());
            // Prevents division by zero; for example, 150 retained of 400 gives 0.375 before
            // ComputeUtil.retainFourDecimal.
            if(beforeNum > 0){
                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2,"0");
                mysqlStatement.setString(3,"0");
                mysqlStatement.setString(4,"0");
                mysqlStatement.setInt(5,beforeNum);
                mysqlStatement.setInt(6,afterNum);
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal(afterNum.floatValue()/beforeNum.floatValue()));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        }finally {
            // Called whether the run succeeds or throws, releasing both statements and both result
            // sets.
            closeAllConnection(mysqlStatement, bigDataStatement, beforeResult, afterResult);
        }
    }

    public static void main(String[] args) throws Exception{
        if (args.length!=3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
