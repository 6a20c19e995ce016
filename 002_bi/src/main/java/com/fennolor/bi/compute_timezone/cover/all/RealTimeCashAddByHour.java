/*
 * Sums the cashadd amounts per hour of one day and rewrites that day's rows in
 * realtime_cashadd_by_hour for the given timezone. The query groups by yyyy-MM-dd HH text, and
 * RealTimeComputeUtil turns that into a map of hour to amount. The old rows are deleted, one row
 * per map entry is batch-inserted, and a commit follows.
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
 * 每小时流水入库
 */
public class RealTimeCashAddByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


    @Override
    public void selectAndInsertMysql(String day, String accessid, String timeZone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, accessid, timeZone);
        String zoneOffset = new BigDecimal(timeZone).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement psStatement = null;
        Statement statement = null;
        ResultSet queryResult = null;
        try{
            // There is no table alias in this query, so the column and the condition names stay
            // unprefixed; the first 13 characters give yyyy-MM-dd HH.
            String hourField  = " substring(logtime,1,13) as hour ";
            String condition = " dt = '" + day + "' ";
            if(is_multi_timezone.equals("true")){
                String beforeDay = DateUtil.getFewDaysAgoString(day, -1);
                String afterDay = DateUtil.getFewDaysAgoString(day, 1);
                //该时区0点0分0秒的时间戳
                long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00",timeZone);
                //该时区23点59分59秒的时间戳
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timeZone);
                // Formats eventtime, shifts it by zoneOffset hours and cuts it to yyyy-MM-dd HH,
                // so grouping happens by local hour.
                hourField = " substring(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + zoneOffset + ") as String),1,13) as hour ";
                // Reads the partitions one day either side of the given day, then keeps only
                // events within the zone's local 00:00:00 to 23:59:59.
                condition = " dt >= '" + beforeDay + "' and dt <= '"+ afterDay +"' and eventtime >= " + beginTime + " and eventtime <= " + endTime + " ";
            }
            //查数据
            statement = getBigDataStatement(accessid);
            String sql = "select " + hourField + ", sum(cashadd) from addcash where " + condition + " group by hour";
            queryResult = statement.executeQuery(sql);
            // Passes the day along with the rows, and the result maps each hour to its summed
            // amount.
            Map<Integer,Integer> cashAddByHour = RealTimeComputeUtil.getCashAddMapByHourByAll(queryResult, day);
            //入库
            String insertSql = "insert into realtime_cashadd_by_hour (day,timezone,hour,serverid,channelid,platformid,cashadd) values (?,"+ zoneOffset +",?,?,?,?,?)";
            psStatement = getMysqlStatement(insertSql);
            // Runs immediately, before the batch is built, and removes the day's rows for this
            // timezone.
            psStatement.execute("delete from realtime_cashadd_by_hour where day = '" + day + "' and timezone = " + zoneOffset + " and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            for(Map.Entry<Integer, Integer> entry : cashAddByHour.entrySet()){
                Integer hour = entry.getKey();
                Integer cash = entry.getValue();
                psStatement.setTimestamp(1,timestamp);
                psStatement.setInt(2,hour);
                psStatement.setString(3,"0");
                psStatement.setString(4,"0");
                psStatement.setString(5,"0");
                psStatement.setInt(6, cash);
                psStatement.addBatch();
            }
            psStatement.executeBatch();
            psStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            // Closes both statements and the result set whatever the outcome.
            closeAllConnection(psStatement,statement,queryResult);
        }

    }



    public static void main(final String[] args) throws Exception {
        // Needs exactly a day, an access id and a timezone offset; otherwise it exits silently.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new RealTimeCashAddByHour().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }

}
