/*
 * Counts paying users per hour of one day and rewrites that day's rows in
 * realtime_addcash_user_by_hour for the given timezone. Unlike the five-minute job, a user is
 * counted in every hour in which they paid, not only the hour of their first payment. When
 * ifornot_spark is "1", tags are joined in and the hour is cut from the query result directly;
 * otherwise RealTimeComputeUtil turns the hour strings into a map of hour to count. Both branches
 * delete the old rows and batch-insert the new ones.
 */
package com.fennolor.bi.compute_timezone.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每小时付费玩家数入库
 */
public class RealTimeAddCashUserByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


    @Override
    public void selectAndInsertMysql(String day, String accessid, String timeZone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, accessid, timeZone);
        // Normalises the offset text, e.g. "1E1" becomes "10", and throws on non-numeric input
        // before any query runs.
        String zoneOffset = new BigDecimal(timeZone).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement psStatement = null;
        Statement statement = null;
        ResultSet queryResult = null;
        try{
            String hourField  = " logtime ";
            String condition = " a.dt = '" + day + "' ";
            if(is_multi_timezone.equals("true")){
                String beforeDay = DateUtil.getFewDaysAgoString(day, -1);
                String afterDay = DateUtil.getFewDaysAgoString(day, 1);
                //该时区0点0分0秒的时间戳
                long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00",timeZone);
                //该时区23点59分59秒的时间戳
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timeZone);
                // Formats eventtime, shifts it by zoneOffset hours and casts it back to text, so
                // that the substrings below cut out the local hour.
                hourField = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + zoneOffset + ") as String) ";
                // Reads the partitions one day before and after the given day, then keeps only
                // events between the zone's local 00:00:00 and 23:59:59.
                condition = " a.dt >= '" + beforeDay + "' and a.dt <= '"+ afterDay +"' and a.eventtime >= " + beginTime + " and a.eventtime <= " + endTime + " ";
            }
            //查数据
            statement = getBigDataStatement(accessid);
            String sql = null;
            if(ifornot_spark.equals("1")){
                // SQL substring is 1-based, so positions 12 and 13 of yyyy-MM-dd HH:mm:ss are the
                // two hour digits, e.g. 10:35:00 gives 10.
                sql = "select substring(" + hourField + ",12,2) as hour, b.tagvalue, count(distinct userid) from addcash a inner join tag b on a.userid = b.id where " + condition + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "'  group by hour, b.tagvalue";
                queryResult = statement.executeQuery(sql);
                String insertSql = "insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values (?,"+ zoneOffset +",?,?,?,?,?,?)";
                psStatement = getMysqlStatement(insertSql);
                // Runs at once instead of joining the batch, so the old rows are removed before
                // any insert is queued; the delete covers every tag value.
                psStatement.execute("delete from realtime_addcash_user_by_hour where day = '" + day + "' and timezone = " + zoneOffset + " and serverid = '0' and channelid = '0' and platformid = '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (queryResult.next()){
                    psStatement.setTimestamp(1,timestamp);
                    // The two-digit hour text is read as an int, e.g. "07" becomes 7.
                    psStatement.setInt(2,queryResult.getInt(1));
                    psStatement.setString(3,"0");
                    psStatement.setString(4,"0");
                    psStatement.setString(5,"0");
                    psStatement.setString(6, queryResult.getString(2));
                    psStatement.setInt(7, queryResult.getInt(3));
                    psStatement.addBatch();
                }
                psStatement.executeBatch();
                psStatement.getConnection().commit();

            }else{
                // Keeps the first 13 characters, yyyy-MM-dd HH, so each hour key still carries its
                // date for RealTimeComputeUtil to check against the given day.
                sql = "select substring(" + hourField + ",1,13) as hour, count(distinct userid) from addcash a where " + condition + " group by hour";
                queryResult = statement.executeQuery(sql);
                // The map is keyed by hour, and its values are the user counts that become one row
                // per hour.
                Map<Integer,Integer> addcashByHour = RealTimeComputeUtil.getAddCashUserByHourByAll(queryResult, day);
                String insertSql = "insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,addcash_user) values (?,"+ zoneOffset +",?,?,?,?,?)";
                psStatement = getMysqlStatement(insertSql);
                // Here the delete is queued as the first batch entry and runs with the inserts
                // when executeBatch is called.
                psStatement.addBatch("delete from realtime_addcash_user_by_hour where day = '" + day + "' and timezone = " + zoneOffset + " and serverid = '0' and channelid = '0' and platformid = '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                for(Map.Entry<Integer, Integer> entry : addcashByHour.entrySet()){
                    Integer hour = entry.getKey();
                    Integer user = entry.getValue();
                    psStatement.setTimestamp(1,timestamp);
                    psStatement.setInt(2,hour);
                    psStatement.setString(3,"0");
                    psStatement.setString(4,"0");
                    psStatement.setString(5,"0");
                    psStatement.setInt(6, user);
                    psStatement.addBatch();
                }
                psStatement.executeBatch();
                psStatement.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            // Closes both statements and the result set on success and on failure.
            closeAllConnection(psStatement,statement,queryResult);
        }

    }



    public static void main(final String[] args) throws Exception {
        // Requires a day, an access id and a timezone offset; any other input exits silently.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new RealTimeAddCashUserByHour().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }

}
