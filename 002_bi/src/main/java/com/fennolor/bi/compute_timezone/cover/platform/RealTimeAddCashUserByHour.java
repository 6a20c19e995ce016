/*
 * Counts distinct paying users per platform and hour of day and writes them to
 * realtime_addcash_user_by_hour. With ifornot_spark equal to "1", the query joins tag rows,
 * extracts the hour in SQL and groups by hour, platform and tag. Otherwise it groups by a
 * date-hour prefix, and RealTimeComputeUtil.getAddCashUserByHour turns the rows into keyed counts.
 * When is_multi_timezone is "true", the time text comes from eventtime shifted by timezone hours,
 * bounded to day by event time. A user paying in two different hours is counted in each.
 */
package com.fennolor.bi.compute_timezone.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时充值激活人数(按小时)
 */
public class RealTimeAddCashUserByHour extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String sparkid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, sparkid, timezone);
        TimeUtil time = new TimeUtil();
        PreparedStatement preparedStatementInsert1 = null;
        Statement statement = null;
        ResultSet set = null;
        try {
            String logTime = " logtime ";
            String subSQL = " a.dt = '" + day + "' ";

            if (is_multi_timezone.equals("true")) {
                String day_1 = DateUtil.getFewDaysAgoString(day, -1);
                String day1 = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // logTime becomes a 'yyyy-MM-dd HH:mm:ss' string in the requested timezone, so the
                // substring positions used below work in both modes.
                logTime = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) ";

                // 多时区下取前后一天的dt分区，并对event时间做范围限制
                subSQL = " a.dt >= '" + day_1 + "' and a.dt <= '" + day1 + "' " +
                        "and a.eventtime >= " + startTime + " and a.eventtime <= " + endTime + " ";
            }

            statement = getBigDataStatement(sparkid);
            if(ifornot_spark.equals("1")) {
                // SQL substring is 1-based, so positions 12 and 13 of 'yyyy-MM-dd HH:mm:ss' are
                // the hour. A '… 09:…' time yields '09', which getInt reads back as 9.
                String addcash = "select substring(" + logTime + ",12,2) as hour,platform, tagvalue, count(distinct userid) " +
                        "from addcash a inner join tag b on a.userid = b.id where " + subSQL + " and b.dt >= '"+ mOpenDate +"' and b.dt <= '"+day+"' group by hour, platform, tagvalue";
                set = statement.executeQuery(addcash);
                preparedStatementInsert1 = getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values " +
                        "(?," + timezone + ",?,'0','0',?,?,?)");
                String deleteSQL = "delete from realtime_addcash_user_by_hour where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'";
                // This branch runs the delete at once with execute rather than queuing it in the
                // batch, so it reaches MySQL before any insert is sent.
                preparedStatementInsert1.execute(deleteSQL);
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (set.next()) {
                    preparedStatementInsert1.setTimestamp(1, timestamp);
                    preparedStatementInsert1.setInt(2, set.getInt(1));
                    preparedStatementInsert1.setString(3, set.getString(2));
                    preparedStatementInsert1.setString(4, set.getString(3));
                    preparedStatementInsert1.setInt(5, set.getInt(4));
                    preparedStatementInsert1.addBatch();
                }
                preparedStatementInsert1.executeBatch();
                preparedStatementInsert1.getConnection().commit();
            } else {
                // Positions 1 to 13 keep 'yyyy-MM-dd HH'. The helper receives these prefixes
                // together with day and returns counts keyed by HourAndIdBean.
                String platFormTime1 = "substring("+logTime+",1,13) as hour";
                String addcash = "select " + platFormTime1 + ", platform,count(distinct userid) from addcash a where " + subSQL + " group by hour,platform";
                set = statement.executeQuery(addcash);
                Map<HourAndIdBean, Integer> platFormToValue = RealTimeComputeUtil.getAddCashUserByHour(set,day);

                preparedStatementInsert1 = getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,addcash_user) values (?," + timezone + ",?,'0','0',?,?)");
                String deleteSql = "delete from realtime_addcash_user_by_hour where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'";
                // Here the delete is queued as the first batch entry, so it runs ahead of the
                // inserts when executeBatch is called.
                preparedStatementInsert1.addBatch(deleteSql);

                //跟根id放入realtime_addcash_user_by_hour
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                // Each entry supplies the hour and platform id from its key and the user count
                // from its value. The Integer value is unboxed to int.
                for (Map.Entry<HourAndIdBean, Integer> entity1 : platFormToValue.entrySet()) {
                    HourAndIdBean key = entity1.getKey();
                    int value = entity1.getValue();

                    preparedStatementInsert1.setTimestamp(1, timestamp);
                    preparedStatementInsert1.setInt(2, key.getHour());
                    preparedStatementInsert1.setString(3, key.getId());
                    preparedStatementInsert1.setInt(4, value);
                    preparedStatementInsert1.addBatch();
                }
                preparedStatementInsert1.executeBatch();
                preparedStatementInsert1.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            // The finally block closes the MySQL statement, the Hive statement and the result set
            // whichever branch ran or failed.
            closeAllConnection(preparedStatementInsert1, statement,set);
        }

    }

    public static void main(String[] args) throws Exception {
        // Returns without work unless there are exactly three arguments and the first parses as a
        // day.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeAddCashUserByHour realTimeAddCashUserByHour = new RealTimeAddCashUserByHour();
        realTimeAddCashUserByHour.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
