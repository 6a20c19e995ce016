/*
 * Computes one day's peak concurrent online count over all servers, platforms and channels, and
 * stores it in the MySQL table pcu as a single row whose server, channel and platform ids are 0.
 * It reads the onlinenum table from the big-data store and groups events into 5-minute slots. It
 * takes each server/platform/channel's maximum in each slot, sums those maxima per slot, and keeps
 * the largest slot sum. The delete of that day's existing all-zero row for the timezone and the
 * new insert run in one batch under one commit, so a rerun replaces the value.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pcu extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String d, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", new Object[]{d, statementId, timezone});

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPreparedStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            String quantumStr;
            String whereSql;
            // Partitions are keyed by dt, so the multi-timezone branch scans the day before and
            // the day after and then cuts to the local day with eventtime bounds.
            if(is_multi_timezone.equals("true")){
                String beforeDate = DateUtil.getFewDaysAgoString(d, -1);
                String nextDate = DateUtil.getFewDaysAgoString(d, 1);
                long startTime = TimeUtil.strToTimestamp(d + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(d + " 23:59:59", timezone);

                // The 150 rounds to the nearest 300-second slot. For example, with timezone 0 an
                // event 450 s after midnight gives (450+150)/300 = 2.
                quantumStr = " floor((eventtime- unix_timestamp('" + d + "','yyyy-MM-dd')+" + timezone + "*3600+150)/300) as quantum ";
                whereSql = " dt >= '" + beforeDate + "' and dt <= '" + nextDate + "' and eventtime >= " + startTime +
                        " and eventtime <= "+ endTime + " ";
            }
            else{
                // Same rounding, taken from logtime, with only the dt partition of d scanned.
                quantumStr = " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('" + d + "', 'yyyy-MM-dd') + 150)/300) as quantum ";
                whereSql = " dt = '" + d + "' ";
            }

            statement = getBigDataStatement(statementId);
            // Inner level is the per-slot max for each server/platform/channel, middle is the sum
            // per slot, outer is the max over slots. quantum < 288 keeps the 24*12 slots of the
            // day; an offset of 86250 s rounds to slot 288 and is dropped.
            resultSet = statement.executeQuery("select max(nums) from (select quantum,sum(onlinenum) as nums from " +
                    "(select serverid,platform,channel,max(onlinenum) as onlinenum," + quantumStr + " from onlinenum where " +
                    whereSql + " group by serverid,platform,channel,quantum) as a where a.quantum < 288 group by quantum) a ");

            // The timezone is written into the SQL text as a literal, so only day and counts are
            // bound parameters.
            mysqlPreparedStatement = getMysqlStatement("insert into pcu (day,timezone,serverid,channelid,platformid,pcu) values (?," + timezone + ",?,?,?,?)");
            // Queued before the inserts so that executeBatch deletes first.
            mysqlPreparedStatement.addBatch("delete from pcu where day = '" + d + "' and timezone = " + timezone + " and serverid = 0 and channelid = 0 and platformid = 0");
            while(resultSet.next()) {
                mysqlPreparedStatement.setTimestamp(1, new Timestamp(DateUtil.getDay(d).getTime()));
                mysqlPreparedStatement.setInt(2, 0);
                mysqlPreparedStatement.setInt(3, 0);
                mysqlPreparedStatement.setInt(4, 0);
                // The aggregate returns one row. If the day has no data, max is SQL NULL, which
                // getInt reads as 0, so a 0 peak is stored.
                mysqlPreparedStatement.setInt(5, resultSet.getInt(1));
                mysqlPreparedStatement.addBatch();
            }

            mysqlPreparedStatement.executeBatch();
            mysqlPreparedStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPreparedStatement, statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments (day, statement id, timezone) and a non-null
        // DateUtil.getDay result for the day; otherwise it does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new Pcu().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
