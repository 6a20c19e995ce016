/*
 * Counts, per five-minute local slot and channel, the users whose earliest activity on one day
 * falls in that slot, reading realtime_activeuser and rewriting realtime_dau. Each user is counted
 * once per channel. The offset converts the day into epoch bounds and shifts the slot labels. A
 * delete of the day's non-zero channel rows is queued before the inserts, and everything is
 * committed together. main requires exactly three arguments and a parseable day.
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

//实时登录人数
public class RealTimeDau extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE="realtime_dau";
    @Override
    public void selectAndInsertMysql(String day,String statementid,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid, timezone);
        // A non-numeric offset stops the run here with NumberFormatException, before it is
        // concatenated into SQL.
        timezone = new BigDecimal(timezone).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement selectPS=null,insertPS = null;
        ResultSet rs = null;
        // The neighbouring logdays are included so that a local day shifted away from logday
        // boundaries is still fully scanned.
        String Logday1=  DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
        String Logday2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try {
            // min(eventtime) per user and channel places each user in the slot of their first
            // activity; the slot is rounded down to 300 seconds and shifted by (timezone-8)*60
            // minutes, so offset 0 moves 08:00 to 00:00.
            String selectSql = "select date_add(from_unixtime(floor(eventtime/300)*300),interval (("+timezone+"-8)*60) minute)" +
                    " as fiveMinute, channelid, count(distinct c.userid) from" +
                    " (select min(eventtime) as eventtime, channelid, userid from realtime_activeuser" +
                    " where logday>="+Logday1+" and logday<="+Logday2+" and eventtime>="+beginTime+
                    " and eventtime<="+endTime+" group by userid,channelid)c group by fiveMinute,channelid";
            selectPS = getMysqlReadStatement(selectSql);
            rs = selectPS.executeQuery();
            // Unlike the other jobs here, serverid is written as an unquoted 0, and the channel id
            // is bound with setInt below.
            String insertsql = "insert into "+TABLE + " (day,timezone,time,serverid,channelid,platformid,dau) values (?,"+timezone+",?,0,?,'0',?)";
            insertPS = getMysqlStatement(insertsql);
            String deletesql = "delete from " + TABLE
                    + " where day = '" + day
                     +"' and timezone = "+timezone+" and serverid = '0' and platformid = '0' and channelid != '0' ";
            // The delete goes into the same batch ahead of the inserts, so reruns replace this
            // day's rows for this offset, and channel '0' rows remain.
            insertPS.addBatch(deletesql);
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                insertPS.setTimestamp(1,ts);
                // Characters 11 to 16 of the shifted datetime are the "HH:mm" slot label.
                insertPS.setString(2, rs.getString(1).substring(11, 16));
                insertPS.setInt(3,rs.getInt(2));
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
        new RealTimeDau().selectAndInsertMysql(day, statementid, timezone);
    }
}
