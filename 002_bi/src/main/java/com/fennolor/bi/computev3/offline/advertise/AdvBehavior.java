/*
 * Counts one day's in-app events from the Hive table inappevent and writes them to the MySQL table
 * ad_adv_behavior_tracker. A single grouped query yields, per platform, country, tracker, app,
 * site, placement and event name, the event count and the distinct device count. Each result row
 * becomes one batched insert, queued after a delete of the same day and timezone, and everything
 * is committed once at the end.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvBehavior extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;
        try {
            String dateCondition;
            // is_multi_timezone and time_zone come from SQLBase. In multi-timezone mode, or when
            // time_zone is not "20", a local day can reach into neighbouring dt partitions. The
            // query then scans the dt values that getFewDaysAgoString gives for -1 and +1 around
            // day, and keeps only events whose eventtime lies between that day's 00:00:00 and
            // 23:59:59 in the given timezone.
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
                String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
                long start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                dateCondition = " dt >= '" + dayBefore + "' and dt <= '" + dayAfter + "' and eventtime >= " + start + " and eventtime <= " + end + " ";
            } else {
                // Otherwise the day's own dt partition alone selects the events.
                dateCondition = " dt = '" + day + "' ";
            }

            bigDataStatement = getBigDataStatement(statementId);
            StringBuilder sqlBuilder = new StringBuilder();
            // ifnull maps a null platform to '0' before the grouping. rs.getInt(1) then reads it as
            // 0.
            sqlBuilder.append("select ifnull(cast(platform as string),'0') platform, country, tracker, appid, siteid, af_channel as placement, eventname, count(*), count(distinct deviceid) from inappevent where " + dateCondition + " group by platform, country, tracker, appid, siteid, placement, eventname");
            rs = bigDataStatement.executeQuery(sqlBuilder.toString());
            // The insert fixes column order, so parameters 1..11 below map one-to-one onto these
            // columns.
            preparedStatement = getMysqlStatement("insert into ad_adv_behavior_tracker (logdate, timezone, platformid, country, tracker, appid, siteid, placement, eventname, num, num_dist) values (?,?,?,?,?,?,?,?,?,?,?)");
            // The delete is queued before any insert, so rerunning a day replaces its rows instead
            // of adding to them. The timezone goes in unquoted and must be numeric, which
            // Integer.valueOf below also requires.
            preparedStatement.addBatch("delete from ad_adv_behavior_tracker where logdate = '" + day + "' and timezone = " + timezone);
            while (rs.next()) {
                preparedStatement.setString(1, day);
                preparedStatement.setInt(2, Integer.valueOf(timezone));
                preparedStatement.setInt(3, rs.getInt(1));
                preparedStatement.setString(4, rs.getString(2));
                preparedStatement.setString(5, rs.getString(3));
                preparedStatement.setString(6, rs.getString(4));
                preparedStatement.setString(7, rs.getString(5));
                preparedStatement.setString(8, rs.getString(6));
                preparedStatement.setString(9, rs.getString(7));
                // The two counts are read as int into num and num_dist.
                preparedStatement.setInt(10, rs.getInt(8));
                preparedStatement.setInt(11, rs.getInt(9));
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            // A single commit after the whole batch covers the delete and all inserts together.
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // All three resources are closed in finally, whether or not a query or the batch
            // throws.
            closeAllConnection(preparedStatement, bigDataStatement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments and a day that DateUtil.getDay parses; otherwise it
        // returns silently.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvBehavior().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
