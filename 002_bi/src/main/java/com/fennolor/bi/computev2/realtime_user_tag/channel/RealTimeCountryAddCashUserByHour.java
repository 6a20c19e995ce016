/*
 * Counts the distinct recharging users per hour, channel and user tag for one day, and rewrites
 * those counts into realtime_addcash_user_tag_by_hour. selectAndInsertMysql builds an hour
 * expression and day filter, chosen by the inherited is_multi_timezone flag. It groups
 * realtime_addcash by hour and hands the rows to RealTimeComputeUtil.getByHourById. It deletes the
 * day's channel rows, inserts one row per returned object and commits. main is the command-line
 * entry.
 */
package com.fennolor.bi.computev2.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryAddCashUserByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_addcash_user_tag_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statement = null;
        PreparedStatement selectStatement = null;
        ResultSet myResult = null;
        try {
            String hourStr = null;
            String whereStr = null;
            // The logday band of day before to day after is narrowed by the eventtime bounds to
            // the given timezone's day.
            if (is_multi_timezone.equals("true")) {
                String previousDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startTimeStr = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimeStr = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // Each eventtime is shifted by (timezone-8)*60 minutes, and its first 13
                // characters give yyyy-MM-dd HH. A 15:40 event with timezone 6 becomes hour 13.
                hourStr = " substring(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezone + "-8)*60) minute),1,13) as hour ";
                whereStr = " a.logday >=" + previousDayStr + " and a.logday <=" + nextDayStr +
                        " and a.eventtime >=" + startTimeStr + " and a.eventtime <=" + endTimeStr + " ";
            } else {
                String dayStr = day.replaceAll("-", "");
                // The first 13 characters of logtime keep date and hour, for example ending in "
                // 15".
                hourStr = " substring(a.logtime,1,13) as hour ";
                whereStr = " a.logday = " + dayStr + " ";
            }
            // The left join keeps users with no tag row; they reach getByHourById with a null tag
            // value.
            selectStatement = getMysqlReadStatement("select " + hourStr + ", a.channelid, t.tagvalue, count(distinct a.userid) " +
                    "from realtime_addcash a left join realtime_tag t on a.userid = t.userid " +
                    "where " + whereStr +
                    " group by hour, a.channelid, t.tagvalue");
            myResult = selectStatement.executeQuery();
            // The list built from the result rows, with hour, id, tag value and count, is what
            // gets written; the rows are not read again.
            List<UserResultObj> result = RealTimeComputeUtil.getByHourById(myResult, day);
            statement = getMysqlStatement(
                    "insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) " +
                            "values (?,"+timezone+",?,'0',?,'0',?,?)");
            // Clears this day's rows for the timezone that have server and platform '0' and a
            // non-'0' channel. The insert has no duplicate-key clause, so a rerun rebuilds them
            // instead of stacking rows on earlier ones.
            statement.execute("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and channelid != '0' and platformid = '0' and serverid = '0'");
            // get a sql timeStamp, to insert to mysql table
            Timestamp timeStamp = new Timestamp(DateUtil.getDay(day).getTime());
            for (UserResultObj resultObj : result) {
                Integer hour = resultObj.getHour();
                String id = resultObj.getId();
                String tagvalue = resultObj.getTagvalue();
                Integer res = resultObj.getRes();

                statement.setTimestamp(1, timeStamp);
                statement.setInt(2, hour);
                // The object's id fills the channelid column.
                statement.setString(3, id);
                statement.setString(4, tagvalue);
                statement.setInt(5, res);
                //加入批次
                statement.addBatch();
            }
            statement.executeBatch();
            statement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(selectStatement, statement, myResult);
        }
    }

    public static void main(String[] args) throws Exception {
        // Requires exactly three arguments and a day that DateUtil.getDay parses; otherwise it
        // returns quietly.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryAddCashUserByHour instance = new RealTimeCountryAddCashUserByHour();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
