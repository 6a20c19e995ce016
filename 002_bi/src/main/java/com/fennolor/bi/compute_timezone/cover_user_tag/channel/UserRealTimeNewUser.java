/*
 * Counts, per channel and user tag, how many new users have been active by each 5-minute slot of
 * one day and rewrites realtime_new_user_tag. A user counts only if totalusercreate holds a row
 * for them on this day and timezone with platform 0, serverid 0 and a channel other than '0'; that
 * channel labels them, while tag and first activity time come from tagdayuseractive. Results go in
 * as batched inserts after a queued delete, then are committed.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.channel;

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
 * 分渠道的新用户
 *
 * 5分钟
 */
public class UserRealTimeNewUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day,String statementId ,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        // Accepts any numeric offset text and rewrites it in plain form before it is spliced into
        // SQL.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet rs = null;
        try {  //TagNUser
            statement = getBigDataStatement(statementId);

            // The inner join drops active users without a matching create row, and a user created
            // under two channels is counted in both. Slots are floor((unix_timestamp(logtime) -
            // unix_timestamp(day))/300), e.g. a first log at 610 seconds is slot 2, and the
            // self-join turns per-slot counts into running totals.
            String sql = "with ta as (select floor((unix_timestamp(logtime)- unix_timestamp('"+day+"','yyyy-MM-dd'))/300) as quantum,b.channel,a.tagvalue,count(distinct a.userid) as nums from "
                    + "(select min(logtime) logtime, tagvalue, userid from tagdayuseractive where dt = '"+ day +"' and timezone = "+timezone+" group by tagvalue, userid) as a inner join "
                    + "(select distinct channel, userid from totalusercreate where dt = '" + day + "' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel != '0') as b on a.userid = b.userid "
                    + "group by quantum, b.channel, a.tagvalue) "
                    + "select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum from ta a join ta b on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel group by a.quantum, a.channel, a.tagvalue";
            rs = statement.executeQuery(sql);

            preparedStatement = getMysqlStatement("insert into realtime_new_user_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,new_user) values (?,"+timezone+",?,'0',?,'0',?,?)");
            // Cleared first in the batch so reruns overwrite this day's channel rows.
            preparedStatement.addBatch("delete from realtime_new_user_tag where day = '" + day + "' and timezone = "+timezone+" and channelid != '0' and platformid = '0' and serverid = '0' ");

            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()){
                preparedStatement.setTimestamp(1,timestamp);
                preparedStatement.setString(2,DateUtil.formatQuantum(rs.getLong(1)));
                preparedStatement.setString(3,rs.getString(2));
                preparedStatement.setString(4,rs.getString(3) == null ? "UnknownUser":rs.getString(3));
                preparedStatement.setInt(5,rs.getInt(4));
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();

            // The delete and inserts are committed together once the whole batch has run.
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, statement, rs);
        }

    }

    public static void main(String[] args) throws Exception {
        // Does nothing unless given three arguments with a parsable day first.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new UserRealTimeNewUser().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
