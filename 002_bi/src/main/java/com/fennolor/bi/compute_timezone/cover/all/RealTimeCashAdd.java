/*
 * Sums the cashadd amounts into five-minute slots for one day and rewrites that day's rows in
 * realtime_cashadd for the given timezone. Inherited settings choose whether logtime or eventtime
 * is bucketed and whether results are split by tag through a join with the tag table. The sums are
 * read from the big-data store, and one MySQL batch deletes the old rows, inserts one row per
 * slot, or per slot and tag, and commits.
 */
package com.fennolor.bi.compute_timezone.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每5分钟流水入库
 */
public class RealTimeCashAdd extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");



    @Override
    public void selectAndInsertMysql(String day, String accessid, String timeZone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, accessid, timeZone);
        // Normalises the offset text, e.g. "1E1" becomes "10"; the result is written straight into
        // the insert and delete SQL.
        String zoneOffset = new BigDecimal(timeZone).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement psStatement = null;
        Statement statement = null;
        ResultSet queryResult = null;
        try{
            // Floors the epoch seconds to a multiple of 300, e.g. 1000 gives 900, so each payment
            // falls into the five-minute slot that starts there.
            String fiveMinute  = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
            String condition = " a.dt = '" + day + "' ";
            if(is_multi_timezone.equals("true")){
                String beforeDay = DateUtil.getFewDaysAgoString(day, -1);
                String afterDay = DateUtil.getFewDaysAgoString(day, 1);
                //该时区0点0分0秒的时间戳
                long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00",timeZone);
                //该时区23点59分59秒的时间戳
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timeZone);
                // Buckets eventtime the same way, then shifts the formatted time by zoneOffset
                // hours so that slot labels are local times.
                fiveMinute = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + zoneOffset + ") as fiveMinute ";
                // Scans one extra partition on each side and then keeps only the events whose
                // eventtime falls between the zone's 00:00:00 and 23:59:59 on the given day.
                condition = " a.dt >= '" + beforeDay + "' and a.dt <= '"+ afterDay +"' and a.eventtime >= " + beginTime + " and a.eventtime <= " + endTime + " ";
            }
            //查数据
            statement = getBigDataStatement(accessid);
            String sql = null;
            if(ifornot_spark.equals("1")){
                // Joins each payment to its user's tag rows with dt from mOpenDate to the given
                // day; a user with several matching tag rows adds their payments to each of them.
                sql = "select " + fiveMinute + ", b.tagvalue, sum(cashadd) from addcash a inner join tag b on a.userid = b.id where " + condition + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' group by fiveMinute, b.tagvalue";
                queryResult = statement.executeQuery(sql);
                String insertSql = "insert into realtime_cashadd (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) values (?,"+ zoneOffset +",?,?,?,?,?,?)";
                psStatement = getMysqlStatement(insertSql);
                // Queued first in the batch, this delete clears the day's rows for this timezone
                // and every tag, so a rerun replaces the data instead of doubling it.
                psStatement.addBatch("delete from realtime_cashadd where day = '" + day + "' and timezone = " + zoneOffset + " and serverid = '0' and channelid = '0' and platformid = '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (queryResult.next()){
                    psStatement.setTimestamp(1,timestamp);
                    // Characters 11 to 15 of yyyy-MM-dd HH:mm:ss are HH:mm, so a slot starting at
                    // 10:35:00 is stored as 10:35.
                    psStatement.setString(2,queryResult.getString(1).substring(11,16));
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
                // Without the tag join, each slot holds a single total across all users.
                sql = "select " + fiveMinute + ", sum(cashadd) from addcash a where " + condition + " group by fiveMinute";
                queryResult = statement.executeQuery(sql);

                String insertSql = "insert into realtime_cashadd (day,timezone,time,serverid,channelid,platformid,cashadd) values (?,"+ zoneOffset +",?,?,?,?,?)";
                psStatement = getMysqlStatement(insertSql);
                psStatement.addBatch("delete from realtime_cashadd where day = '" + day + "' and timezone = " + zoneOffset + " and serverid = '0' and channelid = '0' and platformid = '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (queryResult.next()){
                    psStatement.setTimestamp(1,timestamp);
                    psStatement.setString(2,queryResult.getString(1).substring(11,16));
                    psStatement.setString(3,"0");
                    psStatement.setString(4,"0");
                    psStatement.setString(5,"0");
                    psStatement.setInt(6, queryResult.getInt(2));
                    psStatement.addBatch();
                }
                psStatement.executeBatch();
                psStatement.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            // Closes both statements and the result set even when a query fails.
            closeAllConnection(psStatement,statement,queryResult);
        }

    }



    public static void main(final String[] args) throws Exception {
        // Expects a day, an access id and a timezone offset; any other input exits silently.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new RealTimeCashAdd().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }

}
