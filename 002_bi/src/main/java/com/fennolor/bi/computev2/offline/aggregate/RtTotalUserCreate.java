/*
 * Rebuilds one day's partition of the big-data table rt_totalusercreate, which holds users per
 * server with platform, channel and first log time, and then copies that partition into MySQL. The
 * steps must run in this order: the partition is overwritten with the rows kept under dt
 * 1970-01-01, users first seen today are appended, listed users are optionally filtered out, and
 * only then is the partition read back. Because the first step overwrites, a rerun for the same
 * day starts from the seed again instead of appending twice. MySQL rows for the day and timezone
 * are deleted before being reinserted.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtTotalUserCreate extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String today, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", today, statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();

        Statement statement = null;
        PreparedStatement mysqlInsertStmt = null;
        ResultSet resultSet = null;
        try {
            statement = getBigDataStatement(statementId);

            // seed the day's partition with the users kept under the 1970-01-01 partition
            statement.execute("insert overwrite table rt_totalusercreate partition (dt='" + today + "',timezone=" + timezone + ") " +
                    "select null,serverid,platform,channel,userid,logtime from rt_totalusercreate where dt = '1970-01-01' and timezone = " + timezone);

            // Finds today's new users. The window functions give each user the platform and
            // channel of their earliest row in dayuseractive for the day. Grouping with
            // min(logtime) then yields one row per user and server. The left join against
            // partitions from mOpenDate up to, but not including, today keeps only the userid and
            // serverid pairs with no earlier row (b.userid is null). For example, a user seen on
            // server 3 last week but on server 4 today is added only for server 4.
            statement.execute( "insert into table rt_totalusercreate partition(dt='" + today + "',timezone=" + timezone + ") " +
                    "select null,a.serverid,a.platform,a.channel,a.userid,a.logtime from (" +
                    "select serverid, platform, channel, userid, min(logtime) as logtime from " +
                    "(select serverid, userid, logtime, first_value(platform) over (partition by userid order by logtime) as platform," +
                    "first_value(channel) over (partition by userid order by logtime) as channel " +
                    "from dayuseractive where dt = '" + today + "' and timezone = " + timezone + " ) as A group by serverid,platform,channel,userid)a left join " +
                    "rt_totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.dt >= '" + mOpenDate + "' and b.dt < '" + today + "' and b.timezone = " + timezone + " where b.userid is null ");


            // Runs only when remove_userid is exactly "true". It rewrites the same partition,
            // dropping every userid that appears in remove_userid_kudu with usertype 1 since
            // mOpenDate, and keeps each row's createday as it stands.
            if (remove_userid != null && remove_userid.equals("true")) {
                statement.execute("insert overwrite table rt_totalusercreate partition (dt = '" + today + "', timezone = " + timezone + ") " +
                        "select a.createday, a.serverid, a.platform, a.channel, a.userid, a.logtime from (select createday, serverid, platform, channel, userid, logtime " +
                        "from rt_totalusercreate where dt = '" + today + "' and timezone=" + timezone + ")a  left join (select distinct userid from remove_userid_kudu where dt >= " +
                        "'" + mOpenDate + "' and usertype = 1)b on a.userid = b.userid where b.userid is null");
            }
            // The partition column dt is read as the first field and is stored as createday in
            // MySQL.
            resultSet = statement
                    .executeQuery("select dt,serverid,platform,channel,userid,logtime from rt_totalusercreate where dt = '" + today + "' and timezone = " + timezone);
            mysqlInsertStmt = getMysqlStatement("insert into totalusercreate (createday,timezone,serverid,platform,channel,userid,logtime)"
                    + " values (?," + timezone + ",?,?,?,?,?)");
            // Clears the MySQL rows for this day and timezone first, so that the batch below
            // replaces the day's data instead of adding to it.
            mysqlInsertStmt.execute("delete from totalusercreate where createday = '" + today + "' and timezone = " + timezone);
            while (resultSet.next()) {
                mysqlInsertStmt.setString(1, resultSet.getString(1));
                mysqlInsertStmt.setInt(2, resultSet.getInt(2));
                mysqlInsertStmt.setInt(3, resultSet.getInt(3));
                mysqlInsertStmt.setString(4, resultSet.getString(4));
                mysqlInsertStmt.setString(5, resultSet.getString(5));
                mysqlInsertStmt.setString(6, resultSet.getString(6));
                mysqlInsertStmt.addBatch();
            }
            // The batch is sent and then committed on the insert statement's own connection.
            mysqlInsertStmt.executeBatch();
            mysqlInsertStmt.getConnection().commit();

            // The per-server copy is written only when realtime_compute_byHour is "true". It
            // reuses the open big-data statement and leaves out platform and channel.
            if ("true".equals(realtime_compute_byHour)) {
                resultSet = statement
                        .executeQuery("select dt,serverid,userid,logtime from rt_totalusercreate where dt = '" + today + "' and timezone = " + timezone);
                mysqlInsertStmt = getMysqlStatement("insert into totalusercreate_server (createday,timezone,serverid,userid,logtime)"
                        + " values (?," + timezone + ",?,?,?)");
                // The delete is added as the first batch entry, so executeBatch clears the day's
                // rows before the inserts run.
                mysqlInsertStmt.addBatch("delete from totalusercreate_server where createday = '" + today + "' and timezone = " + timezone);
                while (resultSet.next()) {
                    mysqlInsertStmt.setString(1, resultSet.getString(1));
                    mysqlInsertStmt.setInt(2, resultSet.getInt(2));
                    mysqlInsertStmt.setString(3, resultSet.getString(3));
                    mysqlInsertStmt.setString(4, resultSet.getString(4));
                    mysqlInsertStmt.addBatch();
                }
                mysqlInsertStmt.executeBatch();
                mysqlInsertStmt.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlInsertStmt, statement, resultSet);
        }
    }

    /**
     * Expects exactly three arguments: a day that DateUtil.getDay can parse, a statement id and a
     * timezone. With any other input it does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RtTotalUserCreate sqlBase = new RtTotalUserCreate();
            sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
