/*
 * Computes retention of a paying cohort into firstpay_user_fourteen_left. The cohort is the
 * distinct payuser entries with platform, server and channel 0 on the date
 * DateUtil.getFewDaysAgoString(day, -13), and retention is how many of them show up in
 * dayuseractive on the report day. Both counts and their ratio form one row keyed by the cohort
 * date and timezone. That row is written after a delete of the same key, in a single MySQL batch.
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

public class FirstPayUserFourteenLeft extends SQLBase {
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId, timezone);
        TimeUtil timer=new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet beforeResult = null;
        ResultSet afterResult = null;

        String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -13) ;
        // Nothing is deleted or written when the cohort date is earlier than the open date.
        if (!DateUtil.isOpenedDate(fewDaysAgoString)) {
            LOGGER.info("earlier than open date, exit!");
            return ;
        }

        try {
            bigDataStatement = getBigDataStatement(statementId);
            // The filters select the all-platform, all-server, all-channel aggregate, which is why
            // the insert writes "0" for the three ids.
            beforeResult = bigDataStatement.executeQuery("select count(distinct userid) from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer beforeNum = 0;
            while (beforeResult.next()) {
                beforeNum = beforeResult.getInt(1);
            }
            afterResult = bigDataStatement.executeQuery("select count(distinct a.userid) from " +
                    "(select distinct userid from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b " +
                    "on a.userid = b.userid where b.userid is not null");
            Integer afterNum = 0;
            while (afterResult.next()) {
                afterNum = afterResult.getInt(1);
            }

            // The timezone is placed in the SQL text itself, leaving seven placeholders: cohort
            // day timestamp, three ids, both counts and the ratio.
            mysqlStatement = getMysqlStatement("insert into firstpay_user_fourteen_left (day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_fourteen_left) values (?," + timezone + ",?,?,?,?,?,?)");
            mysqlStatement.addBatch("delete from firstpay_user_fourteen_left where day = '"+ fewDaysAgoString + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone +"");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(fewDaysAgoString).getTime());
            // An empty cohort adds no insert, so the batch only clears the old row; otherwise, 12
            // retained of 48 stores 0.25.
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
            // The delete runs first, then the insert, and the commit follows on the same
            // connection.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        }finally {
            // Closes the statements and result sets whether the run finishes or throws.
            closeAllConnection(mysqlStatement, bigDataStatement, beforeResult, afterResult);
        }
    }

    public static void main(String[] args) throws Exception{
        if (args.length!=3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserFourteenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
