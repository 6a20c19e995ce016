/*
 * Writes a paying-user retention row for one report day and timezone into
 * firstpay_user_month_left. It counts the platform, server and channel 0 paying cohort of
 * DateUtil.getFewDaysAgoString(day, -29), then counts those users also active in dayuseractive on
 * the report day. It then replaces the stored row for that cohort date with both counts and their
 * ratio, in one MySQL batch.
 */
package com.fennolor.bi.computev2.offline.all;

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
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId, timezone);
        TimeUtil timer=new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet beforeResult = null;
        ResultSet afterResult = null;

        String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -29) ;
        // Ends the run with nothing changed when the cohort date is before the open date.
        if (!DateUtil.isOpenedDate(fewDaysAgoString)) {
            LOGGER.info("earlier than open date, exit!");
            return ;
        }

        try {
            bigDataStatement = getBigDataStatement(statementId);
            beforeResult = bigDataStatement.executeQuery("select count(distinct userid) from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer beforeNum = 0;
            // Keeps the value of the single count row; 0 remains if the query returns no row.
            while (beforeResult.next()) {
                beforeNum = beforeResult.getInt(1);
            }
            // The left join plus the non-null check counts only cohort users found in
            // dayuseractive on the report day.
            afterResult = bigDataStatement.executeQuery("select count(distinct a.userid) from " +
                    "(select distinct userid from payuser where dt= '" + fewDaysAgoString + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b " +
                    "on a.userid = b.userid where b.userid is not null");
            Integer afterNum = 0;
            while (afterResult.next()) {
                afterNum = afterResult.getInt(1);
            }

            mysqlStatement = getMysqlStatement("insert into firstpay_user_month_left (day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_month_left) values (?," + timezone + ",?,?,?,?,?,?)");
            // Because it is queued first, the delete clears any earlier row for this cohort date
            // and timezone before the insert, so reruns do not duplicate.
            mysqlStatement.addBatch("delete from firstpay_user_month_left where day = '"+ fewDaysAgoString + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone +"");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(fewDaysAgoString).getTime());
            if(beforeNum > 0){
                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2,"0");
                mysqlStatement.setString(3,"0");
                mysqlStatement.setString(4,"0");
                mysqlStatement.setInt(5,beforeNum);
                mysqlStatement.setInt(6,afterNum);
                // The ratio is stored without rounding: 37 of 120 gives about 0.30833. The
                // beforeNum check keeps the divisor above zero.
                mysqlStatement.setFloat(7,(float)afterNum/(float)beforeNum);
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
        // Needs exactly day, statement id and timezone, with a day that DateUtil.getDay can parse;
        // otherwise it returns silently.
        if (args.length!=3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserMonthLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
