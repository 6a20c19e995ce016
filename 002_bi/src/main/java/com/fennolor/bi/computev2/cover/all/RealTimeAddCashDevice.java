/*
 * Counts paying devices in each 5-minute slot of one day and writes the counts to
 * realtime_addcash_device in MySQL. selectAndInsertMysql first builds a time column, a slot
 * expression and a filter. When the inherited is_multi_timezone flag is "true", these switch to
 * eventtime with a partition window of one day on either side. It then runs one of three query
 * shapes and writes the rows as one batch that begins with a delete of the day's all-'0' rows,
 * followed by a commit. main forwards day, accessid and timezone from the command line.
 */
package com.fennolor.bi.computev2.cover.all;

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
 * 付费设备数
 * 每5分钟付费设备数入库
 */
public class RealTimeAddCashDevice extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");



    @Override
    public void selectAndInsertMysql(String day, String accessid, String timeZone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, accessid, timeZone);
        // The timezone text is normalised by BigDecimal and spliced straight into the SQL as a
        // number, e.g. "8" stays "8" and "1E+1" becomes "10". Text that is not numeric throws
        // NumberFormatException before any query runs.
        String zoneOffset = new BigDecimal(timeZone).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement psStatement = null;
        Statement statement = null;
        ResultSet queryResult = null;
        try{
            String timeField = " logtime ";
            // Rounds each time down to its 5-minute slot, e.g. a logtime of 10:07:42 is floored by
            // 300 seconds to 10:05:00. The expression names logtime, which each inner query below
            // re-exposes under that same alias after taking the per-device min.
            String fiveMinute  = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
            String condition = " a.dt = '" + day + "' ";
            // Compared by equals with the literal "true", so any other value, including other
            // letter case, keeps the single-partition logtime path.
            if(is_multi_timezone.equals("true")){
                String beforeDay = DateUtil.getFewDaysAgoString(day, -1);
                String afterDay = DateUtil.getFewDaysAgoString(day, 1);
                //该时区0点0分0秒的时间戳
                long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00",timeZone);
                //该时区23点59分59秒的时间戳
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timeZone);
                timeField = " eventtime ";
                // eventtime is used as epoch seconds, as in the floor by 300 above. After
                // bucketing, hours_add moves the slot label by the zone offset so it reads in the
                // requested zone's local time.
                fiveMinute = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + zoneOffset + ") as fiveMinute ";
                // Partitions one day before and one day after are scanned because events of the
                // local day can sit in neighbouring dt partitions. The eventtime bounds then trim
                // the rows to that local day.
                condition = " a.dt >= '" + beforeDay + "' and a.dt <= '"+ afterDay +"' and a.eventtime >= " + beginTime + " and a.eventtime <= " + endTime + " ";
            }
            //查数据
            statement = getBigDataStatement(accessid);
            String sql = null;
            // Only the value "1" selects the tag-split query; every other value writes untagged
            // totals.
            if(ifornot_spark.equals("1")){
                // The inner query keeps each device's earliest time per tagvalue, so a device is
                // counted once, in the slot of its first payment of the day. A device joined to
                // two tagvalues is counted once under each. Tag rows are taken from every dt from
                // mOpenDate through day.
                sql = "select " + fiveMinute + ", tagvalue, count(distinct a.deviceid) from " +
                        "(select min(" + timeField + ") as " + timeField + ", deviceid, b.tagvalue from addcash a inner join devicetag b on a.deviceid = b.id " +
                        "where " + condition + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' group by deviceid, b.tagvalue) a group by fiveMinute, tagvalue";
                queryResult = statement.executeQuery(sql);
                String insertSql = "insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device) values (?,"+ zoneOffset +",?,?,?,?,?,?)";
                psStatement = getMysqlStatement(insertSql);
                // Queued ahead of every insert so that executeBatch first removes earlier rows for
                // this day, timezone and the '0' server/channel/platform key. A rerun of the same
                // day then replaces its rows instead of adding a second copy.
                psStatement.addBatch("delete from realtime_addcash_device where day = '" + day + "' and timezone = " + zoneOffset + " and serverid = '0' and channelid = '0' and platformid = '0'");
                // Every inserted row carries this same day value, built once from the parsed day.
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (queryResult.next()){
                    psStatement.setTimestamp(1,timestamp);
                    // Characters 11 to 16 of a 'yyyy-MM-dd HH:mm:ss' slot are its HH:mm part, e.g.
                    // '... 10:05:00' gives '10:05'.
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

            }else {
                sql = "select " + fiveMinute + ", count(distinct a.deviceid) from " +
                        "(select min(" + timeField + ") as " + timeField + ", deviceid from addcash a where " + condition + "  group by deviceid) a group by fiveMinute";

                // When the inherited computeWithRealdeviceid flag is set, each addcash deviceid is
                // looked up as nowdeviceid in realdeviceid and replaced by its realdeviceid.
                // ifnull keeps the original id when no mapping exists. Several current ids that
                // map to one real id therefore count as a single device, placed at their earliest
                // time.
                if (computeWithRealdeviceid) {
                    sql = "select " + fiveMinute + ", count(distinct a.deviceid) from (select min(" + timeField + ") as " + timeField + ", deviceid from " +
                            "(select a." + timeField.trim() + " as " + timeField + ", ifnull(b.realdeviceid, a.deviceid) as deviceid from (select * from addcash a where " + condition + ")" +
                            " a left join (select * from realdeviceid)b on a.deviceid = b.nowdeviceid)a group by deviceid) a group by fiveMinute";
                }
                queryResult = statement.executeQuery(sql);

                String insertSql = "insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, addcash_device) values (?,"+ zoneOffset +",?,?,?,?,?)";
                psStatement = getMysqlStatement(insertSql);
                psStatement.addBatch("delete from realtime_addcash_device where day = '" + day + "' and timezone = " + zoneOffset + " and serverid = '0' and channelid = '0' and platformid = '0'");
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
            closeAllConnection(psStatement,statement,queryResult);
        }

    }



    public static void main(final String[] args) throws Exception {
        // Runs only with exactly three arguments whose first parses as a day; otherwise it returns
        // without doing anything or logging.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new RealTimeAddCashDevice().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }

}
