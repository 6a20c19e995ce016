/*
 * Counts, per 5-minute slot and channel, devices whose earliest step-log event on the given day
 * comes from a device with no totalsteplogreport row in that time zone created before the day.
 * Each device is reduced to its earliest event and the channel listed first for it, then counted
 * once in the slot of that event. The counts replace this day's per-channel rows in
 * realtime_user_active_num, with livenum written as 0, in one committed batch; finally closes
 * every JDBC resource.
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

/**
    实时计算每5分钟新增设备数
 **/
public class RealTimeSteplogreport extends SQLBase {
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_active_num";


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        // Rejects non-numeric zones with NumberFormatException and inlines a plain decimal string
        // into the SQL.
        timeZone = new BigDecimal(timeZone.trim()).toPlainString();
        TimeUtil timer = new TimeUtil();

        PreparedStatement psmtInsert = null;
        PreparedStatement psmtQuery = null;
        ResultSet resultSet = null;

        // -1 & 1
        String start = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
        String end = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");

        // 当前天数据的起止时间
        long startTime = TimeUtil.strToTimestamp(day+" 00:00:00", timeZone);
        long endTime = TimeUtil.strToTimestamp(day+" 23:59:59", timeZone);

        try{
            StringBuilder sb = new StringBuilder();
            // floor(eventtime/300)*300 cuts the epoch time down to a 5-minute boundary, e.g. 1049
            // becomes 900. The (timeZone-8)*60 minute shift then moves the label; a zone of 5.5
            // gives -150 minutes, still a multiple of five, so labels stay on 5-minute marks.
            sb.append("select date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timeZone + "-8)*60) minute) as fiveMinute,c.channelid,count(distinct c.deviceid) from (");
            sb.append("select a.eventtime,a.channelid,a.deviceid from ");
            sb.append("(select substring_index(group_concat(distinct channelid order by eventtime),',',1) as channelid ,deviceid, min(eventtime) as eventtime from ");
            //logday 前后一天之内的数据,减少数据读取量
            sb.append("realtime_steplogreport where logday >= "+start+" and logday <= "+end+" " +
                    "and eventtime >= "+startTime+" and eventtime <= "+endTime+" " +
                    "group by deviceid) a ");
            // 之前没有出现过的设备
            sb.append("left join totalsteplogreport b on a.deviceid = b.deviceid and b.createday < '"+day+"' and b.timezone = "+timeZone+" ");
            // Table a already has one row per device, so this grouping keeps one row per device
            // and the outer count(distinct deviceid) counts each new device in exactly one slot.
            sb.append("where b.deviceid is null group by a.deviceid,a.channelid)c ");
            sb.append("group by fiveMinute,c.channelid ");

            String sql = sb.toString();
            psmtQuery = super.getMysqlReadStatement(sql);

            resultSet = psmtQuery.executeQuery();

            String insertSQL = new StringBuilder("insert into ").append(TABLE)
                    .append(" (day,timezone,time,serverid,channelid,platformid,activenum,livenum) values (?,")
                    .append(timeZone)
                    .append(",?,'0',?,'0',?,?)")
                    .toString();

            psmtInsert = super.getMysqlStatement(insertSQL);

            // 删除
            String delete = "delete from "+TABLE+" where day = '"+day+"' and timezone = "+timeZone+" and serverid = '0' and platformid = '0' " +
                    "and channelid != '0' ";
            // Removes this day's rows with a non-zero channel first, so the batch rewrites them
            // rather than adding a second copy.
            psmtInsert.addBatch(delete);

            Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(day).getTime());

            while(resultSet.next()){
                psmtInsert.setTimestamp(1, dayTimestamp);
                // Characters 11 to 15 of the yyyy-MM-dd HH:mm:ss value are the HH:mm label stored
                // in time.
                psmtInsert.setString(2,resultSet.getString(1).substring(11,16));
                // channelid is read and bound as an int here, whereas the other channel jobs bind
                // it as a string.
                psmtInsert.setInt(3,resultSet.getInt(2));
                psmtInsert.setInt(4,resultSet.getInt(3));
                // livenum has no source in this query and is always written as 0.
                psmtInsert.setInt(5,0);
                psmtInsert.addBatch();
            }

            psmtInsert.executeBatch();
            psmtInsert.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());

        }finally{
            super.closeAllConnection(psmtQuery, psmtInsert, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Returns without work unless given exactly three arguments and a day getDay can parse.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        RealTimeSteplogreport realTimeSteplogreport = new RealTimeSteplogreport();
        realTimeSteplogreport.selectAndInsertMysql(args[0], args[1], args[2]);

    }
}
