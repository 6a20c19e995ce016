/*
 * Counts the distinct new users of one day and timezone for each channel and tag value, and
 * upserts each count into realtime_new_user_tag. Each row is filed under the latest five-minute
 * slot seen for its channel. A user counts as new when they are active in realtime_activeuser on
 * the day, have a realtime_tag row, and have no totalusercreate row with an earlier createday in
 * the same timezone. The SQL is built from fragments chosen by is_multi_timezone and
 * remove_userid, or is replaced outright when realtime_compute_byHour is "true". It runs on a read
 * statement, and its rows are batched into a write statement and committed.
 */
package com.fennolor.bi.computev2.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import lombok.extern.slf4j.Slf4j;

/**
 * 实时计算：按渠道、标签统计当天新增用户数（5分钟粒度）
 *
 * write to table: realtime_new_user_tag
 **/
@Slf4j(topic = "calculate")
public class RealTimeCountryNewUser extends SQLBase {


    /**
     * Target table; the insert below names every column it writes.
     */
    private static final String TABLE = "realtime_new_user_tag";


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        log.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementSelect = null;
        ResultSet rs = null;

        try {
            String remove_user_join = "";
            String remove_user_where = "";
            // When remove_userid is "true", users listed in remove_userid with usertype 1 from
            // mOpenDate on are dropped through a left join plus an is-null test. Otherwise both
            // fragments stay empty and no user is excluded.
            if (this.remove_userid != null && this.remove_userid.equals("true")) {
                remove_user_join = " left join remove_userid e on a.userid = e.userid and e.day >= '" + mOpenDate + "' and e.usertype = 1 ";
                remove_user_where = " and e.userid is null ";
            }

            String fiveMinute = "";
            String secondFilter = "";
            // Multi-timezone mode cannot bound a local day by logday alone. It scans logday from
            // preDay to nextDay and keeps only eventtime between 00:00:00 and 23:59:59 of day in
            // the given timezone.
            if (is_multi_timezone.equals("true")) {
                String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
                String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");
                long minTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
                long maxTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);

                // floor(t/300)*300 rounds the latest eventtime down to a five-minute boundary, so
                // 1000 becomes 900. The result is then shifted by (timezone-8) hours, so timezone
                // 5 moves it back 180 minutes.
                fiveMinute = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+ timezone +"-8)*60) minute) as fiveMinute ";
                secondFilter = " a.logday >="+preDay+" and a.logday <="+nextDay+" and a.eventtime >="+minTime+" and a.eventtime <="+maxTime+" ";
            } else {
                // Single-timezone mode rounds the string logtime the same way and matches logday
                // against day with its dashes removed.
                fiveMinute = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300)  as fiveMinute ";
                secondFilter = " a.logday = " + day.replaceAll("-","") + " ";
            }

            // Subquery a counts distinct new users per channel and tag. Subquery b gives each
            // channel's latest five-minute slot under the same filter, so every channel in a finds
            // its slot in b.
            String mysqlSql = "select b.fiveMinute, a.channelid, a.tagvalue, a.nums from "+
                    "(select b.tagvalue, a.channelid,count(distinct a.userid) as nums from realtime_activeuser a force index(activeuser_logday_index)  inner join realtime_tag b on a.userid=b.userid " +
                    " left join totalusercreate c on a.userid=c.userid and c.createday <'"+ day +"' and c.timezone = "+ timezone +"" + remove_user_join +" " +
                    " where "+secondFilter + remove_user_where+" and c.userid is null " +
                    " group by a.channelid, b.tagvalue)a inner join " +
                    "(select channelid, "+fiveMinute+" from realtime_activeuser a force index(activeuser_logday_index) where " +secondFilter+" "+
                    " group by channelid)b on a.channelid = b.channelid";

            // This mode skips activity data and counts straight from totalusercreate rows created
            // on day with a non-empty tagvalue. It uses the day's latest creation logtime, rounded
            // down to five minutes, as the slot for every row.
            if ("true".equals(this.realtime_compute_byHour)) {
                mysqlSql = "select (select from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) from totalusercreate where createday = '"+day+"' and timezone = " + timezone + ") as fiveminute, channel, tagvalue, count(distinct userid) from totalusercreate where createday = '"+day+"' and timezone = " + timezone + " and tagvalue != '' group by channel, tagvalue";
            }

            preparedStatementSelect = getMysqlReadStatement(mysqlSql);
            rs = preparedStatementSelect.executeQuery();

            // Timezone is concatenated into the SQL, and serverid and platformid are fixed at '0'.
            // A row that hits an existing key has its new_user replaced by the fresh count rather
            // than added to it.
            String insertSql = "insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,new_user) values (?,"+timezone+",?,'0',?,'0',?,?)ON DUPLICATE KEY UPDATE new_user=VALUES(new_user)";
            preparedStatementInsert = getMysqlStatement(insertSql);


            // One day timestamp, built once from DateUtil.getDay, is shared by every inserted row.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());

            while (rs.next()) {
                preparedStatementInsert.setTimestamp(1, timestamp);
                // 取 "HH:MM"，按5分钟粒度
                preparedStatementInsert.setString(2,rs.getString(1).substring(11, 16));
                preparedStatementInsert.setString(3, rs.getString(2));
                // A null tag value is stored as UnknownUser instead of null.
                preparedStatementInsert.setString(4, rs.getString(3) == null ? "UnknownUser" : rs.getString(3));
                preparedStatementInsert.setInt(5,rs.getInt(4));
                preparedStatementInsert.addBatch();
            }

            // The whole batch is sent once after the result set is drained and is then committed
            // on the insert statement's connection. The finally block passes both statements and
            // the result set to closeAllConnection even if a step throws.
            preparedStatementInsert.executeBatch();
            preparedStatementInsert.getConnection().commit();
            log.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatementSelect, preparedStatementInsert, rs);
        }
    }


    /**
     * Expects day, statementId and timezone, in that order. It returns silently if the argument
     * count is not three or DateUtil.getDay returns null for the day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeCountryNewUser obj = new RealTimeCountryNewUser();
        obj.selectAndInsertMysql(args[0],args[1],args[2]);
    }

}
