/*
 * Counts, for one day, how many distinct users first become active on each client platform in
 * every five-minute slot. It then rewrites that day's platform-level rows of realtime_dau.
 * selectAndInsertMysql runs one big-data query and queues a delete ahead of one insert per result
 * row in a single batch, then commits it; main only checks the arguments.
 */
package com.fennolor.bi.compute.cover.platform;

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
 * 计算客户端每5分钟的DAU
 *
 */
public class RealTimeDau extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil time = new TimeUtil();
        PreparedStatement statement = null;
        Statement bdStatement = null;
        ResultSet bdResultSet = null;
        try {
            bdStatement = getBigDataStatement(statementId);

            //查询出的结果要按照5分钟统计

            if (ifornot_spark.equals("1")) {

                // Taking min(logtime) per platform, tag and user first puts each user in exactly
                // one slot per platform and tag, the one where they were first seen. The slot
                // counts therefore add up to the day's distinct users.
                // floor(unix_timestamp/300)*300 rounds down to a slot start, so 10:07:42 becomes
                // 10:05:00.
                bdResultSet = bdStatement.executeQuery(
                        "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, platform, tagvalue, count(distinct a.userid) from " +
                                " (select min(logtime) as logtime, platform, tagvalue, userid from tagdayuseractive where dt = '" + day + "' group by platform, userid, tagvalue) a " +
                                "group by fiveMinute, platform, tagvalue"
                );
                // serverid and channelid are fixed to '0' in the SQL, so only day, slot, platform,
                // tag and count are bound.
                statement = getMysqlStatement("insert into realtime_dau (day,time,serverid,channelid,platformid,tagvalue,dau) values (?,?,'0','0',?,?,?)");
                // Queued before any insert, this delete runs first in the batch, so re-running a
                // day replaces its rows instead of duplicating them. Rows with platformid '0', or
                // with a server or channel other than '0', are kept.
                statement.addBatch("delete from realtime_dau where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid != '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (bdResultSet.next()) {
                    statement.setTimestamp(1, timestamp);
                    // from_unixtime gives text like 'yyyy-MM-dd 10:05:00', and characters 11 to 15
                    // keep just '10:05'.
                    statement.setString(2, bdResultSet.getString(1).substring(11, 16));
                    statement.setString(3, bdResultSet.getString(2));
                    statement.setString(4, bdResultSet.getString(3));
                    statement.setInt(5, bdResultSet.getInt(4));
                    statement.addBatch();
                }
                statement.executeBatch();
                statement.getConnection().commit();
            } else {
                // Same slotting without the tag column: each user counts once per platform, in the
                // slot of their first log time.
                bdResultSet = bdStatement.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, platform, count(distinct a.userid) from " +
                                " (select min(logtime) as logtime, platform, userid from dayuseractive where dt = '" + day + "' group by platform,userid) a " +
                                "group by fiveMinute,platform"
                );
                statement = getMysqlStatement("insert into realtime_dau (day,time,serverid,channelid,platformid,dau) values (?,?,'0','0',?,?)");
                // Same delete as the tag branch, so either branch clears the rows the other wrote
                // for that day.
                statement.addBatch("delete from realtime_dau where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid != '0'");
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
        // Needs exactly two arguments, a day DateUtil.getDay can parse and the statement id, or it
        // returns without computing.
        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            //检查参数，错误就return。
            return;
        }
        new RealTimeDau().selectAndInsertMysql(args[0], args[1]);
    }
}
