/*
 * Counts, for each server on one local day, the total number of logins and the number of distinct
 * users who logged in, plus their average. The big-data login table is queried once, and the
 * grouped rows are written to da_logintimes as server-level rows for the given timezone. The write
 * is one batch: it first deletes the day's existing server rows, then inserts the new ones.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.NumberUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 区服登录次数
 */
public class DaLoginTimes extends SQLBase {
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigdataConId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                day, bigdataConId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysql = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet = null;
        // The day's start and end in the given timezone; these bounds, not the dt partition,
        // decide which logins belong to the day.
        long start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        // The dt range spans the partitions one day either side, so partitions that may hold
        // events of this local day are read; the eventtime bounds then keep only the day itself.
        String startDt = DateUtil.getFewDaysAgoString(day, -1);
        String endDt = DateUtil.getFewDaysAgoString(day, 1) ;
        try {
            //获取大数据连接
            bigDataStatement = getBigDataStatement(bigdataConId);
            // count(userid) counts every login row, while count(distinct userid) counts users; the
            // table has no timezone filter, so the timezone applies only through the eventtime
            // bounds.
            String sql = "select serverid,count(userid), count(distinct userid) from userlogin where dt >= '" + startDt + "' "
                    + "and dt<='" + endDt  + "' and eventtime >= " + start + " "
                    + "and eventtime <= " + end + " group by serverid order by serverid";

            bigDataResultSet = bigDataStatement.executeQuery(sql);
            //获取mysql连接
            insertMysql = getMysqlStatement("insert into da_logintimes (day,timezone,serverid,totaltimes,usernums,averagetimes) "
                    + "values (?," + timezone + ",?,?,?,?)");
            // Queued before the inserts so a rerun for the same day and timezone replaces the
            // server rows; rows with serverid '0' are left alone.
            insertMysql.addBatch("delete from da_logintimes where day = '" + day + "'"
                    + " and serverid != '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"");
            Timestamp daytime = new Timestamp(DateUtil.getDay(day).getTime());
            while (bigDataResultSet.next()) {
                insertMysql.setTimestamp(1, daytime);
                insertMysql.setLong(2, bigDataResultSet.getLong(1));
                insertMysql.setLong(3, bigDataResultSet.getLong(2));
                insertMysql.setInt(4, bigDataResultSet.getInt(3));
                // Average logins per user, e.g. 300 logins by 120 users gives 2.5; the rounding
                // helper is applied to the total before it is divided by the user count.
                insertMysql.setDouble(5, NumberUtil.doubleKeepTwoNumber(1.0 * bigDataResultSet.getLong(2)) / bigDataResultSet.getInt(3));
                insertMysql.addBatch();
            }
            insertMysql.executeBatch();
            insertMysql.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertMysql, bigDataStatement, bigDataResultSet);
        }
    }

    /**
     * Runs only with three arguments and a day DateUtil can parse.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            Date day = DateUtil.getDay(args[0]);
            if (null != day) {
                DaLoginTimes loginTimes = new DaLoginTimes();
                loginTimes.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
