/*
 * Counts, per platform and step code, how many step events and distinct devices were logged
 * between a start day and the given day. The devices come from the day's step table, and every
 * result row is saved with the given day as its end day. The outer loop runs DuDayNums passes and
 * the inner loop SeqNum days. Each inner day adds one SELECT, and the pieces are joined with
 * "union all". The combined query runs once per pass, and its rows are batched after a delete of
 * the existing rows for the end day. The whole batch is committed at the end.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 迭代事件分析报表
 * @Package com.fennolor.bi.compute_timezone.offline.platform
 *
 */
public class IterativeEventAnalysis extends SQLBase {
    /**
     * MaxDayNums and SeqNum are both 1, so a run analyses a single day.
     */
    private static final int MaxDayNums = 1; //最大分析天数范围
    private static final int SeqNum = 1; //每次分析的天数
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");



    @Override
    public void selectAndInsertMysql(String day, String statementId,
                                     String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        checkTimezone(timezone);
        TimeUtil timer = new TimeUtil();

        PreparedStatement insert_ps = null;
        Statement select_bd_stmt = null;
        ResultSet select_bd_rst = null;
        // end_day is one calendar day after day; it is only an upper bound on the dt partitions
        // scanned.
        String end_day = DateUtil.getFewDaysAgoString(day, +1);
        // Local end of day, converted through TimeUtil using timezone. It is the upper eventtime
        // bound for every sub-query.
        long end_time = TimeUtil.strToTimestamp(day+" 23:59:59", timezone); //当日结束时间
        try {
            String stepTable = " totalsteplogreport ";
            // A non-empty inherited active_stepcode switches the device source to the step2 table.
            if(!active_stepcode.equals("")){
                stepTable = " totalsteplogreportstep2 ";
            }

            select_bd_stmt = getBigDataStatement(statementId);
            String insert_sql = "insert into iterative_event_analysis (startday,endday,timezone,platformid,stepcode,finishnum,uuidnum) values (?,?,"+timezone+",?,?,?,?)";
            insert_ps = getMysqlStatement(insert_sql);

            // Rows are keyed for deletion by endday alone, so every start day previously stored
            // for this end day is cleared.
            String delete_exist_data = "delete from iterative_event_analysis where endday = '"
                    + day
                    + "' and platformid != 0 and timezone="+timezone+"";

            insert_ps.addBatch(delete_exist_data);


            // With DuDayNums = 1 and SeqNum = 1, p and i are both 0, so start_day equals day.
            int DuDayNums = 1; //分析次数
            for(int p=0;p<DuDayNums;p++) { //计算迭代线
                StringBuffer bigdata_sql = new StringBuffer();

                for (int i = 0; i < SeqNum; i++) { //分析天的范围 单天模式
                    String start_day = DateUtil.getFewDaysAgoString(day, -(p*SeqNum+i));
                    // The steplogreport scan reads dt partitions from start_day-1 to day+1. Events
                    // that fall inside the local day but were stored under a neighbouring dt are
                    // still found. The eventtime bounds then cut the exact range.
                    String join_start_day = DateUtil.getFewDaysAgoString(start_day, -1);
                    // Local midnight of start_day in the given timezone; the lower eventtime
                    // bound.
                    long start_time = TimeUtil.strToTimestamp(start_day+" 00:00:00", timezone);

                    // Start days before the open date add nothing to the query.
                    if(!DateUtil.isOpenedDate(start_day)){
                        continue;
                    }

                    // Each row carries start_day as a literal first column, so rows from different
                    // start days stay apart after the union. finishnum counts every log line,
                    // while uuidnum counts distinct devices.
                    String s = "select '"
                            + start_day
                            + "', a.platform,b.stepcode,count(b.logid) as finishnum,count(distinct b.deviceid) as uuidnum " +
                            "from (select platform,deviceid from "+stepTable+" where dt >= '"
                            + start_day
                            + "' and dt <= '"
                            + day
                            + "' and timezone=" + timezone + " and serverid = 0 and channel = '0' and platform > 0) as a join (select stepcode,logid,deviceid from steplogreport where dt >= '"
                            + join_start_day
                            + "' and dt <= '"
                            + end_day
                            + "' and eventtime >="+ start_time +" and eventtime <="+end_time+") as b on a.deviceid = b.deviceid where b.stepcode != '' group by a.platform,b.stepcode";

                    // For i == 0 no separator is written; each later sub-query is prefixed with "
                    // union all ".
                    bigdata_sql.append(i==0?"":" union all ").append(s);
                }

                // An empty buffer means every start day was skipped, so no query runs for this
                // pass.
                if(bigdata_sql.length()>0) {
                    select_bd_rst = select_bd_stmt.executeQuery(bigdata_sql.toString());

                    while (select_bd_rst.next()) {
                        // Column 1 of the result is the start_day literal. endday is always the
                        // run day.
                        insert_ps.setString(1, select_bd_rst.getString(1));
                        insert_ps.setString(2, day);
                        insert_ps.setString(3, select_bd_rst.getString(2));
                        insert_ps.setString(4, select_bd_rst.getString(3));
                        insert_ps.setInt(5, select_bd_rst.getInt(4));
                        insert_ps.setInt(6, select_bd_rst.getInt(5));
                        insert_ps.addBatch();
                    }
                }
            }

            // Runs the queued delete and inserts. The delete still runs when no rows were
            // produced.
            insert_ps.executeBatch();
            insert_ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(insert_ps, select_bd_stmt, select_bd_rst);
        }
    }

    //timezone is used as a numeric value in the queries
    private static void checkTimezone(String timezone) {
        // Throws NumberFormatException on any non-numeric timezone, so only numeric text is
        // spliced into the SQL.
        new BigDecimal(timezone);
    }

    /**
     * Starts a run only for exactly three arguments with a date DateUtil.getDay can parse.
     */
    public static void main(String[] args) throws Exception {
        //args[0] day
        //args[1] statement id
        //args[2] timezone
        if(args.length==3 && DateUtil.getDay(args[0])!=null){
            IterativeEventAnalysis t = new IterativeEventAnalysis();
            t.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
