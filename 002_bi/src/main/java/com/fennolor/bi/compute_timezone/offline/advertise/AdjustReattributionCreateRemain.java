/*
 * Rebuilds one day's partition of adjust_reattributed_newremain for one timezone by first copying
 * the preDay partition, then appending rows that pair each session on the day with its device's
 * latest reattribution. Both statements share one big-data Statement and must run in this order,
 * because the second one appends to what the first one wrote.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 补充近期存量的表
 */
public class AdjustReattributionCreateRemain extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement statement = null;
        String preDay = DateUtil.getFewDaysAgoString(day, -1); // 前一天
        String nextDay = DateUtil.getFewDaysAgoString(day, 1); // 后一天
        // Bounds cover the whole day in the given timezone, and 23:59:59 is used because the query
        // compares with <= and >=.
        long dayStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long dayEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try {
            statement = getBigDataStatement(statementId);
            // 1.复制数据
            String sql = "insert overwrite table adjust_reattributed_newremain partition(dt = '" + day +"', timezone = "+ timezone +") "
                            +"select createday, period, platform, country, tracker, adid from adjust_reattributed_newremain where dt = '" + preDay+"' and timezone = " + timezone;
            // Overwrite replaces the partition, so rerunning a day starts over from the copied
            // rows instead of adding duplicates.
            statement.execute(sql);
            // 2.新增数据
            sql = "insert into table adjust_reattributed_newremain partition(dt = '" +day+"', timezone = "+ timezone +") "
                                        +"with tmp as ("
                                        +"select eventtime, dt, platform, country, tracker, adid from adreattribution where dt <= '" + nextDay + "' and eventtime <= "+ dayEndTime + "),"
                                        +"attribution as ("
                                        +"select eventtime, dt, platform, country, tracker, adid from (select eventtime, dt, platform, country, tracker, adid, row_number() over (partition by adid order by eventtime desc) as rn from tmp)a where a.rn = 1"
                                        +")"
                                        +"select distinct createday, cast(floor((a.eventtime-b.eventtime)/86400) as int) as period, ifnull(cast(platform as string),'') platform, country, tracker, a.adid "
                                        +"from (select eventtime, adid from adsession where dt >= '" + preDay + "' and dt <= '" + nextDay + "' and eventtime >= "+ dayStartTime + " and eventtime <= "+ dayEndTime + ")a "
                                        +"inner join (select eventtime, dt as createday, platform, country, tracker, adid from attribution)b on a.adid = b.adid";
            // The dt filters limit which partitions are read, while the eventtime bounds set the
            // real cutoff. row_number keeps only each adid's latest reattribution up to the day's
            // end. Period counts whole 86400-second days, so sessions at 200000 and 10000 give
            // floor(190000/86400) = 2. Distinct collapses repeated sessions into one row.
            statement.execute(sql);
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }  finally {
            // Runs even when a statement throws.
            closeAllConnection(statement);
        }
    }

    public static void main(String args[]) throws Exception{
        // With anything other than three arguments, or when DateUtil.getDay returns null for the
        // day, it exits without doing anything.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        new AdjustReattributionCreateRemain().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
