/*
 * Counts, per hour and server, the users who were created on the given day and also made their
 * first cash addition that same local day. It then replaces that day's per-server rows in the
 * MySQL table realtime_new_user_addcash_user_by_hour. The day's bounds come from the timezone
 * offset, the counts come from a query on the big-data connection, and the rows are written as one
 * JDBC batch that starts with a delete. The ifornot_spark flag from SQLBase picks between a query
 * that also splits by tagvalue and one whose rows are first folded into a map by
 * RealTimeComputeUtil.
 */
package com.fennolor.bi.compute_timezone.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算客户端按小时统计的新增充值玩家数
 *
 */
public class RealTimeNewUserAddCashUserByHour extends SQLBase {

    /**
     * The logger name "calculate" is the same one each class in this package writes to.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Expects day in a form DateUtil.getDay accepts, statementId naming the big-data statement,
     * and a timezone offset in hours. A non-numeric offset makes the BigDecimal constructor throw
     * before any connection is opened. Rows whose serverid is '0' are never deleted or written
     * here.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The offset is spliced into the SQL text, so it is reduced to a plain number first.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
        // Started here so the closing log line reports how long the whole run took.
        TimeUtil time = new TimeUtil();
        PreparedStatement statement = null;
        Statement bdStatement = null;
        ResultSet bdResultSet = null;

        // addcash has no timezone column: the local day is taken from eventtime, with the dt
        // partitions of the day before and after scanned too.
        String lastDay = DateUtil.getFewDaysAgoString(day, -1);
        // Passing -1 and 1 gives the previous and next day, which bound the dt partition range.
        String nextDay = DateUtil.getFewDaysAgoString(day, 1);
        // Both bounds mark the start and end of the day in the given offset and are compared
        // directly against eventtime in SQL. Taking min over "yyyy-MM-dd HH:mm:ss" strings picks
        // the earliest time, because that fixed-width format sorts in time order.
        long startTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            bdStatement = getBigDataStatement(statementId);

            // 查询当前天最早第一次生成订单的用户，然后group by server
            // 筛选条件：新的充值用户在当前的渠道被创建，即新增用户和新增充值用户一样
            if (ifornot_spark.equals("1")) {

                // A user counts in the hour of their first addcash that day, and only when they
                // were also created that day at platform 0, non-zero serverid and channel '0'.
                bdResultSet = bdStatement.executeQuery(
                        "select substring(ac.logtime,12,2), uc.serverid, uc.tagvalue, count(distinct uc.userid) from " +
                                "(select userid,min(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as logtime from addcash " +
                                "where dt >= '" + lastDay + "' and dt <= '" + nextDay + "' and eventtime >= " + startTimestamp + " and eventtime <= " + endTimestamp + " group by userid) as ac " +
                                "inner join (select distinct serverid, tagvalue, userid from tagtotalusercreate where dt = '" + day + "' and timezone = " + timezone + " " +
                                "and platform = 0 and serverid != 0 and channel = '0') as uc " +
                                "on ac.userid = uc.userid group by substring(ac.logtime,12,2), uc.serverid, uc.tagvalue"
                );

                // 信息分块批量插入数据库
                statement = getMysqlStatement("insert into realtime_new_user_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_addcash_user) values (?," + timezone + ",?,?,'0','0',?,?)");
                // The queued delete clears all hours for the day's server rows before
                // reinserting, so reruns stay idempotent.
                statement.addBatch("delete from realtime_new_user_addcash_user_by_hour where day = '" + day + "' and timezone = " + timezone + " and serverid != '0' and channelid = '0' and platformid = '0'");
                // Every row carries the day at midnight as a Timestamp, the same value for all
                // hours; the hour has its own column.
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                // Column 1 is characters 12-13 of the local time, so an hour field of 07 is bound
                // as 7. Columns 2 to 4 give serverid, tagvalue and the distinct user count.
                while (bdResultSet.next()) {
                    statement.setTimestamp(1, timestamp);
                    statement.setInt(2, bdResultSet.getInt(1));
                    statement.setString(3, bdResultSet.getString(2));
                    statement.setString(4, bdResultSet.getString(3));
                    statement.setInt(5, bdResultSet.getInt(4));
                    statement.addBatch();
                }
                // The queued delete runs first in the batch, then each insert, and the commit on
                // the statement's connection follows. An exception from either reaches the caller
                // after the finally block has closed the resources.
                statement.executeBatch();
                statement.getConnection().commit();

            } else {

                // Here the key is "yyyy-MM-dd HH", 13 characters, which RealTimeComputeUtil turns
                // into hour and server keys.
                bdResultSet = bdStatement.executeQuery(
                        "select substring(ac.logtime,1,13), uc.serverid, count(distinct uc.userid) from " +
                                "(select userid,min(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as logtime from addcash " +
                                "where dt >= '" + lastDay + "' and dt <= '" + nextDay + "' and eventtime >= " + startTimestamp + " and eventtime <= " + endTimestamp + " group by userid) as ac " +
                                "inner join (select distinct serverid, userid from totalusercreate where dt = '" + day + "' and timezone = " + timezone + " " +
                                "and platform = 0 and serverid != 0 and channel = '0') as uc " +
                                "on ac.userid = uc.userid group by substring(ac.logtime,1,13), uc.serverid"
                );

                // The map is keyed by hour and server id, so each pair yields exactly one
                // inserted row.
                Map<HourAndIdBean, Integer> newUserAddCashUserMap = RealTimeComputeUtil.getNewUserAddcashUserMapByHour(bdResultSet, day);

                // 信息分块批量插入数据库
                statement = getMysqlStatement("insert into realtime_new_user_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,new_user_addcash_user) values (?," + timezone + ",?,?,'0','0',?)");
                // The same delete as in the other branch, so both branches clear exactly the same
                // rows.
                statement.addBatch("delete from realtime_new_user_addcash_user_by_hour where day = '" + day + "' and timezone = " + timezone + " and serverid != '0' and channelid = '0' and platformid = '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                // Each map entry yields one insert; the bean supplies the hour as an int and the
                // server id as a string.
                for (Map.Entry<HourAndIdBean, Integer> E : newUserAddCashUserMap.entrySet()) {
                    HourAndIdBean hi = E.getKey();
                    Integer newUserAddCashUser = E.getValue();
                    statement.setTimestamp(1, timestamp);
                    statement.setInt(2, hi.getHour());
                    statement.setString(3, hi.getId());
                    statement.setInt(4, newUserAddCashUser);
                    statement.addBatch();
                }
                statement.executeBatch();
                statement.getConnection().commit();

            }
            // Reached only when the batch and commit succeed, so a failed run logs just its start
            // line.
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            // Runs on success and on failure alike, closing the insert statement, the big-data
            // statement and its result set.
            closeAllConnection(statement, bdStatement, bdResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Arguments are day, statementId and timezone. A wrong count, or a day DateUtil cannot
        // parse, ends the run silently with nothing written.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            // 检查参数，错误就return。
            return;
        }

        new RealTimeNewUserAddCashUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);

    }

}
