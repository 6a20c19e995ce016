/*
 * Sums cashadd per hour, channel and user tag for one day and rewrites the totals into
 * realtime_cashadd_tag_by_hour. selectAndInsertMysql chooses the hour expression and day filter
 * from the inherited is_multi_timezone flag and groups realtime_addcash by hour. It passes the
 * rows through RealTimeComputeUtil.getByHourById. It then deletes the day's channel rows,
 * batch-inserts the returned objects and commits. main is the command-line entry.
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

public class RealTimeCountryCashAddByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_cashadd_tag_by_hour";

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
            // The three-day logday band is trimmed by the eventtime bounds to the day in the given
            // timezone.
            if (is_multi_timezone.equals("true")) {
                String previousDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startTimeStr = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimeStr = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // The hour comes from eventtime shifted by (timezone-8)*60 minutes and cut to
                // yyyy-MM-dd HH. An event at 02:20 with timezone 5 lands in hour 23 of the
                // previous day.
                hourStr = " substring(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezone + "-8)*60) minute),1,13) as hour ";
                whereStr = " a.logday >=" + previousDayStr + " and a.logday <=" + nextDayStr +
                        " and a.eventtime >=" + startTimeStr + " and a.eventtime <=" + endTimeStr + " ";
            } else {
                String dayStr = day.replaceAll("-", "");
                // The first 13 characters of logtime give the date and hour.
                hourStr = " substring(a.logtime,1,13) as hour ";
                whereStr = " a.logday = " + dayStr + " ";
            }
            // The left join keeps recharges of users with no tag row, so those sums carry a null
            // tag value into getByHourById.
            selectStatement = getMysqlReadStatement("select " + hourStr + ", a.channelid, t.tagvalue, sum(a.cashadd) " +
                    "from realtime_addcash a left join realtime_tag t on a.userid = t.userid " +
                    "where " + whereStr +
                    " group by hour, a.channelid, t.tagvalue ");
            myResult = selectStatement.executeQuery();
            List<UserResultObj> result = RealTimeComputeUtil.getByHourById(myResult, day);
            statement = getMysqlStatement(
                    "insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,tagvalue,cashadd) " +
                            "values (?,"+timezone+",?,'0',?,'0',?,?)");
            // Removes the day's rows for this timezone with server and platform '0' and a channel
            // other than '0', before the plain insert refills them. Without this, a rerun would
            // add duplicate rows.
            statement.execute("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and channelid != '0' and platformid = '0' and serverid = '0'");
            Timestamp timeStamp = new Timestamp(DateUtil.getDay(day).getTime());
            for (UserResultObj resultObj : result) {
                Integer hour = resultObj.getHour();
                String id = resultObj.getId();
                String tagvalue = resultObj.getTagvalue();
                Integer res = resultObj.getRes();

                statement.setTimestamp(1, timeStamp);
                statement.setInt(2, hour);
                // The object's id goes into channelid.
                statement.setString(3, id);
                statement.setString(4, tagvalue);
                // The amount returned as getRes is bound as an int.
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
        // Runs only with exactly three arguments and a day that DateUtil.getDay parses.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryCashAddByHour instance = new RealTimeCountryCashAddByHour();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
