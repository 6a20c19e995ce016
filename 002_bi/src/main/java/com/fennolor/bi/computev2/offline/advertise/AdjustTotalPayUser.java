/*
 * Builds one day's cumulative paying users by attribution: it joins payment events to attribution
 * records on ad id in the big-data store and writes each distinct row into
 * adjust_adv_totalpayuser_tracker in MySQL. A delete of the same day and timezone is batched ahead
 * of the inserts and committed with them, so a rerun replaces earlier output. main starts it with
 * a day, a statement id and a timezone.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 累计充值(创角归因数据)
 */
public class AdjustTotalPayUser extends SQLBase {
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement psMysql = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            String dtCondition;
            //若为多时区，取前后各一天的分区，再按该时区当天的时间戳范围过滤
            if (is_multi_timezone.equals("true")) {
                String yesterday = DateUtil.getFewDaysAgoString(day, -1);
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1);

                // These bounds are the first and last second of the local day, so events filed
                // under a neighbouring date partition are still caught.
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
                dtCondition = " dt >= '"+yesterday+"' and dt <= '"+tomorrow+"'" +
                        " and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            }else{
                dtCondition = " dt = '" + day + "' ";
            }
            statement = getBigDataStatement(statementId);
            // period counts whole days from attribution to payment, at 86400 seconds each: a gap
            // of 100000 gives floor(1.157) = 1. Attribution rows come only from the day's own
            // partition and the given timezone, whichever payment filter was chosen.
            resultSet = statement.executeQuery("select distinct '" + day + "' as logdate, createday, floor((a.eventtime-b.eventtime)/86400) as period"
                            + ", platform, country, tracker, a.adid from (select eventtime, adid from adaddcash where " + dtCondition + ")a"
                            + " inner join (select createday, eventtime, platform, country, tracker, adid from adjust_attribution"
                            + " where dt='" + day + "' and timezone = " + timezone + ")b on a.adid = b.adid");

            // insert ignore makes MySQL skip rows that clash with a unique key instead of failing.
            // timezone goes into the SQL as a literal, and reattributed is fixed to 'all'.
            psMysql = getMysqlStatement("insert ignore into adjust_adv_totalpayuser_tracker(logdate,createdate,timezone,period,platform,country,tracker,reattributed,adid)"
                    + " values (?,?," + timezone + ",?,?,?,?,'all',?)");
            // This delete is queued first, so the batch removes old rows for this day, timezone
            // and 'all' before inserting.
            psMysql.addBatch("delete from adjust_adv_totalpayuser_tracker where logdate = '" + day + "' and timezone = " + timezone + " and reattributed = 'all'");
            while (resultSet.next()) {
                int index = 1;
                // Columns are read by position, so this order must match the select list.
                String logdate = resultSet.getString( index );index ++;
                String createday = resultSet.getString( index );index ++;
                int period = resultSet.getInt( index );index ++;
                String platform = resultSet.getString( index );index ++;
                String country = resultSet.getString( index );index ++;
                String tracker = resultSet.getString( index );index ++;
                String adid = resultSet.getString( index );index ++;

                psMysql.setString(1, logdate);
                psMysql.setString(2, createday);
                psMysql.setInt(3, period);
                psMysql.setString(4, platform);
                psMysql.setString(5, country);
                psMysql.setString(6, tracker);
                psMysql.setString(7, adid);
                psMysql.addBatch();
            }
            psMysql.executeBatch();
            psMysql.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        }finally {
            closeAllConnection(psMysql,statement,resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // The job needs exactly three arguments and a day that DateUtil.getDay accepts; otherwise
        // it returns silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null){
            return;
        }
        AdjustTotalPayUser job = new AdjustTotalPayUser();
        job.selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
