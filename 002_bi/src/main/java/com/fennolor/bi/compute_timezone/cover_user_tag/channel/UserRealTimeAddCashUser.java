/*
 * Counts, per channel and user tag, the distinct users who have added cash by the end of each
 * 5-minute slot of one local day, and rewrites those running totals into
 * realtime_addcash_user_tag. selectAndInsertMysql reads from the big-data statement chosen by
 * statementId, queues a delete of the day's channel rows, adds one insert per result row and
 * commits. main supplies the day, the statement id and the hour offset.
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
 * 分渠道的付费充值人数
 *
 * 5分钟粒度
 *
 */
public class UserRealTimeAddCashUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        // Normalises the offset, e.g. " +8 " to "8", because it is spliced into every SQL string
        // and the delete must match stored timezone values; non-numeric text throws here.
        timezone = new BigDecimal(timezone.trim()).toPlainString();

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet rs = null;
        // dt is limited to the range between daybefore1 and dayAfter, and the eventtime bounds
        // start and end then keep only the requested day in this timezone.
        String daybefore1 = DateUtil.getFewDaysAgoString(day, -1);
        String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
        long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
        long end = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
        try {//充值
            statement = getBigDataStatement(statementId);
            // Each user keeps only the earliest event per channel and tag, so is counted in one
            // slot; slot = floor((eventtime - unix_timestamp(day) + timezone*3600)/300), so 420
            // seconds past the shifted start is slot 1. The self-join sums all slots up to each
            // one, with <=> matching null tags to each other: counts 2, 1, 4 in slots 0, 1, 3 give
            // 2, 3, 7, and slot 2 gets no row.
            String sql = "with ta as (select floor((eventtime- unix_timestamp('"+day+"','yyyy-MM-dd')+"+timezone+"*3600)/300) as quantum, a.channel, tagvalue, count(distinct userid) as nums from  " +
                    //算出当天的所有 userid 对应的最早的时间，5分钟。
                    "(select min(eventtime) as eventtime, t.tagvalue, a.channel, a.userid from addcash a left join tag t on a.userid = t.id where a.dt >= '"+daybefore1+"' and a.dt <= '"+dayAfter+"' and a.eventtime >= "+start+" and a.eventtime <= "+end+" group by t.tagvalue,a.channel,a.userid)a " +
                    "group by quantum, a.channel, tagvalue) " +
                    //按时间片累加
                    "select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum from ta a join ta b " +
                    " on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel group by a.quantum, a.channel, a.tagvalue";
            rs = statement.executeQuery(sql);

            preparedStatement = getMysqlStatement("insert into realtime_addcash_user_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values (?,"+timezone+",?,'0',?,'0',?,?)");
            // Queued ahead of the inserts, so a rerun replaces the day's channel rows and leaves
            // rows with channelid '0' alone.
            preparedStatement.addBatch("delete from realtime_addcash_user_tag where day = '" + day + "' and timezone = "+timezone+" and channelid != '0' and platformid = '0' and serverid = '0' ");

            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()){
                preparedStatement.setTimestamp(1,timestamp);
                preparedStatement.setString(2,DateUtil.formatQuantum(rs.getLong(1)));
                preparedStatement.setString(3,rs.getString(2));
                // A user with no tag row gets a null tagvalue from the left join and is stored
                // under "UnknownUser".
                preparedStatement.setString(4,rs.getString(3) == null ? "UnknownUser":rs.getString(3));
                preparedStatement.setInt(5,rs.getInt(4));
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();

            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, statement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Silently does nothing unless exactly three arguments are given and the first parses as a
        // day.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new UserRealTimeAddCashUser().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
