/*
 * Computes five-day retention for one timezone, restricted to the rows where platform, server and
 * channel are zero, and saves it to MySQL. selectAndInsertMysql offsets the run day by 4 to reach
 * the cohort day. It counts users created that day in the big-data store and how many of them are
 * in the run day's activity. It then replaces the cohort's row in user_five_left, storing the
 * ratio after ComputeUtil.retainFourDecimal. main runs it from the command line.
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

/**
 * Description:每日用户5日留存
 */
public class UserFiveLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String argDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", argDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // Ensures the timezone is numeric and in canonical form, e.g. "08" to "8", since it is
        // joined straight into the SQL strings.
        timezone = String.valueOf(Integer.parseInt(timezone));
        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // An offset of 4, one less than the five in the table name, picks the cohort creation
        // date.
        String day = DateUtil.getFewDaysAgoString(argDay, -4);
        // A cohort day the helper says is not opened causes an early return with no database work,
        // leaving earlier results untouched.
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            statement = getBigDataStatement(statementId);
            resultSet = statement.executeQuery("select count(distinct userid) from totalusercreate " +
                    "where dt = '" + day + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer userCreateNum = 0;
            // Keeps the single count value, or 0 when no row is returned.
            while (resultSet.next()) {
                userCreateNum = resultSet.getInt(1);
            }

            // Returning users: cohort members with activity on argDay, found by a left join whose
            // not-null filter discards users without a match.
            resultSet1 = statement.executeQuery("select count(distinct a.userid) " +
                    "from (select distinct userid from totalusercreate where dt = '"+day+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '"+argDay+"' and timezone = " + timezone + ") b on a.userid = b.userid " +
                    "where b.userid is not null");
            Integer loginUserNum = 0;
            while (resultSet1.next()) {
                loginUserNum = resultSet1.getInt(1);
            }
            // The ratio goes into the column named user_five_left, the same as the table; the
            // timezone is literal text, so the parameters run from day at 1 to the ratio at 7.
            mysqlStatement = getMysqlStatement("insert into user_five_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_five_left) values (?,"+timezone+",?,?,?,?,?,?)");
            // The delete is batched before the insert on the same key, so repeated runs for a day
            // leave a single row.
            mysqlStatement.addBatch("delete from user_five_left where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
            // Guards the division below; when no users were created, the batch contains only the
            // delete.
            if(userCreateNum > 0) {
                mysqlStatement.setTimestamp(1, time);
                mysqlStatement.setString(2, "0");
                mysqlStatement.setString(3, "0");
                mysqlStatement.setString(4, "0");
                mysqlStatement.setInt(5, userCreateNum);
                mysqlStatement.setInt(6, loginUserNum);
                // Raw ratio, e.g. 1 of 3 is about 0.3333334, is passed through
                // ComputeUtil.retainFourDecimal before being stored.
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal((float) loginUserNum / (float) userCreateNum));
                mysqlStatement.addBatch();
            }

            // Executes delete then insert, and then commits on the statement's connection.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes the MySQL and big-data statements and both result sets in every exit path.
            closeAllConnection(mysqlStatement, statement, resultSet, resultSet1);
        }
    }

    /**
     * Runs only with three arguments and a first argument DateUtil.getDay can parse.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserFiveLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
