/*
 * Counts, for each five-minute slot of one local day and each non-zero channel, the users whose
 * earliest recharge of that day falls in that slot, and rewrites those rows in
 * realtime_addcash_user. selectAndInsertMysql first works out the day's epoch bounds and a wider
 * logday window, then reads the grouped counts. It queues a delete of the day's channel rows, then
 * one insert per result row, and commits them together. main runs it with three arguments: the
 * day, an id used only in logging, and a numeric UTC offset.
 */
package com.fennolor.bi.compute_timezone.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//实时累充人数
public class RealTimeAddCashUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE="realtime_addcash_user";
    @Override
    public void selectAndInsertMysql(String day,String statementid,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid, timezone);
        // BigDecimal rejects a non-numeric offset with NumberFormatException before the offset is
        // spliced into the SQL below; toPlainString also turns forms such as "+8" into "8".
        timezone = new BigDecimal(timezone).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement selectPS=null,insertPS = null;
        ResultSet rs = null;
        // The logday range reaches the neighbouring dates because a local day in another offset
        // can begin or end on an adjacent logday; the eventtime bounds then cut out the exact day.
        String Logday1=  DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
        String Logday2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try {
            // The inner query keeps each user's earliest event per channel, so a user counts once,
            // in that event's slot. floor(eventtime/300)*300 rounds down to five minutes, and the
            // slot is then moved by (timezone-8)*60 minutes; with offset 5.5, an event shown as
            // 10:07 falls in slot 10:05 and moves -150 minutes to 07:35.
            String selectSql = "select date_add(from_unixtime(floor(eventtime/300)*300),interval (("+timezone+"-8)*60) minute)" +
                    " as fiveMinute,channelid, count(distinct c.userid) from" +
                    " (select min(eventtime) as eventtime, channelid, userid from realtime_addcash" +
                    " where cashadd > 0 and logday>="+Logday1+" and logday<="+Logday2+" and eventtime>="+beginTime+
                    " and eventtime<="+endTime+" and channelid != '0' group by userid,channelid)c group by fiveMinute,channelid";
            selectPS = getMysqlReadStatement(selectSql);
            rs = selectPS.executeQuery();
            String insertsql = "insert into realtime_addcash_user" +
                    " (day,timezone,time,serverid,channelid,platformid,addcash_user)" +
                    " values (?,"+timezone+",?,'0',?,'0',?)";
            insertPS = getMysqlStatement(insertsql);
            String deletesql = "delete from " + TABLE
                    + " where day = '" + day
                    +"' and timezone = "+timezone+" and serverid = '0' and platformid = '0' and channelid != '0' ";
            // The delete is queued ahead of the inserts and committed with them, so a rerun for
            // the same day and offset replaces rows instead of duplicating them; channel '0' rows
            // are left alone.
            insertPS.addBatch(deletesql);
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                insertPS.setTimestamp(1,ts);
                // substring(11,16) of the "yyyy-MM-dd HH:mm:ss" text keeps only "HH:mm", for
                // example "07:35".
                insertPS.setString(2,rs.getString(1).substring(11,16));
                insertPS.setString(3,rs.getString(2));
                insertPS.setInt(4,rs.getInt(3));
                insertPS.addBatch();
            }
            insertPS.executeBatch();
            insertPS.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(selectPS,insertPS,rs);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        String day = args[0];
        String statementid = args[1];
        String timezone =args[2];
        new RealTimeAddCashUser().selectAndInsertMysql(day, statementid, timezone);
    }
}
