/*
 * Counts the distinct devices in realtime_addcash for one day, per channel and device tag, and
 * upserts the counts into realtime_addcash_device_tag. Each row is stamped with the latest
 * five-minute slot of its channel. selectAndInsertMysql first builds a day filter and a slot
 * expression in one of two forms, chosen by the inherited is_multi_timezone flag. It then runs one
 * read query, batches an insert for each result row and commits. main is the command-line entry.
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

public class RealTimeCountryAddCashDevice extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger( "calculate" );

    private static final String TABLE = "realtime_addcash_device_tag";

    @Override
    public void selectAndInsertMysql( String day, String statementId, String timezone ) throws Exception {
        LOGGER.info( "start, day={}, statementId={}, timezone={}", day, statementId, timezone );
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statement = null;
        PreparedStatement selectStatement = null;
        ResultSet myResult = null;
        try {
            String fiveMinuteStr = null;
            String whereStr = null;
            // With the flag set, logday only gives a coarse band from the day before to the day
            // after. The eventtime bounds from strToTimestamp cut the exact day in the given
            // timezone.
            if (is_multi_timezone.equals("true")) {
                String previousDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startTimeStr = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimeStr = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // The slot is shifted by (timezone-8)*60 minutes. Timezone 0 moves it back 480
                // minutes, and timezone 8 leaves it unchanged.
                fiveMinuteStr = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
                whereStr = " a.logday >=" + previousDayStr + " and a.logday <=" + nextDayStr +
                        " and a.eventtime >=" + startTimeStr + " and a.eventtime <=" + endTimeStr + " ";
            } else {
                String dayStr = day.replaceAll("-", "");
                // floor(x/300)*300 drops a time to the start of its five-minute slot, so a latest
                // logtime of 12:07:42 becomes 12:05:00.
                fiveMinuteStr = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                whereStr = " a.logday = " + dayStr + " ";
            }
            // Subquery a counts distinct devices per tag and channel through the device tag join,
            // so devices with no tag row are not counted. Subquery b takes each channel's latest
            // slot under the same filter, and the join gives every tag row of a channel that same
            // slot.
            selectStatement = getMysqlReadStatement("select b.fiveMinute, a.channelid, a.tagvalue, a.nums from " +
                    "(select b.tagvalue, a.channelid, count(distinct a.deviceid) as nums " +
                    "from realtime_addcash a inner join realtime_deviceid_tag b on a.deviceid = b.deviceid " +
                    "where " + whereStr +
                    " group by b.tagvalue, a.channelid)a inner join (select channelid, "+fiveMinuteStr+" from realtime_addcash a where " +
                    whereStr + " group by channelid)b on a.channelid = b.channelid");
            myResult = selectStatement.executeQuery();

            // Only timezone is spliced into the text; the other values are bound per row. A row
            // that hits an existing key gets its addcash_device replaced, so a rerun refreshes the
            // counts.
            statement = getMysqlStatement(
                    "insert into " + TABLE + " (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device) " +
                            "values (?,"+timezone+",?,'0',?,'0',?,?) ON DUPLICATE KEY UPDATE addcash_device=VALUES(addcash_device)");
            // get a sql timeStamp, to insert to mysql table
            Timestamp timeStamp = new Timestamp( DateUtil.getDay( day ).getTime() );
            while (myResult.next()) {
                statement.setTimestamp( 1, timeStamp );
                // Characters 11 to 16 of a yyyy-MM-dd HH:mm:ss slot keep only HH:mm, for example
                // 12:05.
                statement.setString( 2, myResult.getString( 1 ).substring(11, 16));
                statement.setString( 3, myResult.getString(2) );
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
        // Runs only with exactly three arguments (day, statementId, timezone) and a day that
        // DateUtil.getDay accepts; otherwise it returns without doing anything.
        if( args.length == 3  && DateUtil.getDay(args[0])!= null ){
            RealTimeCountryAddCashDevice instance = new RealTimeCountryAddCashDevice();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
