/*
 * Computes, per channel and five-minute slot, how many users are first seen on one day in one
 * timezone, and rewrites those counts into realtime_dau. selectAndInsertMysql reads
 * realtime_activeuser with a filter shaped by the inherited is_multi_timezone and remove_userid
 * settings. It then deletes the day's channel rows and batch-inserts one row per slot and channel
 * before committing. statementId appears only in the log.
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

public class RealTimeDau extends SQLBase {
    private final static Logger logger = LoggerFactory.getLogger("calculate");
    private final static String TABLE = "realtime_dau";

    public RealTimeDau() {
    }

    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone)
            throws Exception {
        logger.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        PreparedStatement pstmtSelect = null;
        ResultSet resultSet = null;

        // Same slot expression as the device count: eventtime rounded down to 300 seconds, then
        // moved by (timezone - 8) hours in minutes; timezone 10 moves it 120 minutes later.
        String date_add = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((?-8)*60) minute) as fiveMinute ";

        try {
            String combineTable = "";
            String whereSql ="";
            // Only the exact string "true" turns this on. It left-joins remove_userid rows with
            // usertype 1 from mOpenDate onward, and the extra condition keeps users with no such
            // row.
            if(remove_userid != null  && remove_userid.equals("true")){
                combineTable = " left join remove_userid c on a.userid = c.userid and c.day >= '"+ mOpenDate+"' and c.usertype = 1 ";
                whereSql =" and c.userid is null ";
            }
            String selectRealTime="";
            List<Object> realTimeParams = new ArrayList<>();

            // With multiple timezones, logday runs from the previous to the next day and eventtime
            // is limited to the local day, all inlined as literals; in single-timezone mode logday
            // is a bound parameter.
            if(is_multi_timezone.equals("true")){
                String yesterday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                Long startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
                Long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);

                selectRealTime = " a.logday >=" +yesterday + " and a.logday <=" + tomorrow +
                        " and a.eventtime >=" + startTime + " and a.eventtime <=" + endTime+" ";
            }else {
                String select_logday = day.replaceAll("-", "");
                selectRealTime = " a.logday = ? ";
                realTimeParams.add(select_logday);
            }

            // Each user's earliest eventtime per channel places that user in exactly one slot per
            // channel. The exclusion join runs inside this subquery, before grouping, and the
            // outer alias c is the subquery itself.
            String sql_realtime_dau = "select " +date_add+
                    ", channelid, count(distinct c.userid) from " +
                    "(select min(eventtime) as eventtime, a.channelid, a.userid from realtime_activeuser a " + combineTable + " where "+ selectRealTime +
                    whereSql +
                    " group by a.userid, a.channelid)c ";
            sql_realtime_dau += " group by fiveMinute, channelid";

            pstmtSelect = getMysqlReadStatement(sql_realtime_dau);
            pstmtSelect.setString(1, timezone);
            // Index 1 holds the timezone for the slot expression, so any logday value goes to
            // index 2.
            setParameters(pstmtSelect, 2, realTimeParams);
            resultSet = pstmtSelect.executeQuery();
            pstmt = getMysqlStatement("insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,dau) values (?,?,?,0,?,'0',?)");
            // Removes earlier channel-level rows for this day and timezone so rerunning the job
            // replaces rather than adds rows.
            try (PreparedStatement deleteStmt = pstmt.getConnection().prepareStatement("delete from realtime_dau where day = ?  and timezone= ?" +
                    " and serverid = '0' and platformid = '0' and channelid != '0' ")) {
                deleteStmt.setString(1, day);
                deleteStmt.setString(2, timezone);
                deleteStmt.execute();
            }
            Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());
            while(resultSet.next()){
                pstmt.setTimestamp(1, dayTime);
                pstmt.setString(2, timezone);
                // Keeps the HH:mm part of the slot datetime string, for example 09:35 from a value
                // ending 09:35:00.
                pstmt.setString(3, resultSet.getString(1).substring(11,16));
                pstmt.setString(4,resultSet.getString(2));
                pstmt.setInt(5, resultSet.getInt(3));
                pstmt.addBatch();
            }
            // The whole batch executes at once and is then committed on the insert connection.
            pstmt.executeBatch();
            pstmt.getConnection().commit();
            logger.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmtSelect,pstmt,resultSet);
        }
    }

    /**
     * Sets values at consecutive indexes starting at startIndex; with an empty list the statement
     * is left unchanged.
     */
    private static void setParameters(PreparedStatement statement, int startIndex, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(startIndex + i, params.get(i));
        }
    }

    /**
     * Needs exactly three arguments and a day DateUtil.getDay can read; any other input does
     * nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                new RealTimeDau().selectAndInsertMysql(args[0],args[1],args[2]);
            }
        }
    }

}
