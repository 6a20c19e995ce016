/*
 * Computes paying-user retention for the all-server, all-channel, all-platform slice of one
 * timezone. It counts distinct payuser users on a cohort date 59 days before the run day, then
 * counts how many of them appear in dayuseractive on the run day. Both counts and their ratio go
 * to firstpay_user_60day_left. The counts come from one big-data statement chosen by statementId,
 * and the MySQL write is a delete-then-insert batch committed once, so a rerun replaces the cohort
 * date's row.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstPayUser60DayLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        // A non-numeric timezone throws NumberFormatException here, and toPlainString turns "1E+1"
        // into "10" before it is pasted into SQL.
        timezone = new BigDecimal(timezone).toPlainString();
        day = DateUtil.getFewDaysAgoString(day, 0);
        PreparedStatement pstmtw = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // This is the cohort date, day shifted by -59. Counts are selected for it and the row is
        // stored under it.
        String beforedt = DateUtil.getFewDaysAgoString(day, -59);
        // Before the open date the method returns before opening any statement, so nothing is
        // deleted or written.
        if(!DateUtil.isOpenedDate(beforedt)){
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            bigDataStatement = getBigDataStatement(statementId);
            //before
            resultSet = bigDataStatement.executeQuery("select count(distinct userid) from payuser where dt= '" + beforedt + "' " +
                    "and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer beforeNum = 0;
            while (resultSet.next()) {
                beforeNum = resultSet.getInt(1);
            }
            //after
            resultSet1 = bigDataStatement.executeQuery("select count(distinct a.userid) from (select distinct userid from payuser where dt= '" + beforedt + "' " +
                    "and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel = '0')" +
                    " as a left join (select distinct userid from dayuseractive where dt = '" + day + "'" +
                    " and timezone=" + timezone + ") b" +
                    " on a.userid = b.userid where b.userid is not null");
            // This counts cohort payers also active on day. The not-null filter after the left
            // join keeps only matched users.
            Integer activePayUseNum = 0;
            while (resultSet1.next()) {
                activePayUseNum = resultSet1.getInt(1);
            }
            //insert
            pstmtw = getMysqlStatement("insert into firstpay_user_60day_left (day,timezone,serverid,channelid,platformid,beforenum,afternum,leftnum) " +
                    "values (?," + timezone + ",?,?,?,?,?,?)");
            // The delete is queued ahead of the insert, so executeBatch removes the old
            // cohort-date row first.
            pstmtw.addBatch("delete from firstpay_user_60day_left where day = '" + beforedt +
                    "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            Timestamp dt = new Timestamp(DateUtil.getDay(beforedt).getTime());
            // With zero cohort payers the insert is skipped, which avoids dividing by zero, and
            // only the delete runs. Example: 12 of 80 payers active gives 12 / 80 = 0.15, stored
            // as an unrounded float.
            if(beforeNum>0){
                pstmtw.setTimestamp(1,dt);
                pstmtw.setString(2,"0");
                pstmtw.setString(3,"0");
                pstmtw.setString(4,"0");
                pstmtw.setInt(5,beforeNum);
                pstmtw.setInt(6,activePayUseNum);
                pstmtw.setFloat(7,activePayUseNum.floatValue()/beforeNum.floatValue());
                pstmtw.addBatch();
            }
            pstmtw.executeBatch();
            pstmtw.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(pstmtw,bigDataStatement, resultSet, resultSet1);
        }
    }

    public static void main(String[] args) throws Exception{
        // The job runs only with exactly three arguments and a first argument DateUtil.getDay
        // parses; otherwise it exits silently.
        if(args.length==3 && DateUtil.getDay(args[0])!=null) {
            new FirstPayUser60DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
