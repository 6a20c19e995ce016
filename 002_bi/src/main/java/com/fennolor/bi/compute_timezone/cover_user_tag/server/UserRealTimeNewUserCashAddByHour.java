/*
 * Computes, for one day and one time zone, how much cash was added in each local hour by users
 * listed in tagtotalusercreate for that day, split by server and tag value, and stores the totals
 * in MySQL. The one worker method queries the big-data store, turns the rows into UserResultObj
 * values with RealTimeComputeUtil.getByHourById, then sends a delete of that day's server rows and
 * one insert per result in a single batch before committing. main is a command-line entry that
 * passes day, game key and time zone straight through.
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
 * 新增用户充值总额标签统计 按小时
 */
public class UserRealTimeNewUserCashAddByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String gameKey, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, gameKey, timezone);
        // Both parses only validate and discard their results: a day not in ISO yyyy-MM-dd form or
        // a non-integer time zone throws here, before any connection is opened or the values are
        // placed into SQL text.
        LocalDate.parse(dt);
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        // Offsets -1 and +1 give the days on either side of dt; the query limits addcash to dt
        // values in that three-day span, and the eventtime bounds below pick out the exact local
        // day.
        String lastDay = DateUtil.getFewDaysAgoString(dt, -1);
        String nextDay = DateUtil.getFewDaysAgoString(dt, 1);
        //当天在该时区下的时间戳范围，用于过滤充值事件时间
        long startTimestamp = TimeUtil.strToTimestamp(dt + " 00:00:00", timezone);
        long endTimestamp = TimeUtil.strToTimestamp(dt + " 23:59:59", timezone);
        try {
            // The game key picks the big-data statement; the log line above labels it statementId.
            statement = getBigDataStatement(gameKey);
            // Sums cashadd per local hour, server and tag for users created on this day; the
            // hour key is the first 13 characters of the shifted time.
            resultSet = statement.executeQuery("select " +
                    "substring(cast(hours_add(from_unixtime(ac.eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String),1,13) as hour," +
                    "uc.serverid, " +
                    "uc.tagvalue, " +
                    "sum(ac.cashadd) " +
                    "from addcash as ac, " +
                    "(select distinct userid, serverid, tagvalue from tagtotalusercreate where dt = '" + dt + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') as uc " +
                    "where ac.userid = uc.userid and ac.dt >= '" + lastDay + "' and ac.dt <= '" + nextDay + "' and ac.eventtime >= " + startTimestamp + " and ac.eventtime <= " + endTimestamp + " " +
                    "group by hour, uc.serverid, uc.tagvalue");

            // Each row gives hour, server id, tag value and the summed amount.
            List<UserResultObj> resultObjList = RealTimeComputeUtil.getByHourById(resultSet, dt);
            // The time zone is written into the SQL text, and channel and platform are fixed at
            // '0', so only five values are bound per row: day, hour, server id, tag value and
            // amount.
            String mysqlSql = "insert into realtime_new_user_cashadd_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values (?," + timezone + ",?,?,'0','0',?,?)";
            mysqlStatement = getMysqlStatement(mysqlSql);
            // Queued before the inserts in the same batch, so a rerun replaces rather than
            // duplicates this day's server rows.
            String deleteCurrentDay = "delete from realtime_new_user_cashadd_tag_by_hour where day = '" + dt + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0' ";
            mysqlStatement.addBatch(deleteCurrentDay);
            // The same day timestamp is bound on every row, so all rows of one run share one day
            // value.
            Timestamp timestampDt = new Timestamp(DateUtil.getDay(dt).getTime());
            for (UserResultObj userResultObj : resultObjList) {
                Integer hour = userResultObj.getHour();
                String serverid = userResultObj.getId();
                String tagValue = userResultObj.getTagvalue();
                // The summed cashadd is read back and bound as an int.
                Integer newUserCashAdd = userResultObj.getRes();
                mysqlStatement.setTimestamp(1, timestampDt);
                mysqlStatement.setInt(2, hour);
                mysqlStatement.setString(3, serverid);
                mysqlStatement.setString(4, tagValue);
                mysqlStatement.setInt(5, newUserCashAdd);
                mysqlStatement.addBatch();
            }
            // The delete runs first in the batch, then every insert; nothing is visible to other
            // readers until the commit on the next line.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Every resource is handed over here, including ones still null when an earlier step
            // threw.
            closeAllConnection(mysqlStatement, statement, resultSet);
        }
    }


    /**
     * Runs only with exactly three arguments and a first argument DateUtil.getDay accepts; any
     * other input does nothing and reports nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            UserRealTimeNewUserCashAddByHour sql = new UserRealTimeNewUserCashAddByHour();
            sql.selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }
}
