/*
 * Sums the realtime_addcash cashadd of one day's new users per hour, channel and tag value, and
 * rewrites the totals into realtime_new_user_cashadd_tag_by_hour. New users are active users with
 * a realtime_tag row and no totalusercreate row dated before day in the given timezone. When
 * realtime_compute_byHour is "true", they are that day's totalusercreate rows instead. Results go
 * through RealTimeComputeUtil.getByHourById, the day's channel rows are deleted, and the totals
 * are batch inserted and committed.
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
 * 实时计算：按渠道、标签、小时统计当天新增用户的充值金额
 *
 * write to table: realtime_new_user_cashadd_tag_by_hour
 **/
@Slf4j(topic = "calculate")
public class RealTimeCountryNewUserCashAddByHour extends SQLBase {

    private static final String TABLE = "realtime_new_user_cashadd_tag_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        log.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementSelect = null;
        ResultSet rs = null;

        try {
            String hour = "";
            String one = " ";
            String two = " ";
            // one filters the activity alias a, and two filters the cash alias ac. In
            // multi-timezone mode both scan logday from preDay to nextDay and keep eventtime
            // within the local day of the given timezone.
            if (is_multi_timezone.equals("true")) {
                String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
                String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");
                long minTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
                long maxTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);

                // The hour key is the first 13 characters of the cash eventtime shifted by
                // (timezone-8) hours. With timezone 8 there is no shift at all.
                hour = " substring(date_add(FROM_UNIXTIME(ac.eventtime),interval (("+ timezone +"-8)*60) minute),1,13) as hour ";
                one = " a.logday >="+preDay+" and a.logday <="+nextDay+" and a.eventtime >="+minTime+" and a.eventtime <="+maxTime+" ";
                two = " ac.logday >="+preDay+" and ac.logday <="+nextDay+" and ac.eventtime >="+minTime+" and ac.eventtime <="+maxTime+" ";
            } else {
                // Without multiple timezones, the hour is cut from the cash logtime, and both
                // aliases match logday against day with dashes removed.
                hour = " substring(ac.logtime,1,13) as hour ";
                one = " a.logday = " + day.replaceAll("-","") + " ";
                two = " ac.logday = " + day.replaceAll("-","") + " ";
            }

            // Each cash row of a new user joins every distinct channel and tag pair listed for
            // that user in uc. A user under two pairs therefore adds the same cash to both groups,
            // each summed by the hour of the cash event.
            String mysqlSql = "select "+hour+", uc.channelid, uc.tagvalue, sum(ac.cashadd) " +
                    " from realtime_addcash as ac,(select distinct a.userid,a.channelid,b.tagvalue from realtime_activeuser a force index(activeuser_logday_index)  " +
                    " left join realtime_tag b on a.userid=b.userid left join totalusercreate c on a.userid=c.userid and c.createday <'"+ day +"' and c.timezone = "+ timezone +" " +
                                " where "+ one +" and b.userid is not null and c.userid is null)" +
                    " as uc where ac.userid = uc.userid and "+two+" group by hour, uc.channelid, uc.tagvalue";
            if ("true".equals(this.realtime_compute_byHour)) {
                // Here uc comes from totalusercreate rows created on day with a non-empty
                // tagvalue. The hour is taken from the creation logtime, while cash rows remain
                // limited by two.
                mysqlSql = "select substring(uc.logtime,1,13) as hour, uc.channel, uc.tagvalue, sum(ac.cashadd) from realtime_addcash as ac, (select distinct channel, userid, tagvalue, logtime from totalusercreate where createday = '"+day+"' and timezone = " + timezone + " and tagvalue != '') as uc where ac.userid = uc.userid and " + two + " group by hour, uc.channel, uc.tagvalue";
            }

            preparedStatementSelect = getMysqlReadStatement(mysqlSql);
            rs = preparedStatementSelect.executeQuery();
            // getByHourById yields objects whose hour, id, tagvalue and res become the hour,
            // channel, tag value and summed cash bound below.
            List<UserResultObj> listData = RealTimeComputeUtil.getByHourById(rs, day);

            // Without an ON DUPLICATE KEY clause, reruns rely on the delete below to avoid
            // stacking rows for the same day.
            String insertSql = "insert into "+TABLE+" " +
                    " (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values (?,"+timezone+",?,'0',?,'0',?,?)";
            preparedStatementInsert = getMysqlStatement(insertSql);

            // Removes only rows for this day and timezone with a non-zero channelid and zero
            // platformid and serverid.
            String delSql = "delete from "+TABLE+" where day = '"+day+"' and timezone = " + timezone + " and channelid != '0' and platformid = '0' and serverid = '0'" ;
            preparedStatementInsert.execute(delSql);

            // The day timestamp is built once and bound into every row; the summed cash is bound
            // with setInt.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            for (UserResultObj obj : listData) {
                Integer h = obj.getHour();
                String channel = obj.getId();
                String country = obj.getTagvalue();
                Integer num = obj.getRes();

                preparedStatementInsert.setTimestamp(1, timestamp);
                preparedStatementInsert.setInt(2, h);
                preparedStatementInsert.setString(3, channel);
                preparedStatementInsert.setString(4, country);
                preparedStatementInsert.setInt(5,num);
                preparedStatementInsert.addBatch();
            }
            // The batch is executed once and then committed on the insert statement's connection.
            // closeAllConnection runs in finally whether or not this succeeds.
            preparedStatementInsert.executeBatch();
            preparedStatementInsert.getConnection().commit();
            log.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatementSelect,preparedStatementInsert,rs);
        }
    }


    /**
     * Runs one pass for day, statementId and timezone. It exits without work when the argument
     * count is not three or DateUtil.getDay returns null.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeCountryNewUserCashAddByHour obj = new RealTimeCountryNewUserCashAddByHour();
        obj.selectAndInsertMysql(args[0],args[1],args[2]);
    }

}
