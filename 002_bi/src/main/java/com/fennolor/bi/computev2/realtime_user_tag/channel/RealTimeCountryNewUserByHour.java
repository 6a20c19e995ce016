/*
 * Counts, per hour, channel and tag value, the distinct new users of one day and rewrites the
 * counts into realtime_new_user_tag_by_hour. Each new user is placed in the hour of their earliest
 * activity on a channel that day. New users are active users with a realtime_tag row and no
 * totalusercreate row dated before day in the given timezone, optionally minus those listed in
 * remove_userid. When realtime_compute_byHour is "true", the counts come straight from
 * totalusercreate. Results go through RealTimeComputeUtil.getByHourById, the day's channel rows
 * are deleted, and the new rows are batch inserted and committed.
 */
package com.fennolor.bi.computev2.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 实时计算：按渠道、标签、小时统计当天新增用户数
 *
 * write to table: realtime_new_user_tag_by_hour
 **/
@Slf4j(topic = "calculate")
public class RealTimeCountryNewUserByHour extends SQLBase {

    private static final String TABLE = "realtime_new_user_tag_by_hour";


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
            // When remove_userid is "true", users found in remove_userid with usertype 1 from
            // mOpenDate on are excluded through a left join and an is-null test. Otherwise both
            // fragments are empty.
            if (this.remove_userid != null && this.remove_userid.equals("true")) {
                remove_user_join = " left join remove_userid e on a.userid = e.userid and e.day >= '" + mOpenDate + "' and e.usertype = 1 ";
                remove_user_where = " and e.userid is null ";
            }
            //根据是否多时区来拼接时间字段和条件
            String timeColumn = "";
            String secondFilter = "";
            String hourSelect = "";
            // Multi-timezone mode uses eventtime, which is bounded to the local day in the given
            // timezone after scanning logday from preDay to nextDay. The other mode uses logtime
            // and a single logday.
            if (is_multi_timezone.equals("true")) {
                String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
                String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");
                long minTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
                long maxTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);

                timeColumn = " eventtime ";
                // The outer query reads a.eventtime, which here is the per-user minimum named by
                // timeColumn. The value is shifted by (timezone-8) hours, so timezone 9 adds 60
                // minutes, and the hour is the first 13 characters.
                hourSelect = " substring(date_add(FROM_UNIXTIME(a.eventtime), interval ((" + timezone +"-8)*60) minute),1,13) as hour ";
                secondFilter = " a.logday >=" + preDay + " and a.logday <= "+nextDay+" and a.eventtime >= "+minTime+" and a.eventtime <= "+maxTime+" ";
            } else {
                timeColumn = " logtime ";
                hourSelect = " substring(a.logtime,1,13) as hour ";
                secondFilter = " a.logday = " + day.replaceAll("-","") + " ";
            }


            // The inner query keeps each channel and user's earliest activity time. The outer
            // query buckets that time by hour. A user seen at 09:10 and again at 11:40 on one
            // channel is therefore counted once, in hour 09, while a user on two channels is
            // counted under each channel.
            String mysqlSql = "select "+hourSelect+", a.channelid, a.tagvalue, count(distinct a.userid) from " +
                            "(select min(a."+timeColumn+") "+timeColumn+",b.tagvalue,a.userid,a.channelid from realtime_activeuser a force index(activeuser_logday_index) " +
                            " left join realtime_tag b on a.userid=b.userid " +
                            " left join totalusercreate c on a.userid=c.userid and c.createday <'"+ day +"' and c.timezone = "+timezone+" " +
                                remove_user_join+
                            " where "+secondFilter + remove_user_where+" and b.userid is not null and c.userid is null " +
                            " group by a.channelid,a.userid)a group by hour, a.channelid, a.tagvalue";

            if ("true".equals(this.realtime_compute_byHour)) {
                // This mode counts distinct userids created on day with a non-empty tagvalue,
                // grouping by the hour of their creation logtime instead of their first activity.
                mysqlSql = "select substring(logtime,1,13) as hour, channel, tagvalue, count(distinct userid) from totalusercreate where createday = '"+day+"' and timezone = " + timezone + " and tagvalue != '' group by hour, channel, tagvalue";
            }

            preparedStatementSelect = getMysqlReadStatement(mysqlSql);
            rs = preparedStatementSelect.executeQuery();
            // getByHourById converts the rows into objects whose hour, id, tagvalue and res supply
            // the hour, channel, tag value and count bound below.
            List<UserResultObj> listData = RealTimeComputeUtil.getByHourById(rs, day);
            
            // No ON DUPLICATE KEY clause is used here, so the delete that follows is what lets a
            // rerun replace the day's rows.
            String insertSql = "insert into "+TABLE+" " +
                    " (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user) values (?,"+timezone+",?,'0',?,'0',?,?)"; 
            preparedStatementInsert = getMysqlStatement(insertSql);

            // The delete removes only the day's rows with a non-zero channelid and zero platformid
            // and serverid, so rows with channelid '0' survive.
            String deleteSql = "delete from "+TABLE+" " +
                    " where day = '"+day+"' and timezone = " + timezone+ " and channelid != '0' and platformid = '0' and serverid = '0'";
            preparedStatementInsert.execute(deleteSql);
            // A single day timestamp is reused for every row, and timezone is fixed in the SQL
            // text.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            for (UserResultObj obj : listData) {
                Integer hour = obj.getHour();
                String channel = obj.getId();
                String country = obj.getTagvalue();
                Integer num = obj.getRes();

                preparedStatementInsert.setTimestamp(1, timestamp);
                preparedStatementInsert.setInt(2, hour);
                preparedStatementInsert.setString(3, channel);
                preparedStatementInsert.setString(4, country);
                preparedStatementInsert.setInt(5,num);
                preparedStatementInsert.addBatch();
            }
            // One batch execution is followed by a commit on the insert statement's connection.
            // The finally block hands statements and result set to closeAllConnection regardless
            // of failure.
            preparedStatementInsert.executeBatch();
            preparedStatementInsert.getConnection().commit();
            log.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatementSelect,preparedStatementInsert,rs);
        }
    }


    /**
     * Expects day, statementId and timezone, and returns quietly when the count differs from three
     * or DateUtil.getDay returns null.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeCountryNewUserByHour obj = new RealTimeCountryNewUserByHour();
        obj.selectAndInsertMysql(args[0],args[1],args[2]);

    }

}
