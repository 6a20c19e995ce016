/*
 * Builds one day's real-time cash totals per channel and tag and rewrites them into
 * realtime_device_ltv. The first query sums today's cash from devices created in the 59 days up to
 * yesterday, per creation day. The second sums cash from devices with no creation record before
 * today and files it under today. Both feed one insert batch. When realtimeDataInsertOffline is
 * set, the same totals are folded into cashMap and written to new_device_ltv after the first
 * commit.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDeviceLTV extends SQLBase {
    private final static Logger logger = LoggerFactory.getLogger("calculate");
    private final static String TABLE = "realtime_device_ltv";

    public RealTimeDeviceLTV() {
    }

    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        logger.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        PreparedStatement cashStmt = null;
        PreparedStatement tagStmt = null;

        ResultSet cashRS = null;
        ResultSet tagRS = null;
        // These two dates keep their dashes because they are compared with createday; the logday
        // values below have them removed.
        String yesterday = DateUtil.getFewDaysAgoString(day, -1);
        String fiftynine = DateUtil.getFewDaysAgoString(day, -59);

        try {
            String selectRealTime;
            List<Object> realTimeParams = new ArrayList<>();
            // In multi-timezone mode, logday spans the day before to the day after and eventtime
            // is bounded to the local day, both inlined; otherwise one logday value is bound as a
            // parameter.
            if(is_multi_timezone.equals("true")){
                String yesterday_timeZone = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                Long startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
                Long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);

                selectRealTime = " a.logday >=" +yesterday_timeZone + " and a.logday <=" + tomorrow +
                        " and a.eventtime >=" + startTime + " and a.eventtime <=" + endTime+" ";
            }else {
                String select_logday = day.replaceAll("-", "");
                selectRealTime = " a.logday = ? ";
                realTimeParams.add(select_logday);
            }

            // Joins today's cash to devices created between day-59 and yesterday in this timezone,
            // excluding channel '0'. The sum is grouped by creation day, channel and tag.
            String sql = "select createday, channel, sum(cashadd), tagvalue from realtime_addcash a join (" +
                    "select createday, channel, deviceid, tagvalue from tagtotalmaccreate " +
                    "where createday>=? and createday<=? and timezone = ? and channel != '0')b " +
                    "on a.deviceid = b.deviceid where " +selectRealTime+"  " +
                    "group by createday, channel, tagvalue order by createday, channel";
            // Per device, the first channelid by logtime (first element of the ordered
            // group_concat) and the summed cash. The left join with the null check keeps only
            // devices that have no totalmaccreate row dated before day in this timezone. The tag
            // column and its join come from realtimeDeviceidTagFieldSql and
            // realtimeDeviceidTagJoinSql.
            String cashTagSql = "select channelid, sum(totalcash), "+ realtimeDeviceidTagFieldSql()+
                    " from (select substring_index(group_concat(distinct channelid order by logtime),',',1) as channelid," +
                    " deviceid, sum(cashadd) as totalcash from realtime_addcash a where " +
                    selectRealTime+
                    " group by deviceid)a left join " +
                    "totalmaccreate b on a.deviceid = b.deviceid and b.createday < ?" +
                    " and b.timezone = ?" + realtimeDeviceidTagJoinSql() +
                    " where b.deviceid is null group by channelid, tagvalue";

            cashStmt = getMysqlReadStatement(sql);
            // The date range and timezone occupy indexes 1 to 3 because the real-time filter comes
            // later in the SQL, so any logday value goes to index 4.
            cashStmt.setString(1, fiftynine);
            cashStmt.setString(2, yesterday);
            cashStmt.setString(3, timezone);
            setParameters(cashStmt, 4, realTimeParams);
            cashRS = cashStmt.executeQuery();
            tagStmt = getMysqlReadStatement(cashTagSql);
            // In this query the real-time filter comes first, so day and timezone follow directly
            // after however many logday values were bound.
            setParameters(tagStmt, 1, realTimeParams);
            tagStmt.setString(realTimeParams.size() + 1, day);
            tagStmt.setString(realTimeParams.size() + 2, timezone);
            tagRS = tagStmt.executeQuery();
            pstmt = getMysqlStatement("insert into realtime_device_ltv (day, timezone, serverid, channelid, platformid, createday, total_cash, tagvalue) values " +
                    "(?,?,?,?,?,?,?,?)");
            // Deletes this day's channel rows for the timezone before inserting, so both result
            // sets replace the previous run.
            try (PreparedStatement deleteStmt = pstmt.getConnection().prepareStatement("delete from realtime_device_ltv where day = ? and timezone = ? and serverid = '0' and platformid = '0' and channelid != '0' ")) {
                deleteStmt.setString(1, day);
                deleteStmt.setString(2, timezone);
                deleteStmt.execute();
            }
            Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());
            //map格式：createday|platformid,totalcash
            Map<String,Integer> cashMap = new HashMap<>();
            while(cashRS.next()){
                String createdDay = cashRS.getString(1);
                String  channelid=cashRS.getString(2);
                int totalcash = cashRS.getInt(3);

                pstmt.setTimestamp(1, dayTime);
                pstmt.setString(2, timezone);
                pstmt.setString(3, "0");
                pstmt.setString(4, channelid);
                pstmt.setString(5, "0");
                pstmt.setString(6, createdDay);
                pstmt.setInt(7, totalcash);
                pstmt.setString(8,cashRS.getString(4));
                pstmt.addBatch();

                // The last character of channelid becomes the second half of the key, and the
                // total is added both to that key and to the createday|0 key. For example, 30 from
                // a channel ending in 3 and 20 from one ending in 5 give X|3 = 30, X|5 = 20 and
                // X|0 = 50. channelid must be non-empty.
                if(realtimeDataInsertOffline==true){
                    String ptid= channelid.substring(channelid.length() - 1);
                    String key=createdDay+"|"+ptid;
                    // computeIfAbsent returns the running total, or stores and returns 0 the first
                    // time, and put then stores the new sum.
                    cashMap.put(key,totalcash+cashMap.computeIfAbsent(key, k->0));
                    String allKey=createdDay+"|0";
                    cashMap.put(allKey,totalcash+cashMap.computeIfAbsent(allKey, k->0));
                }
            }
            // These rows are today's new devices, so createday is the job's day rather than a
            // value from the query.
            while(tagRS.next()){
                String  channelid=tagRS.getString(1);
                int totalcash = tagRS.getInt(2);

                pstmt.setTimestamp(1, dayTime);
                pstmt.setString(2, timezone);
                pstmt.setString(3, "0");
                pstmt.setString(4, channelid);
                pstmt.setString(5, "0");
                pstmt.setString(6, day);
                pstmt.setInt(7, totalcash);
                pstmt.setString(8, tagRS.getString(3));
                pstmt.addBatch();

                if(realtimeDataInsertOffline==true){
                    String ptid= channelid.substring(channelid.length() - 1);
                    String key=day+"|"+ptid;
                    cashMap.put(key,totalcash+cashMap.computeIfAbsent(key, k->0));
                    String allKey=day+"|0";
                    cashMap.put(allKey,totalcash+cashMap.computeIfAbsent(allKey, k->0));
                }
            }
            pstmt.executeBatch();
            pstmt.getConnection().commit();

            // The offline rows are written only after the real-time batch has been committed.
            if(realtimeDataInsertOffline==true){
                insertOfflineTable(day, timezone, cashMap);
            }

            logger.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(cashStmt, tagStmt, pstmt, cashRS, tagRS);

        }
    }

    /**
     * Replaces the new_device_ltv rows for endday = day in this timezone with channelid '0' and
     * serverid 0. It writes one row per cashMap key, with startday and platformid taken from the
     * key, empty tagvalue and addcash_device 0. An empty map still runs the delete.
     */
    public void insertOfflineTable(String day,String timezone,Map<String,Integer> cashMap) throws Exception{
        PreparedStatement pstmt =null;
        try{
            pstmt = getMysqlStatement("insert into new_device_ltv (startday,endday,timezone,tagvalue,serverid,channelid,platformid,addcash_device,cashadd) values (?,?,?,?,'0','0',?,?,?)");
            try (PreparedStatement deleteStmt = pstmt.getConnection().prepareStatement("delete from new_device_ltv where endday = ? and timezone = ? and channelid = '0' and serverid = 0")) {
                deleteStmt.setString(1, day);
                deleteStmt.setString(2, timezone);
                deleteStmt.execute();
            }

            for(Map.Entry<String, Integer> entry : cashMap.entrySet()){

                // Keys have the form createday|suffix, so index 0 is the start day and index 1 the
                // platformid value.
                String[] tmp=entry.getKey().split("\\|");
                String startDay=tmp[0];
                pstmt.setString(1, startDay);
                pstmt.setString(2, day);
                pstmt.setString(3, timezone);
                pstmt.setString(4, "");
                pstmt.setString(5,tmp[1]);
                pstmt.setLong(6, 0);
                pstmt.setLong(7, entry.getValue());
                pstmt.addBatch();
            }

            pstmt.executeBatch();
            pstmt.getConnection().commit();

        }
        finally {
            closeAllConnection(pstmt);

        }
    }

    /**
     * Binds values in order from startIndex; the callers pass 4 for the first query and 1 for the
     * second.
     */
    private static void setParameters(PreparedStatement statement, int startIndex, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(startIndex + i, params.get(i));
        }
    }

    /**
     * Acts only on three arguments with a parseable first date; otherwise nothing runs.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                new RealTimeDeviceLTV().selectAndInsertMysql(args[0],args[1],args[2]);
            }
        }
    }
}
