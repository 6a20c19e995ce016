/*
 * Computes 90-day retention for one timezone, restricted to the rows where platform, server and
 * channel are zero, and persists it to MySQL. selectAndInsertMysql moves 89 days from the run day
 * to a cohort day, measured by the DateUtil helper. It counts that day's newly created users and
 * those of them active on the run day, both in the big-data store. It then swaps the cohort's row
 * in user_90day_left for a new one holding both counts and the ratio. main runs one date and
 * timezone.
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

/**
 * Description:90天留存
 */
public class User90DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String argDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", argDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // Converts the timezone to a canonical integer string before it is pasted into SQL;
        // leading zeros vanish and non-numbers fail fast.
        timezone = String.valueOf(Integer.parseInt(timezone));
        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // Offset 89 yields the cohort day; the stored row is keyed by this day, not by argDay.
        String day = DateUtil.getFewDaysAgoString(argDay, -89);
        // Stops before opening connections when the cohort day is not an opened date, so nothing
        // is deleted.
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            statement = getBigDataStatement(statementId);
            resultSet = statement.executeQuery("select count(distinct userid) from totalusercreate " +
                    "where dt = '" + day + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer userCreateNum = 0;
            // The count query returns a single row; 0 remains if it returns none.
            while (resultSet.next()) {
                userCreateNum = resultSet.getInt(1);
            }

            // Counts cohort users who have a dayuseractive entry on argDay; the is-not-null
            // condition keeps only the joined matches.
            resultSet1 = statement.executeQuery("select count(distinct a.userid) " +
                    "from (select distinct userid from totalusercreate where dt = '"+day+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '"+argDay+"' and timezone = " + timezone + ") b on a.userid = b.userid " +
                    "where b.userid is not null");
            Integer loginUserNum = 0;
            while (resultSet1.next()) {
                loginUserNum = resultSet1.getInt(1);
            }
            // Placeholder numbering starts at day because timezone is written into the statement
            // text.
            mysqlStatement = getMysqlStatement("insert into user_90day_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,leftnum) values (?,"+timezone+",?,?,?,?,?,?)");
            // Added to the batch before the insert so both target the same key and reruns
            // overwrite rather than duplicate.
            mysqlStatement.addBatch("delete from user_90day_left where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
            // An empty cohort gets no insert, only the delete, which avoids dividing by zero.
            if(userCreateNum>0) {
                mysqlStatement.setTimestamp(1, time);
                mysqlStatement.setString(2, "0");
                mysqlStatement.setString(3, "0");
                mysqlStatement.setString(4, "0");
                mysqlStatement.setInt(5, userCreateNum);
                mysqlStatement.setInt(6, loginUserNum);
                // Retention as float, e.g. 45 of 300 gives 0.15.
                mysqlStatement.setFloat(7, ((float) loginUserNum / (float) userCreateNum));
                mysqlStatement.addBatch();
            }

            // The batch holds the delete and at most one insert and is committed together.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, statement, resultSet, resultSet1);
        }
    }

    /**
     * Silently does nothing unless exactly three arguments arrive and the first parses as a day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new User90DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
