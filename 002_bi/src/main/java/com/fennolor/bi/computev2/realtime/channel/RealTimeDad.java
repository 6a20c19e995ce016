/*
 * Computes, for one day and timezone, how many devices are first seen in each channel in each
 * five-minute slot, and rewrites those counts into realtime_dad. selectAndInsertMysql builds one
 * read query over realtime_activeuser whose filter depends on the inherited is_multi_timezone and
 * adid_deviceid_num settings. It then deletes the day's existing channel rows and batch-inserts
 * one row per slot and channel. statementId is only logged.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDad extends SQLBase {
    private final static Logger logger = LoggerFactory.getLogger("calculate");
    private final static String TABLE = "realtime_dad";

    public RealTimeDad() {
    }

    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone)
            throws Exception {
        logger.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        PreparedStatement pstmtSelect = null;
        ResultSet resultSet = null;

        // Rounds eventtime down to a multiple of 300 seconds, then shifts it by (timezone - 8) *
        // 60 minutes. The timezone is bound as parameter 1, so timezone 9 adds 60 minutes and
        // timezone 8 adds none.
        String date_add = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((?-8)*60) minute) as fiveMinute ";

        try {
            String combineTable = "";
            String whereSql ="";
            // When adid_deviceid_num is set, devices listed in remove_deviceid with devicetype 1
            // on or after mOpenDate are dropped: the left join finds them and the where clause
            // keeps only rows with no match.
            if(adid_deviceid_num != null){
                combineTable = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '"+ mOpenDate+"' and c.devicetype = 1 ";
                whereSql ="where c.deviceid is null ";
            }
            String selectRealTime="";
            List<Object> realTimeParams = new ArrayList<>();

            // A local day can span three logday partitions, so logday is widened to the day before
            // and after (dashes removed) and eventtime is held to the day's start and end in the
            // given timezone. These values are written into the SQL, so realTimeParams stays
            // empty; otherwise logday alone selects the day and is bound later.
            if(is_multi_timezone.equals("true")){
                String yesterday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                Long startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
                Long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);

                selectRealTime = " logday >=" +yesterday + " and logday <=" + tomorrow +
                        " and eventtime >=" + startTime + " and eventtime <=" + endTime+" ";
            }else {
                String select_logday = day.replaceAll("-", "");
                selectRealTime = " logday = ? ";
                realTimeParams.add(select_logday);
            }

            // The inner query keeps each device's earliest eventtime per channel, so a device
            // counts once per channel, in the slot of its first event that day.
            String sql_realtime_dad = "select " +date_add+
                    ", channelid, count(distinct a.deviceid) from " +
                    "(select min(eventtime) as eventtime, channelid, deviceid from realtime_activeuser where "+selectRealTime+" group by deviceid,channelid)a " + combineTable + whereSql +
                    " group by fiveMinute,channelid";

            pstmtSelect = getMysqlReadStatement(sql_realtime_dad);
            pstmtSelect.setString(1, timezone);
            // Parameters after the timezone start at index 2; in multi-timezone mode the list is
            // empty and nothing more is bound.
            setParameters(pstmtSelect, 2, realTimeParams);
            resultSet = pstmtSelect.executeQuery();
            pstmt = getMysqlStatement("insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,dad) values (?,?,?,0,?,'0',?)");
            // Clears this day's channel rows (channelid not '0', server and platform '0') for the
            // timezone so a rerun does not duplicate them; it uses the insert statement's
            // connection.
            try (PreparedStatement deleteStmt = pstmt.getConnection().prepareStatement("delete from realtime_dad where day = ? and timezone = ?" +
                    " and serverid = '0' and platformid = '0' and channelid != '0' ")) {
                deleteStmt.setString(1, day);
                deleteStmt.setString(2, timezone);
                deleteStmt.execute();
            }
            Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());
            while(resultSet.next()){
                pstmt.setTimestamp(1, dayTime);
                pstmt.setString(2, timezone);
                // Column 1 is a datetime string whose characters 11 to 15 are hour and minute, so
                // a value ending in 13:05:00 is stored as 13:05.
                pstmt.setString(3, resultSet.getString(1).substring(11,16));
                pstmt.setString(4,resultSet.getString(2));
                pstmt.setInt(5, resultSet.getInt(3));
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.getConnection().commit();
            logger.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes both statements and the result set on success and on failure.
            closeAllConnection(pstmtSelect,pstmt,resultSet);
        }
    }

    /**
     * Binds each value in list order from startIndex onward, so the caller passes the first free
     * placeholder index; an empty list binds nothing.
     */
    private static void setParameters(PreparedStatement statement, int startIndex, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(startIndex + i, params.get(i));
        }
    }

    /**
     * Runs only with exactly three arguments (day, statementId, timezone) and a day that
     * DateUtil.getDay accepts; otherwise it returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                new RealTimeDad().selectAndInsertMysql(args[0],args[1],args[2]);
            }
        }
    }

}
