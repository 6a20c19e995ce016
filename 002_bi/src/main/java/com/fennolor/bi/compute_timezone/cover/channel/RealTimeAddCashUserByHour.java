/*
 * Counts the distinct paying users per hour of one local day, per channel and also per tagvalue
 * when ifornot_spark is "1". It then rewrites the channel-level rows of
 * realtime_addcash_user_by_hour for that day and timezone. The inherited is_multi_timezone flag
 * decides where the hour comes from: eventtime shifted by the timezone, or logtime as stored. The
 * spark branch binds the hour straight from the query row. The other branch hands the raw rows to
 * RealTimeComputeUtil.getAddCashUserByHour and writes the hour-and-channel keys it returns. Both
 * branches delete first, batch the inserts and commit once.
 */
package com.fennolor.bi.compute_timezone.cover.channel;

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

public class RealTimeAddCashUserByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The parsed value is discarded. The call only makes a timezone that is not a whole
        // number, such as "5.5" or null, fail with NumberFormatException before any query text is
        // built.
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement insertMysql = null;
        Statement bigDataStatement = null;
        //hive查询结果
        ResultSet bigDataResultSet = null;
        try {
            String timeField = "";
            String whereClause = "";
            if (is_multi_timezone.equals("true")) {
                // The dt range spans day-1 to day+1. The eventtime bounds, built from day's first
                // and last second in the given timezone, then cut that range down to the local
                // day.
                String dtStart = DateUtil.getFewDaysAgoString(day, -1);
                String dtEnd = DateUtil.getFewDaysAgoString(day, 1);
                long timestampStart = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long timestampEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // hours_add shifts the formatted eventtime by the timezone hours. The cast keeps
                // it a 'yyyy-MM-dd HH:mm:ss' string, so the substring calls below can read the
                // hour from fixed positions.
                timeField = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) ";
                whereClause = " a.dt >= '" + dtStart + "' and a.dt <= '" + dtEnd + "' and a.eventtime >= " + timestampStart + " and a.eventtime <= " + timestampEnd + " ";
            } else {
                // Single-timezone data uses logtime as stored and only day's dt partition.
                timeField = " logtime ";
                whereClause = " a.dt = '" + day + "' ";
            }

            //按小时统计充值账号数
            bigDataStatement = this.getBigDataStatement(statementId);
            if (ifornot_spark.equals("1")) {
                // substring(...,12,2) takes the two hour digits of 'yyyy-MM-dd HH:mm:ss', so
                // 07:15:00 gives '07'. The join to tag on userid supplies tagvalue, limited to tag
                // partitions from mOpenDate through day. A user who pays in two different hours is
                // counted in both.
                bigDataResultSet = bigDataStatement.executeQuery("select substring(" + timeField + ",12,2) as hour," +
                        "channel, tagvalue, count(distinct userid) from addcash a inner join tag b on " +
                        "a.userid = b.id where " + whereClause + " and b.dt >= '"+mOpenDate+"' and b.dt <= '"+day+"'  " +
                        "group by hour, channel, tagvalue");

                insertMysql = this.getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) " +
                        "values (?," + timezone + ",?,'0',?,'0',?,?)");
                // execute runs the delete at once, ahead of the batched inserts. It removes only
                // rows whose channelid is not '0' for this day and timezone.
                insertMysql.execute("delete from realtime_addcash_user_by_hour where day = '" + day + "' and timezone = "+ timezone + " and serverid = '0' and platformid = '0' and channelid != '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (bigDataResultSet.next()) {
                    insertMysql.setTimestamp(1, timestamp);
                    insertMysql.setInt(2, bigDataResultSet.getInt(1));
                    insertMysql.setString(3, bigDataResultSet.getString(2));
                    insertMysql.setString(4, bigDataResultSet.getString(3));
                    insertMysql.setInt(5, bigDataResultSet.getInt(4));
                    insertMysql.addBatch();
                }
                insertMysql.executeBatch();
                insertMysql.getConnection().commit();
            } else {
                // Here the substring keeps the first 13 characters, 'yyyy-MM-dd HH', and no tag
                // join is made, so these rows carry no tagvalue. The helper receives day along
                // with the rows.
                bigDataResultSet = bigDataStatement.executeQuery("select substring(" + timeField + ",1,13) as hour,channel," +
                        "count(distinct userid) from addcash a where " + whereClause + " group by hour,channel");
                Map<HourAndIdBean, Integer> resultMap = RealTimeComputeUtil.getAddCashUserByHour(bigDataResultSet, day);
                insertMysql = this.getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,addcash_user) " +
                        "values (?," + timezone + ",?,'0',?,'0',?)");
                insertMysql.execute("delete from realtime_addcash_user_by_hour where day = '" + day + "' and timezone = "+ timezone + " and serverid = '0' and platformid = '0' and channelid != '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                for (Map.Entry<HourAndIdBean, Integer> hourAndNum : resultMap.entrySet()) {
                    HourAndIdBean hourAndIdBean = hourAndNum.getKey();
                    Integer addcashUser = hourAndNum.getValue();
                    insertMysql.setTimestamp(1, timestamp);
                    insertMysql.setInt(2, hourAndIdBean.getHour());
                    insertMysql.setString(3, hourAndIdBean.getId());
                    insertMysql.setInt(4, addcashUser);
                    insertMysql.addBatch();
                }
                insertMysql.executeBatch();
                insertMysql.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            this.closeAllConnection(insertMysql, bigDataStatement, bigDataResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with three arguments and a day for which DateUtil.getDay returns non-null;
        // anything else exits silently.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeAddCashUserByHour realTimeAddCashUserByHour = new RealTimeAddCashUserByHour();
            realTimeAddCashUserByHour.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
