/*
 * Computes each server's average online time for one local day from logout records. It sums
 * playtime and counts distinct users per server. The rows are written to da_playtime, and in the
 * same batch the day's existing server-level rows for the timezone are deleted first. The day's
 * boundaries come from the timezone, and the dt partitions are read one day either side so those
 * bounds can take effect.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 区服每日平均在线时长
 */
public class DaPlaytime extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId,String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysql = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet = null;
        // Partition range one day either side of the target day; the eventtime bounds below cut it
        // back to the local day.
        String startDt = DateUtil.getFewDaysAgoString(day, -1);
        String endDt = DateUtil.getFewDaysAgoString(day, 1) ;
        // Local start and end of the day in the given timezone, compared against eventtime in the
        // query.
        long start = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
        long end = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
        try {
            //获取大数据连接
            bigDataStatement = getBigDataStatement(statementId);
            //查询各区服总在线时长和人数
            bigDataResultSet = bigDataStatement.executeQuery("select serverid,sum(playtime),count(distinct userid) from userlogout where "
                    + "dt >= '" + startDt + "' and dt<='" + endDt + "' and eventtime >= " + start + " "
                    + "and eventtime <= " + end + " group by serverid order by serverid");

            //获取mysql连接
            insertMysql = getMysqlStatement("insert into da_playtime (day,timezone,serverid,sumplaytime,useridnum,da_playtime) values "
                    + "(?,"+timezone+",?,?,?,?)");
            // Queued before the inserts so rerunning the day replaces its server rows instead of
            // duplicating them.
            insertMysql.addBatch("delete from da_playtime where day = '" + day + "' and channelid = '0' and platformid = '0' "
                    + "and serverid != '0' and timezone="+timezone+"");
            // Midnight of the day as the row date.
            Timestamp daytime = new Timestamp(DateUtil.getDay(day).getTime());
            while (bigDataResultSet.next()) {
                insertMysql.setTimestamp(1, daytime);
                insertMysql.setString(2, bigDataResultSet.getString(1));
                insertMysql.setLong(3, bigDataResultSet.getLong(2));
                insertMysql.setInt(4, bigDataResultSet.getInt(3));
                // Long division truncates, e.g. 7,250 total playtime over 100 users stores 72.
                insertMysql.setLong(5, bigDataResultSet.getLong(2) / bigDataResultSet.getInt(3));
                insertMysql.addBatch();
            }
            insertMysql.executeBatch();
            insertMysql.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
			closeAllConnection(insertMysql,bigDataStatement,bigDataResultSet);
        }
    }

    /**
     * Runs only with three arguments and a parseable day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            Date day = DateUtil.getDay(args[0]);
            if (null != day) {
                DaPlaytime daPlaytime = new DaPlaytime();
                daPlaytime.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
