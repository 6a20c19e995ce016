/*
 * Measures how many users of an earlier paying cohort are active on the report day, and stores one
 * summary row in firstpay_user_five_left. The cohort date is DateUtil.getFewDaysAgoString(day,
 * -4), and the cohort is limited to platform, server and channel 0. Two counts come from the
 * big-data store through one Statement. A delete and an insert then go to MySQL as one batch, and
 * the connection is committed.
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

public class FirstPayUserFiveLeft extends SQLBase {
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId, timezone);
        TimeUtil timer=new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet beforeResult = null;
        ResultSet afterResult = null;

        String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -4) ;
        // Returns before any connection is opened when the cohort date precedes the open date, so
        // nothing is deleted or written.
        if (!DateUtil.isOpenedDate(fewDaysAgoString)) {
            LOGGER.info("earlier than open date, exit!");
            return ;
        }

        try {
            bigDataStatement = getBigDataStatement(statementId);
            beforeResult = bigDataStatement.executeQuery("select count(distinct userid) from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer beforeNum = 0;
            // A count query yields one row; the loop keeps its value and leaves 0 if no row
            // arrives.
            while (beforeResult.next()) {
                beforeNum = beforeResult.getInt(1);
            }
            // The left join filtered on b.userid is not null keeps only cohort users also present
            // in dayuseractive on the report day, so this counts those retained.
            afterResult = bigDataStatement.executeQuery("select count(distinct a.userid) from " +
                    "(select distinct userid from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b " +
                    "on a.userid = b.userid where b.userid is not null");
            Integer afterNum = 0;
            while (afterResult.next()) {
                afterNum = afterResult.getInt(1);
            }

            mysqlStatement = getMysqlStatement("insert into firstpay_user_five_left (day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_five_left) values (?," + timezone + ",?,?,?,?,?,?)");
            // Queued before the insert, so a rerun replaces the stored row for this cohort date
            // and timezone; with an empty cohort only this delete runs.
            mysqlStatement.addBatch("delete from firstpay_user_five_left where day = '"+ fewDaysAgoString + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone +"");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(fewDaysAgoString).getTime());
            // Guards the division: for example, 50 retained of 200 gives 0.25, which is passed
            // through ComputeUtil.retainFourDecimal.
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
            closeAllConnection(mysqlStatement, bigDataStatement, beforeResult, afterResult);
        }
    }

    public static void main(String[] args) throws Exception{
        if (args.length!=3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserFiveLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
