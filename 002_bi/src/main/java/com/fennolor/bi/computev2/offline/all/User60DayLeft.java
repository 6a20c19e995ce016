/*
 * Computes 60-day retention for one timezone, restricted to the rows where platform, server and
 * channel are zero, and writes it to MySQL. selectAndInsertMysql takes the cohort day at an offset
 * of 59 from the run day. It counts distinct users created then, and counts those of them found in
 * the run day's activity. It then deletes and rewrites the matching row of user_60day_left with
 * both counts and their ratio. main is the command-line entry point taking date, statement id and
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
 * Description:60天留存
 */
public class User60DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String argDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", argDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // Normalises the timezone to a plain integer string, e.g. "+8" becomes "8", because it is
        // concatenated into the queries; bad input throws NumberFormatException here.
        timezone = String.valueOf(Integer.parseInt(timezone));
        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // Offset 59 from argDay gives the creation date whose users are tracked; argDay itself is
        // only used to read activity.
        String day = DateUtil.getFewDaysAgoString(argDay, -59);
        // Returns early, writing and deleting nothing, when the cohort day is not an opened date.
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            statement = getBigDataStatement(statementId);
            // Denominator: distinct users created on the cohort day in the timezone, limited to
            // platform 0, serverid 0 and channel '0'.
            resultSet = statement.executeQuery("select count(distinct userid) from totalusercreate " +
                    "where dt = '" + day + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0'");
            Integer userCreateNum = 0;
            while (resultSet.next()) {
                userCreateNum = resultSet.getInt(1);
            }

            // Numerator: the same cohort joined to argDay's active users, with unmatched rows
            // removed by the not-null check, so it never exceeds the denominator.
            resultSet1 = statement.executeQuery("select count(distinct a.userid) " +
                    "from (select distinct userid from totalusercreate where dt = '"+day+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '"+argDay+"' and timezone = " + timezone + ") b on a.userid = b.userid " +
                    "where b.userid is not null");
            Integer loginUserNum = 0;
            while (resultSet1.next()) {
                loginUserNum = resultSet1.getInt(1);
            }
            // The timezone is part of the SQL text, so placeholders 1 to 7 are day, serverid,
            // channelid, platformid, the two counts and leftnum.
            mysqlStatement = getMysqlStatement("insert into user_60day_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,leftnum) values (?,"+timezone+",?,?,?,?,?,?)");
            // Delete goes into the batch first so the insert below lands after it, keeping one row
            // per cohort day, timezone and zero keys on reruns.
            mysqlStatement.addBatch("delete from user_60day_left where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
            // Skipping the insert for an empty cohort avoids a zero denominator; the queued delete
            // still clears any old row.
            if(userCreateNum>0) {
                mysqlStatement.setTimestamp(1, time);
                mysqlStatement.setString(2, "0");
                mysqlStatement.setString(3, "0");
                mysqlStatement.setString(4, "0");
                mysqlStatement.setInt(5, userCreateNum);
                mysqlStatement.setInt(6, loginUserNum);
                // Unrounded float, e.g. 12 of 150 gives 0.08.
                mysqlStatement.setFloat(7, ((float) loginUserNum / (float) userCreateNum));
                mysqlStatement.addBatch();
            }

            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes all four resources whether the run finished, failed or returned before they
            // were opened.
            closeAllConnection(mysqlStatement, statement, resultSet, resultSet1);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new User60DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
