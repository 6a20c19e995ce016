/*
 * Counts, for one day and timezone, how many distinct users were first active in each five-minute
 * slot, and writes the counts to realtime_dau. dayuseractive is filtered by dt and timezone, and
 * users listed as testers can be dropped. Each user's earliest logtime is bucketed into a
 * five-minute slot and counted. The inherited ifornot_spark flag chooses whether the counts are
 * split by the tagvalue column of dayuseractive. Results replace the day's totals rows in one
 * batch, which is then committed.
 */
package com.fennolor.bi.computev3.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDau extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dateStr, String connName, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dateStr, connName, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statementMysql = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            String delTester = "";
            String delTesterWhere = "";
            // The null check comes first, so an unset remove_userid skips the exclusion instead of
            // throwing on equals. Any value other than "true" also skips it.
            if (remove_userid != null) {
                if (remove_userid.equals("true")) {
                    // The left join to remove_userid_kudu with usertype 1, plus the is-null
                    // condition, drops listed users inside the inner query, before the minimum
                    // logtime is taken.
                    delTester = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
                    delTesterWhere = " and c.userid is null ";
                }
            }
            statement = getBigDataStatement(connName);
            if (ifornot_spark.equals("1")) {
                // Grouping by user and tagvalue before bucketing places each user in the slot of
                // their first activity under each tag they carry.
                resultSet = statement.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, tagvalue, count(distinct a.userid) from (select min(a.logtime) as logtime, a.userid, a.tagvalue from dayuseractive a" + delTester + " where a.dt = '" + dateStr + "' and a.timezone = " + timeZone + delTesterWhere + " group by a.userid, a.tagvalue) a group by fiveMinute,tagvalue");

                statementMysql = getMysqlStatement("insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?," + timeZone + ",?,0,0,0,?,?)");
                // Only rows with zero serverid, channelid and platformid for this day and timezone
                // are cleared, and that happens before the inserts in the same batch.
                statementMysql.addBatch("delete from realtime_dau where day = '" + dateStr + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid = 0");
                Timestamp ts = new Timestamp(DateUtil.getDay(dateStr).getTime());
                while (resultSet.next()) {
                    statementMysql.setTimestamp(1, ts);

                    // The slot string is trimmed to HH:mm, for example 00:00:00 becomes 00:00. A
                    // null slot would throw here.
                    statementMysql.setString(2, resultSet.getString(1).substring(11, 16));

                    statementMysql.setString(3, resultSet.getString(2));

                    statementMysql.setInt(4, resultSet.getInt(3));
                    statementMysql.addBatch();
                }
                statementMysql.executeBatch();
                statementMysql.getConnection().commit();
            } else {
                // This untagged query keeps one row per user, so every counted user falls into
                // exactly one slot.
                resultSet = statement.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, count(distinct a.userid) from (select min(a.logtime) as logtime, a.userid from dayuseractive a " + delTester + " where a.dt = '" + dateStr + "' and a.timezone = " + timeZone + delTesterWhere + " group by a.userid) a group by fiveMinute");

                statementMysql = getMysqlStatement("insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,dau) values (?," + timeZone + ",?,0,0,0,?)");
                statementMysql.addBatch("delete from realtime_dau where day = '" + dateStr + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid = 0");
                Timestamp ts = new Timestamp(DateUtil.getDay(dateStr).getTime());
                while (resultSet.next()) {
                    statementMysql.setTimestamp(1, ts);

                    statementMysql.setString(2, resultSet.getString(1).substring(11, 16));

                    statementMysql.setInt(3, resultSet.getInt(2));
                    statementMysql.addBatch();
                }
                statementMysql.executeBatch();
                statementMysql.getConnection().commit();
            }


            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // The finally block releases both sides through closeAllConnection even if the query,
            // the batch or the commit fails.
            closeAllConnection(statementMysql, statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // main runs the job only for exactly three arguments and a date that DateUtil.getDay
        // accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String cls = args[0];//日期
            String key = args[1];//大数据的key
            String timezone = args[2];//时区
            new RealTimeDau().selectAndInsertMysql(cls, key, timezone);
        }
    }
}
