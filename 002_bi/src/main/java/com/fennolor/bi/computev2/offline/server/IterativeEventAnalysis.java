/*
 * Computes, for one day and one timezone, how many step log entries and how many distinct devices
 * each server and step code has, limited to devices found in the total step report, and writes the
 * results into iterative_event_analysis. selectAndInsertMysql builds one big-data query per round
 * and turns each result row into a batched MySQL insert. A delete of the same endday and timezone
 * is queued ahead of those inserts, and the whole batch is executed and committed once at the end.
 * main only forwards day, statement id and timezone.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按服务器和步骤统计当日步骤日志的完成次数以及设备数
 */
public class IterativeEventAnalysis extends SQLBase {
    /**
     * Together with SeqNum this fixes how many start days are queried: the number of rounds is the
     * ceiling of MaxDayNums / SeqNum, and each round unions SeqNum queries. With both set to 1
     * there is a single query, at offset 0.
     */
    private static final int MaxDayNums = 1;
    private static final int SeqNum = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPs = null;
        Statement statement = null;
        ResultSet rs = null;

        String format = "yyyy-MM-dd HH:mm:ss";
        // dayNum (day shifted by +1) is the upper dt partition bound, and eventTimeMax (23:59:59
        // of day in the given timezone) is the upper eventtime bound. Every start day shares both
        // bounds.
        String dayNum = DateUtil.getFewDaysAgoString(day, SeqNum);
        long eventTimeMax = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try {
            statement = getBigDataStatement(statementId);
            mysqlPs = getMysqlStatement("insert into iterative_event_analysis (startday,endday,timezone,serverid,stepcode,finishnum,uuidnum) values (?," + "?," + timezone + ",?,?,?,?)");
            // Queued ahead of every insert, so rerunning for the same endday and timezone replaces
            // earlier non-zero-server rows instead of adding to them.
            mysqlPs.addBatch("delete from iterative_event_analysis where endday = '" + day + "' and serverid != 0 and timezone="+timezone+"");
            StringBuffer sql2;
            // Ceiling division. 1/1 is 1 with no remainder, so there is one round; with 7 and 3 it
            // would be 2, plus 1 for the remainder, giving 3 rounds.
            int l = MaxDayNums/SeqNum;
            if(MaxDayNums%SeqNum != 0) l++;
            for(int j=0; j<l; j++) {
                sql2 = new StringBuffer();
                for (int i = 0; i < SeqNum; i++) {
                    // The offset -(j*SeqNum + i) moves back one start day per query. In the
                    // current one-round, one-query setup it is 0.
                    String dayAgo = DateUtil.getFewDaysAgoString(day, -(j*SeqNum + i));
                    String eventsql = "";
                    // The dt range alone is used only when multi-timezone is off and time_zone is
                    // "20". Every other setting scans partitions from dayAgo shifted by -1 to day
                    // shifted by +1, and eventtime then cuts the exact span from 00:00:00 of
                    // dayAgo to 23:59:59 of day.
                    if(!is_multi_timezone.equals("true") && time_zone.equals("20")){
                        eventsql = " dt >= '" +dayAgo + "' and dt <= '" + day + "' ";
                    } else{
                        String dayAgoSql = DateUtil.getFewDaysAgoString(dayAgo, -1);
                        long eventTimeMin = TimeUtil.strToTimestamp(dayAgo + " 00:00:00", timezone);

                        eventsql = " dt >= '" +dayAgoSql + "' and dt <= '" + dayNum + "' and eventtime >=" +eventTimeMin + " and eventtime <=" + eventTimeMax + " ";
                    }
                    // The literal dayAgo becomes startday. Set a holds the devices seen for this
                    // timezone, platform 0, channel '0' and non-zero servers. The not-null checks
                    // on b drop devices that have no matching step rows, so each group counts log
                    // entries and distinct devices per step and server.
                    String sql = "select '" + dayAgo + "',b.serverid,b.stepcode ,count(b.logid) as finishnum,count(distinct b.deviceid) as uuidnum " +
                            "from (select distinct deviceid from totalsteplogreport where dt >= '" + dayAgo + "' and dt <= '" + day + "' and timezone="+timezone+" and serverid != 0 and platform = 0 and channel = '0') as a " +
                            "left join (select serverid,stepcode,logid,deviceid from steplogreport where " + eventsql + ") as b on a.deviceid = b.deviceid " +
                            "where b.stepcode != '' and b.stepcode is not null and b.deviceid is not null and b.serverid is not null " +
                            "group by b.stepcode,b.serverid";
                    // The separator is left out for i == 0, so the combined text never starts with
                    // union all.
                    sql2.append((i == 0 ? "" : " union all ")).append(sql);
                }
                rs = statement.executeQuery(sql2.toString());
                while (rs.next()) {
                    // Result columns map in order to startday, then endday fixed to day, serverid,
                    // stepcode, finishnum and uuidnum. The timezone is already inlined in the
                    // insert text.
                    mysqlPs.setString(1, rs.getString(1));
                    mysqlPs.setString(2, day);
                    mysqlPs.setString(3, rs.getString(2));
                    mysqlPs.setString(4, rs.getString(3));
                    mysqlPs.setInt(5, rs.getInt(4));
                    mysqlPs.setInt(6, rs.getInt(5));
                    mysqlPs.addBatch();
                }
            }
            // The delete and the inserts run as one batch and are committed through the
            // statement's own connection. An exception before this point skips the commit and goes
            // straight to closing.
            mysqlPs.executeBatch();
            Connection connection = mysqlPs.getConnection();
            connection.commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPs, statement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Exits without output unless there are exactly three arguments and the first one parses
        // as a day.
        if(args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new IterativeEventAnalysis().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
