/*
 * Computes four-day retention for one timezone, restricted to the rows where platform, server and
 * channel are zero, and writes it to MySQL. selectAndInsertMysql finds the cohort day at an offset
 * of 3 from the run day. It reads two counts from the big-data store: users created on the cohort
 * day, and the subset active on the run day. It then rewrites the cohort's row in user_four_left,
 * storing the ratio through ComputeUtil.retainFourDecimal. main takes date, statement id and
 * timezone.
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
 * Description:每日用户4日留存
 */
public class UserFourLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String argDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", argDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // Turns the timezone into a bare integer string so the concatenated queries and the insert
        // text receive a number; invalid input throws NumberFormatException.
        timezone = String.valueOf(Integer.parseInt(timezone));
        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // Offset 3 to the cohort day; counting both ends this is the four-day span the table
        // refers to if the helper moves by whole days.
        String day = DateUtil.getFewDaysAgoString(argDay, -3);
        // Nothing is computed, deleted or written for a cohort day the helper treats as not
        // opened.
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            statement = getBigDataStatement(statementId);
            resultSet = statement.executeQuery("select count(distinct userid) from totalusercreate " +
                    "where dt = '" + day + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            // Stays 0 if the count query returns no row.
            Integer userCreateNum = 0;
            while (resultSet.next()) {
                userCreateNum = resultSet.getInt(1);
            }

            // Counts created-on-cohort-day users who also appear among argDay's active users; rows
            // left unmatched by the join are removed by the not-null test.
            resultSet1 = statement.executeQuery("select count(distinct a.userid) " +
                    "from (select distinct userid from totalusercreate where dt = '"+day+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '"+argDay+"' and timezone = " + timezone + ") b on a.userid = b.userid " +
                    "where b.userid is not null");
            Integer loginUserNum = 0;
            while (resultSet1.next()) {
                loginUserNum = resultSet1.getInt(1);
            }
            // Column user_four_left receives the ratio; the placeholders are numbered from day
            // because timezone is inline.
            mysqlStatement = getMysqlStatement("insert into user_four_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_four_left) values (?,"+timezone+",?,?,?,?,?,?)");
            // Placed in the batch before the insert so the old result for this cohort day,
            // timezone and zero keys is removed first.
            mysqlStatement.addBatch("delete from user_four_left where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
            // Without created users no insert is added, keeping the denominator nonzero; the
            // delete still clears the row.
            if(userCreateNum > 0) {
                mysqlStatement.setTimestamp(1, time);
                mysqlStatement.setString(2, "0");
                mysqlStatement.setString(3, "0");
                mysqlStatement.setString(4, "0");
                mysqlStatement.setInt(5, userCreateNum);
                mysqlStatement.setInt(6, loginUserNum);
                // Ratio, e.g. 7 of 50 gives 0.14, goes through ComputeUtil.retainFourDecimal
                // before being stored as leftnum's counterpart column.
                mysqlStatement.setFloat(7, ComputeUtil.retainFourDecimal((float) loginUserNum / (float) userCreateNum));
                mysqlStatement.addBatch();
            }

            // Runs the queued delete and any insert, then commits them.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // All four handles are released even after an exception or a partly opened state.
            closeAllConnection(mysqlStatement, statement, resultSet, resultSet1);
        }
    }
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserFourLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
