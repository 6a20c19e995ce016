/*
 * Counts new accounts per five-minute slot and platform for one day and timezone, and rewrites the
 * platform rows of realtime_new_user. When ifornot_spark is "1", a user's slot comes from their
 * first activity in tagdayuseractive and the count is split by tagvalue; only users also found as
 * new in totalusercreate are kept. In the other branch the slot comes straight from the logtime in
 * totalusercreate. Both branches queue the delete ahead of the inserts on one prepared statement,
 * execute the batch and commit once.
 */
package com.fennolor.bi.compute_timezone.cover.platform;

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

/**
 * 计算客户端每5分钟的新增账号
 *
 */
public class RealTimeNewUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The offset is spliced into the SQL text, so it is reduced to a plain number first.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
        TimeUtil time = new TimeUtil();
        PreparedStatement statement = null;
        Statement bdStatement = null;
        ResultSet bdResultSet = null;

        DateUtil.getFewDaysAgoString(day, -1);
        try {
            bdStatement = getBigDataStatement(statementId);
            //查询出的结果要按照5分钟统计
            if (ifornot_spark.equals("1")) {

                // Subquery a takes each user's earliest logtime per tagvalue, so a user lands in
                // one slot per tagvalue. The inner join with the day's distinct new users drops
                // anyone not created that day, and platform is taken from totalusercreate. A user
                // created under two platforms matches twice and is counted under each.
                bdResultSet = bdStatement.executeQuery(
                    "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, " +
                            "b.platform, a.tagvalue, count(distinct a.userid) as nums from " +
                            "(select min(logtime) logtime, tagvalue, userid from tagdayuseractive " +
                            "where dt = '" + day + "' and timezone = " + timezone + " group by tagvalue, userid) as a " +
                            "inner join " +
                            "(select distinct platform, userid from totalusercreate where dt = '" + day + "' and timezone = " + timezone + " " +
                            "and platform != 0 and serverid = 0 and channel = '0') as b " +
                            "on a.userid =b.userid group by fiveMinute, a.tagvalue, b.platform"
                );

                // tagvalue is bound as a string in position 4, before the count in position 5.
                statement = getMysqlStatement("insert into realtime_new_user (day,timezone,time,serverid,channelid,platformid,tagvalue,new_user) values (?," + timezone + ",?,'0','0',?,?,?)");
                // Queued first in the batch, so the old platform rows for this day and timezone
                // are gone before the new rows land.
                statement.addBatch("delete from realtime_new_user where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (bdResultSet.next()) {
                    statement.setTimestamp(1, timestamp);
                    // 'HH:mm' of the slot start, e.g. 21:40:00 gives 21:40.
                    statement.setString(2, bdResultSet.getString(1).substring(11, 16));
                    statement.setString(3, bdResultSet.getString(2));
                    statement.setString(4, bdResultSet.getString(3));
                    statement.setInt(5, bdResultSet.getInt(4));
                    statement.addBatch();
                }
                statement.executeBatch();
                statement.getConnection().commit();
            } else {
                // Without the tag split, each totalusercreate row is bucketed by its own logtime.
                // count(distinct userid) keeps a user who appears twice in one slot from being
                // counted twice.
                bdResultSet = bdStatement.executeQuery(
                        "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, " +
                                "platform, count(distinct userid) from totalusercreate " +
                                "where dt = '" + day + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0' " +
                                "group by fiveMinute, platform"
                );

                statement = getMysqlStatement("insert into realtime_new_user (day,timezone,time,serverid,channelid,platformid,new_user) values (?," + timezone + ",?,'0','0',?,?)");
                // Same delete-then-insert order as the tag branch, but against the column list
                // without tagvalue.
                statement.addBatch("delete from realtime_new_user where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (bdResultSet.next()) {
                    statement.setTimestamp(1, timestamp);
                    statement.setString(2, bdResultSet.getString(1).substring(11, 16));
                    statement.setString(3, bdResultSet.getString(2));
                    statement.setInt(4, bdResultSet.getInt(3));
                    statement.addBatch();
                }
                statement.executeBatch();
                statement.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(statement, bdStatement, bdResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Requires exactly three arguments and a day that DateUtil.getDay can parse.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            // 检查参数，错误就return。
            return;
        }

        new RealTimeNewUser().selectAndInsertMysql(args[0], args[1], args[2]);

    }
}
