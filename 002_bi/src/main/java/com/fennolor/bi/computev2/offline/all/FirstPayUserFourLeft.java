/*
 * Stores one row in firstpay_user_four_left for the report day and timezone. The row holds the
 * size of the platform, server and channel 0 paying cohort dated DateUtil.getFewDaysAgoString(day,
 * -3), how many of those users are active on the report day, and the ratio of the two. The counts
 * are read from the big-data store first; then a delete and an insert are batched to MySQL and
 * committed.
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

public class FirstPayUserFourLeft extends SQLBase {
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId, timezone);
        // timezone is concatenated into every query and into the insert text, so it is checked
        // first. It must be an optional sign, digits and an optional fraction: "+8" or "5.5" pass,
        // while "UTC" or null throws before any connection opens.
        if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("timezone must be numeric: " + timezone);
        }
        TimeUtil timer=new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet beforeResult = null;
        ResultSet afterResult = null;

        String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -3) ;
        // Cohort dates before the open date end the run with nothing written or deleted.
        if (!DateUtil.isOpenedDate(fewDaysAgoString)) {
            LOGGER.info("earlier than open date, exit!");
            return ;
        }

        try {
            bigDataStatement = getBigDataStatement(statementId);
            beforeResult = bigDataStatement.executeQuery("select count(distinct userid) from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer beforeNum = 0;
            while (beforeResult.next()) {
                beforeNum = beforeResult.getInt(1);
            }
            // Counts cohort users who also appear in dayuseractive on the report day; the non-null
            // filter drops every unmatched left-join row.
            afterResult = bigDataStatement.executeQuery("select count(distinct a.userid) from " +
                    "(select distinct userid from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b " +
                    "on a.userid = b.userid where b.userid is not null");
            Integer afterNum = 0;
            while (afterResult.next()) {
                afterNum = afterResult.getInt(1);
            }

            mysqlStatement = getMysqlStatement("insert into firstpay_user_four_left (day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_four_left) values (?," + timezone + ",?,?,?,?,?,?)");
            // Runs ahead of the insert within the batch, so rerunning a day replaces the row
            // instead of duplicating it; if beforeNum is 0, only the delete runs.
            mysqlStatement.addBatch("delete from firstpay_user_four_left where day = '"+ fewDaysAgoString + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone +"");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(fewDaysAgoString).getTime());
            if(beforeNum > 0){
                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2,"0");
                mysqlStatement.setString(3,"0");
                mysqlStatement.setString(4,"0");
                mysqlStatement.setInt(5,beforeNum);
                mysqlStatement.setInt(6,afterNum);
                // For instance, 30 retained of 90 gives about 0.3333 before
                // ComputeUtil.retainFourDecimal is applied.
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
        new FirstPayUserFourLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
