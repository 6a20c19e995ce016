/*
 * Counts, per five-minute slot of day and per channel other than '0', the user accounts making
 * their first top-up of the day in addcash. It then replaces the matching rows of
 * realtime_addcash_user for that day and timezone. is_multi_timezone picks between an eventtime
 * window shifted by timezone and a plain logtime partition. ifornot_spark picks whether counts are
 * also split by tagvalue from the tag table. Each result row becomes one insert in a batch that
 * starts with the delete and ends in a single commit.
 */
package com.fennolor.bi.computev2.cover.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Throws NumberFormatException for a non-integer timezone, which is later concatenated
        // unquoted into the SQL.
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement insertMysql = null;
        Statement bigDataStatement = null;
        //hive查询结果
        ResultSet bigDataResultSet = null;
        try {
            String timeField = "";
            String fiveMinuteStr = "";
            String whereClause = "";
            if (is_multi_timezone.equals("true")) {
                // Partition range spans the day before through the day after; the eventtime bounds
                // computed next make the exact cut to the local day.
                String dtStart = DateUtil.getFewDaysAgoString(day, -1);
                String dtEnd = DateUtil.getFewDaysAgoString(day, 1);
                long timestampStart = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long timestampEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timeField = " eventtime ";
                // floor(eventtime/300)*300 rounds down to the slot start, e.g. 1000 becomes 900,
                // and hours_add shifts the formatted time by timezone hours.
                fiveMinuteStr = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timezone + ") as fiveMinute ";
                whereClause = " a.dt >= '" + dtStart + "' and a.dt <= '" + dtEnd + "' and a.eventtime >= " + timestampStart + " and a.eventtime <= " + timestampEnd + " ";
            } else {
                timeField = " logtime ";
                fiveMinuteStr = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
                whereClause = " a.dt = '" + day + "' ";
            }

            //按五分钟统计首次充值账号数
            bigDataStatement = this.getBigDataStatement(statementId);
            if (ifornot_spark.equals("1")) {
                // Takes the earliest top-up per user, channel and tag, then counts distinct users
                // per slot; users with no tag row dated from mOpenDate to day drop out of the
                // inner join.
                bigDataResultSet = bigDataStatement.executeQuery("select " + fiveMinuteStr + ", channel, " +
                        "tagvalue, count(distinct a.userid) from  (select min(" + timeField + ") as "+timeField+", channel, b.tagvalue, userid " +
                        "from addcash a inner join tag b on a.userid = b.id where " + whereClause + " and a.channel != '0' and b.dt >= '"+mOpenDate+"' and b.dt <= '"+day+"'  group by channel, b.tagvalue, userid) " +
                        "a group by fiveMinute, channel, tagvalue");

                insertMysql = this.getMysqlStatement("insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) " +
                        "values (?," + timezone + ",?,'0',?,'0',?,?)");
                // Delete key matches the inserted rows: this day and timezone, serverid and
                // platformid '0', and any channel but '0', which the query also excludes.
                insertMysql.addBatch("delete from realtime_addcash_user where day = '" + day + "' and timezone = "+ timezone + " and serverid = '0' and platformid = '0' and channelid != '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (bigDataResultSet.next()) {
                    insertMysql.setTimestamp(1, timestamp);
                    // Characters 11 to 15 of the slot value are HH:mm, e.g. 09:05:00 is stored as
                    // 09:05.
                    insertMysql.setString(2, bigDataResultSet.getString(1).substring(11, 16));
                    insertMysql.setString(3, bigDataResultSet.getString(2));
                    insertMysql.setString(4, bigDataResultSet.getString(3));
                    insertMysql.setInt(5, bigDataResultSet.getInt(4));
                    insertMysql.addBatch();
                }
                insertMysql.executeBatch();
                insertMysql.getConnection().commit();
            } else {
                // Untagged form: earliest top-up per channel and user, then distinct users per
                // slot and channel.
                bigDataResultSet = bigDataStatement.executeQuery("select " + fiveMinuteStr + ", channel, count(distinct a.userid) from  (select min("+timeField+") as "+timeField+", channel, userid " +
                        "from addcash a where " + whereClause + " and a.channel != '0' group by channel,userid) a group by fiveMinute,channel");
                insertMysql = this.getMysqlStatement("insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,addcash_user) " +
                        "values (?," + timezone + ",?,'0',?,'0',?)");
                insertMysql.addBatch("delete from realtime_addcash_user where day = '" + day + "' and timezone = "+ timezone + " and serverid = '0' and platformid = '0' and channelid != '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (bigDataResultSet.next()) {
                    insertMysql.setTimestamp(1, timestamp);
                    insertMysql.setString(2, bigDataResultSet.getString(1).substring(11, 16));
                    insertMysql.setString(3, bigDataResultSet.getString(2));
                    insertMysql.setInt(4, bigDataResultSet.getInt(3));
                    insertMysql.addBatch();
                }
                insertMysql.executeBatch();
                // The commit follows the whole batch; if any statement fails it is skipped and the
                // finally block still closes everything.
                insertMysql.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            this.closeAllConnection(insertMysql, bigDataStatement, bigDataResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a day that DateUtil.getDay parses to a
        // non-null date.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeAddCashUser realTimeAddCashUser = new RealTimeAddCashUser();
            realTimeAddCashUser.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
