/*
 * Counts, per hour, the distinct users active on the given day who also appear in totalusercreate
 * for that day and offset. Each user is placed in the hour of their first activity, and counts are
 * grouped by the server from the create table and the tag from the activity table. The rows go
 * through RealTimeComputeUtil.getByHourById into UserResultObj items. These then replace the day's
 * server-level hourly rows in MySQL in one batch, which is committed at the end.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增用户标签统计 按小时
 */
public class UserRealTimeNewUserByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String gameKey, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, gameKey, timezone);
        // A day not in ISO yyyy-MM-dd form throws DateTimeParseException here, before any query
        // runs.
        LocalDate.parse(dt);
        // Rejects fractional or non-numeric offsets with NumberFormatException.
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        String lastDay = DateUtil.getFewDaysAgoString(dt, -1);
        try {
            statement = getBigDataStatement(gameKey);
            // min(logtime) per tag and user fixes each user's first activity of the day, so a user
            // lands in exactly one hour per tag. For one server and tag, the hourly counts
            // therefore add up to that day's total. The hour is the first 13 characters of logtime
            // with no hours_add shift; the offset acts only through each table's timezone filter.
            // The inner join drops active users missing from totalusercreate under platform 0, a
            // non-zero server and channel '0'.
            resultSet = statement.executeQuery("select " +
                    "substring(A.logtime,1,13) as hour, " +
                    "b.serverid, " +
                    "A.tagvalue, " +
                    "count(distinct A.userid) " +
                    "from " +
                    "(select " +
                    "min(logtime) logtime, " +
                    "tagvalue, " +
                    "userid " +
                    "from tagdayuseractive " +
                    "where dt = '" + dt + "' and timezone = " + timezone + " " +
                    "group by tagvalue, userid) as A " +
                    " inner join " +
                    "(select distinct serverid, userid from totalusercreate where dt = '" + dt + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') as B " +
                    "on A.userid = B.userid " +
                    " group by hour, b.serverid, A.tagvalue");

            // Rows become hour, server id, tag value and count; the hour is read from the
            // 13-character logtime prefix.
            List<UserResultObj> resultObjList = RealTimeComputeUtil.getByHourById(resultSet, dt);
            // The timezone value is written into the statement text; the day, hour, server, tag
            // and count are bound per row.
            String mysqlSql = "insert into realtime_new_user_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user) values (?," + timezone + ",?,?,'0','0',?,?)";
            mysqlStatement = getMysqlStatement(mysqlSql);
            // Queued ahead of the inserts in one batch, so a rerun replaces the day's
            // server-level rows for this timezone rather than adding to them.
            String deleteCurrentDay = "delete from realtime_new_user_tag_by_hour where day = '" + dt + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0' ";
            mysqlStatement.addBatch(deleteCurrentDay);
            // This single day value is bound as the first parameter of every insert.
            Timestamp timestampDt = new Timestamp(DateUtil.getDay(dt).getTime());
            for (UserResultObj userResultObj : resultObjList) {
                Integer hour = userResultObj.getHour();
                String serverid = userResultObj.getId();
                String tagValue = userResultObj.getTagvalue();
                Integer newUser = userResultObj.getRes();
                mysqlStatement.setTimestamp(1, timestampDt);
                // Stored as the integer hour from the converted item.
                mysqlStatement.setInt(2, hour);
                mysqlStatement.setString(3, serverid);
                mysqlStatement.setString(4, tagValue);
                mysqlStatement.setInt(5, newUser);
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Commits only after the whole batch has run; on failure the exception propagates and
            // the finally block closes the resources.
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, statement, resultSet);
        }
    }


    public static void main(String[] args) throws Exception {
        // The job runs only for exactly three arguments with a first one that DateUtil.getDay can
        // read.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            UserRealTimeNewUserByHour sql = new UserRealTimeNewUserByHour();
            sql.selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }
}
