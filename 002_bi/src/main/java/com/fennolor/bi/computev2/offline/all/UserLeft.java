/*
 * For one activity day and timezone, fills user_left with how many users of each creation day are
 * active on that day, broken down by tagvalue. It covers each creation day in a fixed list of
 * offsets and is restricted to the rows where platform, server and channel are zero.
 * selectAndInsertMysql first clears the activity day's rows. For each offset it runs one grouped
 * join query on the big-data store and batches one insert per tag. It commits once at the end.
 * main runs one date.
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

/**
 * Description:留存计算
 */
public class UserLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Offsets from the activity day: every value from 1 to 59, then 89 to 359 in steps of 30, then
     * 419 to 719 in steps of 60, 76 entries in all.
     */
    private static final int[] days = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
            31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
            49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 89, 119, 149, 179, 209, 239, 269,
            299, 329, 359, 419, 479, 539, 599, 659, 719};

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // Normalised to a plain integer string because it is concatenated into the delete and
        // queries, and parsed again as the int timezone column.
        timezone = String.valueOf(Integer.parseInt(timezone));
        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = getBigDataStatement(statementId);
            mysqlStatement = getMysqlStatement("insert into user_left(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?,?,?)");

            //删除旧数据
            mysqlStatement.execute("delete from user_left where logdate = '"+day+"' and timezone = "+timezone+" and serverid='0' and channelid='0' and platformid='0'");

            for (int i = 0; i < days.length; i++) {
                // For example the offset 29 gives the creation date shifted 29 days by the helper;
                // each such date becomes createdate.
                String date = DateUtil.getFewDaysAgoString(day, -days[i]);
                // Dates the helper reports as not opened are skipped, so those offsets add no
                // rows.
                if (!DateUtil.isOpenedDate(date)) {
                    continue;
                }
                // Per tag, counts users created on date who are also active on day; tags with no
                // returning users produce no row because the not-null filter runs before grouping.
                resultSet = statement.executeQuery("select a.tagvalue, count(distinct a.userid) " +
                        "from  (select distinct tagvalue, userid from totalusercreate where dt = '" + date + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0')a " +
                        " left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") b on a.userid = b.userid " +
                        "where b.userid is not null group by a.tagvalue");
                while (resultSet.next()) {
                    // logdate is the activity day and createdate the cohort date, so one logdate
                    // holds up to one row per offset and tag.
                    mysqlStatement.setString(1, day);
                    mysqlStatement.setInt(2, Integer.parseInt(timezone));
                    mysqlStatement.setString(3, resultSet.getString(1));
                    mysqlStatement.setString(4, "0");
                    mysqlStatement.setString(5, "0");
                    mysqlStatement.setString(6, "0");
                    mysqlStatement.setString(7, date);
                    mysqlStatement.setInt(8, resultSet.getInt(2));
                    mysqlStatement.addBatch();
                }
            }
            // All inserts from every offset go out in one batch and are committed together after
            // the loop.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, statement, resultSet);
        }
    }

    /**
     * Needs exactly three arguments with a first one DateUtil.getDay can parse; otherwise it
     * returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
