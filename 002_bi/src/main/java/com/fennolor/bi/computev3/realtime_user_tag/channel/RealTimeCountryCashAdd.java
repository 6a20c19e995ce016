/*
 * Sums deposit amounts per channel and tag value for one day and upserts them into
 * realtime_cashadd_tag with serverid and platformid '0'. Two grouped subqueries over the same
 * filter are joined on channelid: one holds the sums, the other each channel's latest five-minute
 * mark. Each channel's rows therefore carry that channel's own time. The filter is a single
 * logday, or in multi-timezone mode a three-logday window cut by eventtime to the local day. Rows
 * are batched, executed and committed once.
 */
package com.fennolor.bi.computev3.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike the all-channel jobs, which use one time mark for the whole day, each channel here is
 * labelled with the latest five-minute boundary of its own deposits.
 */
public class RealTimeCountryCashAdd extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger( "calculate" );

    private static final String TABLE = "realtime_cashadd_tag";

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
            if (is_multi_timezone.equals("true")) {
                String previousDayStr = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextDayStr = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                // Local midnight and 23:59:59 of day in the given timezone become eventtime
                // bounds; logday spans the neighbouring days so rows on either side are reached.
                long startTimeStr = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimeStr = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // The latest eventtime is floored to five minutes and shifted by (timezone-8)
                // hours; timezone 0 moves it back 480 minutes.
                fiveMinuteStr = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
                whereStr = " a.logday >=" + previousDayStr + " and a.logday <=" + nextDayStr +
                        " and a.eventtime >=" + startTimeStr + " and a.eventtime <=" + endTimeStr + " ";
            } else {
                String dayStr = day.replaceAll("-", "");
                fiveMinuteStr = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                whereStr = " a.logday = " + dayStr + " ";
            }
            // Because both subqueries apply the same whereStr, every channel that has a sum also
            // has a time mark in b. Only the sum side joins realtime_tag, so the mark reflects all
            // deposits of the channel, tagged or not.
            selectStatement = getMysqlReadStatement( "select b.fiveMinute, a.channelid, a.tagvalue, a.nums from " +
                    "(select a.channelid, t.tagvalue, sum(a.cashadd) as nums from realtime_addcash a inner join realtime_tag t on a.userid = t.userid " +
                    "where " + whereStr +
                    " group by a.channelid, t.tagvalue) a inner join (select channelid, " + fiveMinuteStr + " from realtime_addcash a " +
                    "where " + whereStr + " group by channelid)b on a.channelid = b.channelid" );
            myResult = selectStatement.executeQuery();

            statement = getMysqlStatement(
                    "insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) " +
                            "values (?,"+timezone+",?,'0',?,'0',?,?)ON DUPLICATE KEY UPDATE cashadd=VALUES(cashadd)" );
            // get a sql timeStamp, to insert to mysql table
            Timestamp timeStamp = new Timestamp( DateUtil.getDay( day ).getTime() );
            while ( myResult.next() ) {
                statement.setTimestamp( 1, timeStamp );
                // HH:mm is cut from characters 11 to 15 of the mark, so 2018-05-16 09:10:00 gives
                // 09:10.
                statement.setString( 2, myResult.getString( 1 ).substring(11, 16));
                // The channel is bound as text into channelid.
                statement.setString( 3, myResult.getString( 2) );
                // A tag row with a null tagvalue is stored under UnknownUser.
                statement.setString( 4, myResult.getString( 3 ) == null ? "UnknownUser" : myResult.getString( 3 ) );
                // The summed cashadd is read with getInt.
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
        // Requires exactly three arguments and a day that DateUtil.getDay returns non-null for;
        // otherwise it does nothing.
        if( args.length == 3  && DateUtil.getDay(args[0])!= null ){
            RealTimeCountryCashAdd instance = new RealTimeCountryCashAdd();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
