/*
 * Rebuilds, for one day, the hourly count of distinct paying users per channel. It groups
 * realtime_addcash rows with cashadd above zero by hour and channel, and turns them into a map
 * through RealTimeComputeUtil.getAddCashUserByHour. Then, in one batch, it deletes that day's
 * channel rows and inserts one row per hour and channel, with server and platform '0'. The batch
 * is committed once, so a rerun replaces the day's rows.
 */
package com.fennolor.bi.compute.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//实时累充人数(按小时)
public class RealTimeAddCashUserByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE="realtime_addcash_user_by_hour";
    @Override
    public void selectAndInsertMysql(String day,String statementid) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementid);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement selectPS=null,insertPS = null;
        ResultSet rs = null;
        String logday = day.replaceAll("-", "");
        try {
            // The hour key is the first 13 characters of logtime. logday is spliced into the text
            // in digit-only form rather than bound as a parameter.
            String selectSql = "select"
                    + " left(logtime,13)as hour,"
                    + "channelid,"
                    + "count(distinct userid) from"
                    + " realtime_addcash where"
                    + " cashadd > 0 and"
                    + " logday = "+logday+" group by hour,channelid";
            selectPS = getMysqlReadStatement(selectSql);
            rs = selectPS.executeQuery();
            // Keys are HourAndIdBean values whose hour and id are read back below as the hour and
            // channel id. Values are the distinct-user counts.
            Map<HourAndIdBean, Integer> addCashUserByHour = RealTimeComputeUtil.getAddCashUserByHour(rs,day);
            String sql = "insert into "+TABLE
                    +" (day,hour,serverid,channelid,platformid,addcash_user)"
                    +" values (?,?,'0',?,'0',?)";
            insertPS = getMysqlStatement(sql);
            // Only rows whose channelid is not '0' are removed, so a channel-'0' row for the same
            // day is left in place.
            String deletesql = "delete from " + TABLE
                    + " where day = '" + day
                   + "' and serverid = '0' and platformid = '0' and channelid != '0' ";
            // Queued as the first batch entry, so executeBatch runs the delete before any insert.
            // With an empty map the batch holds only the delete, and the day's channel rows end up
            // cleared.
            insertPS.addBatch(deletesql);
            // Every inserted row carries the same day timestamp, so it is built once outside the
            // loop.
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<HourAndIdBean, Integer> entry : addCashUserByHour.entrySet()) {
                HourAndIdBean hourAndIdBean=entry.getKey();
                Integer addcash_user=entry.getValue();
                int hour=hourAndIdBean.getHour();
                String channelid=hourAndIdBean.getId();
                insertPS.setTimestamp(1,ts);
                insertPS.setInt(2,hour);
                insertPS.setString(3,channelid);
                insertPS.setInt(4, addcash_user);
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
        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        String day = args[0];
        String statementid = args[1];
        new RealTimeAddCashUserByHour().selectAndInsertMysql(day, statementid);
    }
}
