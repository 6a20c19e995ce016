/*
 * Computes 360-day retention for one timezone, restricted to the rows where platform, server and
 * channel are zero, and stores it in MySQL. selectAndInsertMysql derives a cohort day from the run
 * day. It counts distinct users created on that day in the big-data store, then counts how many of
 * them are active on the run day. It then replaces the cohort's row in user_360day_left with both
 * counts and their ratio. main starts the job from the command line.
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
 * Description:360天留存率
 */
public class User360DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String argDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", argDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // Round-trips through int so the value spliced into every SQL string is a bare integer,
        // e.g. "08" becomes "8"; a non-numeric timezone throws before any connection is opened.
        timezone = String.valueOf(Integer.parseInt(timezone));
        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // Cohort day: argDay shifted by an offset of 359 through DateUtil.getFewDaysAgoString; all
        // later queries and the stored row key on this date, while activity is read on argDay.
        String day = DateUtil.getFewDaysAgoString(argDay, -359);
        // A cohort day the helper reports as not opened ends the job before either database is
        // touched, so any stored row stays as it was.
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            statement = getBigDataStatement(statementId);
            resultSet = statement.executeQuery("select count(distinct userid) from totalusercreate " +
                    "where dt = '" + day + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer userCreateNum = 0;
            // count() yields one row and the loop keeps its value; if nothing comes back the count
            // stays 0.
            while (resultSet.next()) {
                userCreateNum = resultSet.getInt(1);
            }

            // Users created on the cohort day who are also in dayuseractive on argDay; the
            // not-null filter drops unmatched left-join rows, so only returning users are counted.
            resultSet1 = statement.executeQuery("select count(distinct a.userid) " +
                    "from (select distinct userid from totalusercreate where dt = '"+day+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '"+argDay+"' and timezone = " + timezone + ") b on a.userid = b.userid " +
                    "where b.userid is not null");
            Integer loginUserNum = 0;
            while (resultSet1.next()) {
                loginUserNum = resultSet1.getInt(1);
            }
            mysqlStatement = getMysqlStatement("insert into user_360day_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,leftnum) values (?,"+timezone+",?,?,?,?,?,?)");
            // Queued ahead of the insert with the same day, timezone and zero keys, so a rerun
            // replaces the cohort's row instead of adding a second one.
            mysqlStatement.addBatch("delete from user_360day_left where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
            // No created users would mean dividing by zero, so only the delete runs and the cohort
            // ends up with no row.
            if(userCreateNum > 0) {
                mysqlStatement.setTimestamp(1, time);
                mysqlStatement.setString(2, "0");
                mysqlStatement.setString(3, "0");
                mysqlStatement.setString(4, "0");
                mysqlStatement.setInt(5, userCreateNum);
                mysqlStatement.setInt(6, loginUserNum);
                // Plain float ratio with no rounding, e.g. 30 returning of 400 created gives
                // 0.075.
                mysqlStatement.setFloat(7, ((float) loginUserNum / (float) userCreateNum));
                mysqlStatement.addBatch();
            }

            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, statement, resultSet, resultSet1);
        }
    }

    /**
     * Needs date, statement id and timezone; any other argument count, or a date DateUtil.getDay
     * returns null for, exits silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new User360DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
