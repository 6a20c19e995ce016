/*
 * Builds a retention table in firstpay_user_left for one report day and timezone. For each offset
 * in days, it takes the paying cohort of the date that many days back and counts, per tagvalue,
 * how many of its users are active on the report day. The report day's old rows are deleted first,
 * then one row per cohort date and tag is batched, and all are committed together.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstPayUserLeft extends SQLBase {
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");
    /**
     * 75 offsets: every day from 1 to 59, then every 30 days up to 359, then every 60 days up to
     * 719.
     */
    private static final int[] days = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,89,119,149,179,209,239,269,299,329,359,419,479,539,599,659,719};

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId, timezone);
        TimeUtil timer=new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet tagResult = null;


        try {
            bigDataStatement = getBigDataStatement(statementId);
            mysqlStatement = getMysqlStatement("insert into firstpay_user_left(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?,?,?)");
            // Executed at once rather than batched, clearing all rows for this logdate and
            // timezone before the loop queues new ones.
            mysqlStatement.execute("delete from firstpay_user_left where logdate = '" + day + "' and timezone = " + timezone + " and serverid='0' and channelid='0' and platformid='0'");
            for(int i = 0; i < days.length; i ++){
                String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -days[i]);
                // Offsets whose cohort date precedes the open date are skipped, so early report
                // days produce fewer rows.
                if(DateUtil.isOpenedDate(fewDaysAgoString)) {
                    // The inner join keeps only users present on both sides. A user with several
                    // tagvalues on the report day is counted once under each, and tags with no
                    // match give no row.
                    tagResult = bigDataStatement.executeQuery("select b.tagvalue, count(distinct a.userid) from " +
                            " (select distinct userid from payuser where dt = '" + fewDaysAgoString + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0')a " +
                            " inner join (select distinct tagvalue, userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") b " +
                            "on a.userid = b.userid group by b.tagvalue");
                    while (tagResult.next()) {
                        mysqlStatement.setString(1, day);
                        // Unlike the query text, the insert binds timezone as an int, so a
                        // non-integer value throws NumberFormatException at the first row.
                        mysqlStatement.setInt(2, Integer.parseInt(timezone));
                        mysqlStatement.setString(3, tagResult.getString(1));
                        mysqlStatement.setString(4, "0");
                        mysqlStatement.setString(5, "0");
                        mysqlStatement.setString(6, "0");
                        mysqlStatement.setString(7, fewDaysAgoString);
                        mysqlStatement.setInt(8, tagResult.getInt(2));
                        mysqlStatement.addBatch();
                    }
                }
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        }finally {
            closeAllConnection(mysqlStatement, bigDataStatement, tagResult);
        }
    }

    public static void main(String[] args) throws Exception{
        if (args.length!=3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
