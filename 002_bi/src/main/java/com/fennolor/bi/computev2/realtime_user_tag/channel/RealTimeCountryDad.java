/*
 * Counts the distinct active devices for one day, per channel and device tag, and upserts the
 * counts into realtime_dad_tag with the latest five-minute slot of activity as the time.
 * selectAndInsertMysql can remove listed devices through an anti-join, and picks the day filter
 * and slot forms from the inherited is_multi_timezone flag. The realtime_compute_byHour flag
 * chooses between two read queries. Both return slot, channel, tag and count in that order, so one
 * insert loop serves either.
 */
package com.fennolor.bi.computev2.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryDad extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger( "calculate" );

    private static final String TABLE = "realtime_dad_tag";

    @Override
    public void selectAndInsertMysql( String day, String statementId, String timezone ) throws Exception {
        LOGGER.info( "start, day={}, statementId={}, timezone={}", day, statementId, timezone );
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statement = null;
        PreparedStatement selectStatement = null;
        ResultSet myResult = null;
        try {
            String left_join = "";
            String adid_deviceid_condition = ""; //adid在remove_deviceid的condition

            // When adid_deviceid_num is set, the left join to remove_deviceid (devicetype 1, day
            // on or after mOpenDate) plus the "c.deviceid is null" condition drops every device
            // found there.
            if( adid_deviceid_num != null ){ //adid处理
                left_join = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '" + mOpenDate + "' and c.devicetype = 1 ";
                adid_deviceid_condition = " and c.deviceid is null ";
            }

            String fiveMinuteStr = null;
            String whereStr = null;
            // The logday band covers the previous to the next day, while the eventtime bounds keep
            // only the given timezone's day. The eventtime filter here has no trailing space, but
            // the appended condition starts with one.
            if (is_multi_timezone.equals("true")) {
                String previousDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startTimeStr = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimeStr = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // The latest eventtime is rounded down to five minutes and moved by
                // (timezone-8)*60 minutes, so timezone 3 subtracts 300 minutes.
                fiveMinuteStr = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
                whereStr = " a.logday >=" + previousDayStr + " and a.logday <=" + nextDayStr +
                        " and a.eventtime >=" + startTimeStr + " and a.eventtime <=" + endTimeStr;
            } else {
                String dayStr = day.replaceAll("-", "");
                // Rounding logtime seconds down to a multiple of 300 turns 17:58:30 into 17:55:00.
                fiveMinuteStr = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                whereStr = " a.logday = " + dayStr + " ";
            }
            // The inner query counts devices per tag and channel through realtime_deviceid_tag, so
            // untagged devices are not counted. The outer join attaches each channel's latest
            // slot. Both scans force activeuser_logday_index.
            String sql = "select b.fiveMinute, a.channelid, a.tagvalue, a.nums from " +
                    "(select b.tagvalue, a.channelid, count(distinct a.deviceid) as nums from realtime_activeuser a force index(activeuser_logday_index) " +
                    "inner join realtime_deviceid_tag b on a.deviceid = b.deviceid" + left_join +
                    " where " + whereStr + adid_deviceid_condition +
                    " group by b.tagvalue, a.channelid)a inner join (select channelid, "+fiveMinuteStr+
                    " from realtime_activeuser a force index(activeuser_logday_index) where " +
                    whereStr + " group by channelid)b on a.channelid = b.channelid";

            // This variant reads devicetagvalue straight from realtime_activeuser_tagvalue and
            // skips empty tags. Its scalar subquery computes one slot over all of
            // realtime_activeuser, so every channel gets the same time.
            if ("true".equals(realtime_compute_byHour)) {
                sql = "select (select " + fiveMinuteStr + " from realtime_activeuser a force index(activeuser_logday_index) where " +
                        whereStr + ") as fiveminute, a.channelid, a.devicetagvalue, count(distinct a.deviceid) " +
                        "from realtime_activeuser_tagvalue a force index(activeuser_logday_index)" + left_join +
                        " where " + whereStr + adid_deviceid_condition +
                        " and a.devicetagvalue != '' " +
                        "group by a.devicetagvalue, a.channelid";
            }

            selectStatement = getMysqlReadStatement(sql);
            myResult = selectStatement.executeQuery();

            // A colliding key gets its dad value replaced by the new count.
            statement = getMysqlStatement(
                    "insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,dad) " +
                            "values (?,"+timezone+",?,'0',?,'0',?,?) ON DUPLICATE KEY UPDATE dad=VALUES(dad)");
            // get a sql timeStamp, to insert to mysql table
            Timestamp timeStamp = new Timestamp( DateUtil.getDay( day ).getTime() );
            while (myResult.next()) {
                statement.setTimestamp( 1, timeStamp );
                // Keeps HH:mm from the slot, for example 17:55.
                statement.setString( 2, myResult.getString( 1 ).substring(11, 16));
                statement.setString( 3, myResult.getString( 2 ));
                // A null tag value is stored as Unknown.
                statement.setString( 4, myResult.getString( 3 ) == null ? "Unknown" : myResult.getString( 3 ) );
                statement.setInt( 5, myResult.getInt( 4 ) );
                statement.addBatch();
            }
            statement.executeBatch();
            statement.getConnection().commit();

            LOGGER.info( "end, useTime={}", timeUtil.getTimeAndReset() );
        } finally {
            closeAllConnection( selectStatement, statement, myResult );
        }
    }

    public static void main(String[] args) throws Exception {
        // Does nothing unless there are exactly three arguments and DateUtil.getDay accepts the
        // day.
        if( args.length == 3  && DateUtil.getDay(args[0])!= null ){
            RealTimeCountryDad instance = new RealTimeCountryDad();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
