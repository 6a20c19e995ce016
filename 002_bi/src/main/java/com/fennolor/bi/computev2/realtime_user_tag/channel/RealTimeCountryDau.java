/*
 * Counts the distinct active users per channel and user tag for one day and timezone, and upserts
 * each count into realtime_dau_tag together with an "HH:mm" label. The label comes from the latest
 * activity time, rounded down to a multiple of 300 seconds. selectAndInsertMysql first builds SQL
 * fragments for the day filter, the label expression and the optional user exclusion. It then runs
 * one read query and streams its rows into a single insert batch, which is committed at the end.
 * main runs it only when given exactly three arguments whose first parses as a date.
 */
package com.fennolor.bi.computev2.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryDau extends SQLBase {
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    private final static String TABLE = "realtime_dau_tag";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        try {
            String join = "";
            String where = "";
            // When the flag is "true", the left join plus "c.userid is null" keep only users that
            // have no remove_userid row with usertype 1 dated on or after mOpenDate.
            if ((remove_userid != null) && remove_userid.equals("true")) {
                join = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate + "' and c.usertype = 1 ";
                where = " and c.userid is null ";
            }
            String time;
            String logTime;
            // In multi-timezone mode a day D is matched by logday from D-1 to D+1 (yyyyMMdd),
            // narrowed by eventtime to 00:00:00 through 23:59:59 of D in the given timezone. Rows
            // filed under a neighbouring logday therefore still count when their eventtime falls
            // inside D.
            if (is_multi_timezone.equals("true")) {
                String beforeOneDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextOneDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long stamp_st2	= TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long stamp_et2 	= TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // floor(x/300)*300 rounds the latest eventtime down to a multiple of 300 seconds,
                // so 1000 becomes 900. The result is then shifted by (timezone - 8) * 60 minutes.
                time = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
                logTime = " a.logday >=" + beforeOneDay + " and a.logday <=" + nextOneDay + " and a.eventtime >=" + stamp_st2 + " and a.eventtime <=" + stamp_et2 + " ";
            } else {
                String logDay = day.replaceAll("-", "");
                time = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                logTime = " a.logday = " + logDay + " ";
            }

            // Subquery a counts distinct users per tag and channel; the inner join drops users
            // that have no realtime_tag row. Subquery b gives each channel a single label from its
            // latest activity, and joining on channelid attaches that label to every tag row of
            // the channel.
            String sql = "select b.fiveMinute, a.channelid, a.tagvalue, a.nums from " +
                    "(select b.tagvalue, a.channelid, count(distinct a.userid) as nums from realtime_activeuser a force index(activeuser_logday_index) " +
                    "inner join realtime_tag b on a.userid = b.userid" + join + " where " + logTime + where + " group by b.tagvalue, a.channelid)a " +
                    "inner join (select channelid, " + time + " from realtime_activeuser a force index(activeuser_logday_index) where " + logTime + " group by channelid)b on a.channelid = b.channelid";


            // By-hour mode swaps in a query on realtime_activeuser_tagvalue in which one scalar
            // label is shared by all rows and empty tags are skipped. It keeps the same column
            // order (label, channel, tag, count), so the loop below reads either query.
            if ("true".equals(realtime_compute_byHour)){
                //按小时计算
                sql = "select (select " + time + " from realtime_activeuser a force index(activeuser_logday_index) where " + logTime + ") as fiveminute," +
                        " a.channelid, a.usertagvalue, count(distinct a.userid) from realtime_activeuser_tagvalue a force index(activeuser_logday_index)" + join +
                        " where " + logTime + where + " and a.usertagvalue != '' group by a.usertagvalue, a.channelid";
            }
            selectStatement = getMysqlReadStatement(sql);
            resultSet = selectStatement.executeQuery();
            // timezone is written into the SQL text, and serverid and platformid are fixed to '0'.
            // When a row with the same unique key already exists, only its dau is replaced.
            insertStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?," + timezone + ",?,'0',?,'0',?,?) ON DUPLICATE KEY UPDATE dau=VALUES(dau)");

            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                insertStatement.setTimestamp(1, ts);//day
                // Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" value are its "HH:mm" part.
                insertStatement.setString(2, resultSet.getString(1).substring(11, 16));
                insertStatement.setString(3, resultSet.getString(2));
                // A null tag is stored as "UnknownUser".
                insertStatement.setString(4, (resultSet.getString(3)== null ? "UnknownUser" : resultSet.getString(3)));
                insertStatement.setInt(5, resultSet.getInt(4));
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();
            // The whole batch is committed at once, on the insert statement's connection.
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs whether or not the work above throws.
            closeAllConnection(selectStatement, insertStatement,resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeCountryDau().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
